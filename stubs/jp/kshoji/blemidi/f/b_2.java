/*
 * Stand-in for the BLE MIDI stack's listener of devices: one found by the scan, and a device's
 * connection state (BluetoothProfile.STATE_*) as it changes.
 */
package jp.kshoji.blemidi.f;

import android.bluetooth.BluetoothDevice;

public interface b_2 {
    void onDeviceFound(BluetoothDevice device);

    void onDeviceStateChanged(BluetoothDevice device, int state);
}
