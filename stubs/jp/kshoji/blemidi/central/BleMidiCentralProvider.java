/*
 * Stand-in for the BLE MIDI stack's central provider: scans for the BLE-MIDI service, connects
 * over GATT, announces a device's input and output halves once its MIDI characteristic is found,
 * passes its notifications on as MIDI bytes and reports its disconnection.
 */
package jp.kshoji.blemidi.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;
import jp.kshoji.blemidi.listener.OnBleMidiDataListener;
import jp.kshoji.blemidi.listener.OnBleMidiDeviceEventListener;
import jp.kshoji.blemidi.listener.OnBleWriteErrorListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.blemidi.util.BleUtils;

public class BleMidiCentralProvider {
    private static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final UUID MIDI_CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothDevice> foundDevices = new HashMap<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, MidiInputDevice> inputs = new HashMap<>();
    private final Map<String, MidiOutputDevice> outputs = new HashMap<>();
    private boolean autoConnect;
    private boolean scanning;

    private OnMidiDeviceAttachedListener attachedListener;
    private OnMidiDeviceDetachedListener detachedListener;
    private OnBleMidiDeviceEventListener deviceEventListener;
    private OnBleMidiDataListener dataListener;
    private OnBleWriteErrorListener writeErrorListener;

    private final Runnable stopScanRunnable = this::stopScanDevice;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            foundDevices.put(device.getAddress(), device);
            if (deviceEventListener != null) {
                deviceEventListener.onDeviceFound(device);
            }
            if (autoConnect && device.getAddress().equals(BleUtils.getSavedConnectedAddress(context))) {
                connect(device.getAddress());
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (gatts.get(address) != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close(address, true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(MIDI_SERVICE);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(MIDI_CHARACTERISTIC);
            String address = gatt.getDevice().getAddress();
            if (gatts.get(address) != gatt) {
                return;
            }
            if (characteristic == null) {
                close(address, true);
                return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            MidiInputDevice input = new MidiInputDevice(address);
            MidiOutputDevice output = new MidiOutputDevice(gatt, characteristic, () -> {
                if (writeErrorListener != null) {
                    writeErrorListener.onWriteError();
                }
            });
            inputs.put(address, input);
            outputs.put(address, output);
            if (attachedListener != null) {
                attachedListener.onMidiInputDeviceAttached(input);
                attachedListener.onMidiOutputDeviceAttached(output);
            }
            notifyState(gatt.getDevice(), BluetoothProfile.STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            MidiInputDevice input = inputs.get(gatt.getDevice().getAddress());
            if (input != null && dataListener != null) {
                dataListener.onMidiData(input, value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MidiOutputDevice output = outputs.get(gatt.getDevice().getAddress());
            if (output != null) {
                output.onWriteDone(status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    };

    public BleMidiCentralProvider(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager.getAdapter();
        if (adapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported");
        }
    }

    public void startScanDevice(int periodMs) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        stopScanDevice();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MIDI_SERVICE)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        scanning = true;
        handler.postDelayed(stopScanRunnable, periodMs);
    }

    public void stopScanDevice() {
        handler.removeCallbacks(stopScanRunnable);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void connect(String address) {
        if (address == null || gatts.containsKey(address)) {
            return;
        }
        BluetoothDevice device = foundDevices.get(address);
        if (device == null) {
            device = adapter.getRemoteDevice(address);
        }
        notifyState(device, BluetoothProfile.STATE_CONNECTING);
        gatts.put(address, device.connectGatt(context, false, gattCallback));
    }

    public void tryReconnect(String address) {
        connect(address);
    }

    /**
     * Closes the GATT connection of the device the halves belong to; a missing half is allowed.
     * Only a device whose halves were attached reports its disconnection.
     */
    public void disconnect(MidiInputDevice input, MidiOutputDevice output, boolean systemDisconnect) {
        String address = input != null ? input.getDeviceAddress() : output != null ? output.getDeviceAddress() : null;
        if (address != null) {
            close(address, systemDisconnect);
        }
    }

    private void close(String address, boolean systemDisconnect) {
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        MidiInputDevice input = inputs.remove(address);
        MidiOutputDevice output = outputs.remove(address);
        if (detachedListener != null && input != null && output != null) {
            detachedListener.onMidiDeviceDisconnect(address, systemDisconnect);
            detachedListener.onMidiInputDeviceDetached(input, systemDisconnect);
            detachedListener.onMidiOutputDeviceDetached(output, systemDisconnect);
        }
        notifyState(gatt.getDevice(), BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notifyState(BluetoothDevice device, int state) {
        if (deviceEventListener != null) {
            deviceEventListener.onDeviceStateChanged(device, state);
        }
    }

    public void terminate() {
        stopScanDevice();
        for (String address : gatts.keySet().toArray(new String[0])) {
            close(address, false);
        }
    }

    public void setOnMidiDeviceAttachedListener(OnMidiDeviceAttachedListener listener) {
        this.attachedListener = listener;
    }

    public void setOnMidiDeviceDetachedListener(OnMidiDeviceDetachedListener listener) {
        this.detachedListener = listener;
    }

    public void setOnBleMidiDeviceEventListener(OnBleMidiDeviceEventListener listener) {
        this.deviceEventListener = listener;
    }

    public void setOnBleMidiDataListener(OnBleMidiDataListener listener) {
        this.dataListener = listener;
    }

    public void setOnBleWriteErrorListener(OnBleWriteErrorListener listener) {
        this.writeErrorListener = listener;
    }
}
