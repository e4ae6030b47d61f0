/*
 * Stand-in for the BLE MIDI stack's listener of devices: one found by the scan, and a device's
 * connection state (BluetoothProfile.STATE_*) as it changes.
 */
package jp.kshoji.blemidi.listener;

import android.bluetooth.BluetoothDevice;

public interface OnBleMidiDeviceEventListener {
    void onDeviceFound(BluetoothDevice device);

    void onDeviceStateChanged(BluetoothDevice device, int state);
}
