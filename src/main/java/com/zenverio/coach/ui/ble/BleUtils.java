/*
 * Checks an int state against the Constants.ConnectState values for the device list rows.
 */
package com.zenverio.coach.ui.ble;

import com.soltevo.midicore.Constants;

public class BleUtils {
    public static boolean isConnected(int state) {
        return state == Constants.ConnectState.CONNECTED;
    }

    public static boolean isConnecting(int state) {
        return state == Constants.ConnectState.CONNECTING;
    }
}
