/*
 * Acts as a BLE-MIDI piano for tests on Robolectric's Bluetooth shadows. advertise puts a scan
 * result naming the MIDI service into the LE scanner's shadow. Once the app has called connectGatt
 * on device, acceptConnection answers the newest of those connections and reports it connected.
 * After that, notifyPacket and answerConnect feed packets to the app's GATT callback, lastWritten
 * reads what the app wrote, and drop reports the link lost. notifyPacket needs acceptConnection
 * first, because only acceptConnection sets characteristic.
 */
package com.soltevo.midicore.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * A BLE-MIDI piano on Robolectric's Bluetooth shadows: it advertises the MIDI service, accepts a
 * GATT connection, notifies packets and drops the link.
 */
public class FakeBlePiano {
    /**
     * The BLE-MIDI service and data characteristic UUIDs: SERVICE goes into the advertisement, and
     * both go into the GATT service that acceptConnection builds.
     */
    private static final UUID SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final UUID CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");

    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    public FakeBlePiano(String address) {
        device = ShadowBluetoothDevice.newInstance(address);
    }

    /**
     * Declares the BLE system feature and turns the shared default adapter on, then returns the
     * adapter so callers can reach its LE scanner shadow; calling it again only sets the same two
     * flags.
     */
    public static BluetoothAdapter enableBluetooth() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public void advertise() {
        // One 18-byte advertising structure: length 17 (the type byte plus 16 UUID bytes), type
        // 0x07 for a complete list of 128-bit service UUIDs, then the UUID with its least
        // significant half first, which in little-endian order writes all 16 bytes reversed, as
        // the advertisement format expects.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        shadowOf(enableBluetooth().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
    }

    /** Answers the last GATT connection the app opened to this piano. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest GATT object the device's shadow recorded, so after a reconnect the
        // latest connection is the one answered.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        // The service is registered before the connected callback fires, so a discovery the app
        // starts from that callback finds it.
        shadowOf(gatt).addDiscoverableService(service);
        changeState(BluetoothProfile.STATE_CONNECTED);
    }

    private void changeState(int state) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
    }

    public void notifyPacket(int... packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            // Only the low 8 bits of each int are kept, so values 0x80 to 0xFF become negative
            // bytes with the same bits.
            bytes[i] = (byte) packet[i];
        }
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
    }

    /** The connect reply of the device dialect, as one BLE-MIDI packet. */
    public void answerConnect() {
        // The two header bytes 0x80 0x80 are followed by one SysEx from F0 to F7;
        // KshojUSBConnectionMgrTest feeds the same SysEx over USB as the connect reply.
        notifyPacket(0x80, 0x80, 0xF0, 0, 0x20, 0x2B, 0x69, 0x40, 0, 0x61, 0x33, 0x81, 0xF7);
    }

    public String lastWritten() {
        // Reads the writes on whichever connection acceptConnection or drop last selected.
        return BleMidiParseUtils.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    public int connectionCount() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    /** The link of the last GATT connection drops. */
    public void drop() {
        changeState(BluetoothProfile.STATE_DISCONNECTED);
    }
}
