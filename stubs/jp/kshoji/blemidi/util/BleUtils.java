/*
 * Stand-in for the BLE MIDI stack's Bluetooth helpers and the saved address of the last device.
 */
package jp.kshoji.blemidi.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class BleUtils {
    public static final int REQUEST_CODE_BLUETOOTH_ENABLE = 2846;
    private static final String PREFERENCES = "blemidi";
    private static final String KEY_ADDRESS = "connected_address";

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean canScanBleDevice(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(context) != null;
    }

    public static void enableBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_BLUETOOTH_ENABLE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void saveConnectedBleDevice(Context context, String address) {
        preferences(context).edit().putString(KEY_ADDRESS, address).apply();
    }

    public static String getSavedConnectedAddress(Context context) {
        return preferences(context).getString(KEY_ADDRESS, null);
    }

    public static void clearSavedConnectedBleDevice(Context context) {
        preferences(context).edit().remove(KEY_ADDRESS).apply();
    }
}
