/*
 * Pairs a BluetoothDevice with a mutable Constants.ConnectState value for the device list.
 */
package com.zenverio.coach.ui.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device of the BLE list and its Constants.ConnectState.
 */
public class BleItem {
    private final BluetoothDevice device;
    /**
     * Changed in place by the presenter, so list snapshots already handed to the view see the new
     * state.
     */
    private int state;

    public BleItem(BluetoothDevice device, int state) {
        this.device = device;
        this.state = state;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
