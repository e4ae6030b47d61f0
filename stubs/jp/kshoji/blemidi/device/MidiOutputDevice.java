/*
 * Stand-in for the BLE MIDI stack's output half of a device: writes MIDI bytes to the MIDI
 * characteristic as BLE-MIDI packets (header and timestamp bytes, then the message), one write at
 * a time.
 */
package jp.kshoji.blemidi.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.kshoji.blemidi.listener.OnBleWriteErrorListener;

public class MidiOutputDevice {
    private static final int MAX_PACKET = 20;

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final OnBleWriteErrorListener writeErrorListener;
    private final Queue<byte[]> pending = new ArrayDeque<>();
    private boolean writing;

    public MidiOutputDevice(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, OnBleWriteErrorListener writeErrorListener) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.writeErrorListener = writeErrorListener;
    }

    public String getDeviceAddress() {
        return gatt.getDevice().getAddress();
    }

    public void transferData(byte[] data) {
        int time = (int) (System.currentTimeMillis() & 0x1FFF);
        byte header = (byte) (0x80 | (time >> 7));
        byte timestamp = (byte) (0x80 | (time & 0x7F));
        byte[] packet = new byte[MAX_PACKET];
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            if (length == 0) {
                packet[length++] = header;
                if (i == 0) {
                    packet[length++] = timestamp;
                }
            }
            if (data[i] == (byte) 0xF7 && i > 0) {
                if (length + 2 > MAX_PACKET) {
                    enqueue(packet, length);
                    packet[0] = header;
                    length = 1;
                }
                packet[length++] = timestamp;
            }
            packet[length++] = data[i];
            if (length == MAX_PACKET) {
                enqueue(packet, length);
                length = 0;
            }
        }
        if (length > 0) {
            enqueue(packet, length);
        }
    }

    private synchronized void enqueue(byte[] packet, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(packet, 0, copy, 0, length);
        pending.add(copy);
        if (!writing) {
            writeNext();
        }
    }

    /**
     * Called when the previous write completed: sends the next packet, if any.
     */
    public synchronized void onWriteDone(boolean success) {
        writing = false;
        if (!success) {
            pending.clear();
            writeErrorListener.onWriteError();
        } else {
            writeNext();
        }
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        byte[] packet = pending.poll();
        if (packet == null) {
            return;
        }
        writing = true;
        characteristic.setValue(packet);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!gatt.writeCharacteristic(characteristic)) {
            onWriteDone(false);
        }
    }
}
