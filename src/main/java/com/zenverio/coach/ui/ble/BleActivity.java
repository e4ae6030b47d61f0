/*
 * This screen scans for Bluetooth LE devices and lets the user connect to one or disconnect from
 * it. A presenter does the scanning and connecting, and the screen lists the devices it reports.
 * Startup runs inside onCreate: set up the list, check the fine location permission, enable
 * Bluetooth if needed, then start scanning. A broadcast receiver starts, stops or reports the end
 * of scanning as the Bluetooth adapter turns on or off. When permission is refused, a dialog sends
 * the user to app settings or closes the screen.
 */
package com.zenverio.coach.ui.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.zenverio.coach.R;
import com.zenverio.coach.mvp.BaseActivity;
import com.zenverio.coach.mvp.ble.BleContract;
import com.zenverio.coach.mvp.ble.BlePresenterImpl;
import com.zenverio.coach.ui.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BleActivity extends BaseActivity<BleContract.BlePresenter> implements BleContract.BleView {

    private static final String TAG = BleActivity.class.getSimpleName();

    /**
     * Identifies this screen's permission request in onRequestPermissionsResult.
     */
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 12;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * The adapter shares this list by reference, so showDevices changes it in place instead of
     * replacing it.
     */
    private List<BleItem> bleItems = new ArrayList<>();

    private BleDeviceAdapter adapter;

    public static void start(Context activity) {
        Intent intent = new Intent(activity, BleActivity.class);
        activity.startActivity(intent);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra gives 0, which matches no case and is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            if (presenter != null) {
                                presenter.startScan();
                            }
                            break;
                        // Scanning stops as soon as the adapter starts turning off. The final
                        // STATE_OFF is reported separately.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (presenter != null) {
                                presenter.stopScan();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            if (presenter != null) {
                                presenter.onBluetoothOff();
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private IntentFilter bluetoothFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * When the permission is already granted, this continues straight into the Bluetooth check.
     * Otherwise the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        String[] needPermissions = {locationPermission};
        if (ContextCompat.checkSelfPermission(this, locationPermission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(locationPermission);
        } else {
            ActivityCompat.requestPermissions(this, needPermissions, PERMISSION_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_new_ble;
    }

    @Override
    protected BleContract.BlePresenter getPresenterImpl() {
        return new BlePresenterImpl();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The list and adapter are set up before checkPermissions, because a granted permission
        // can start a scan at once.
        initView();
        checkPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "bluetooth action: " + requestCode + "resultCode: " + resultCode);
        // result of the request to enable bluetooth
        if (requestCode == jp.kshoji.blemidi.util.BleUtils.REQUEST_CODE_BLUETOOTH_ENABLE) {
            if (resultCode == RESULT_OK) {
                if (presenter != null) {
                    presenter.startScan();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Refusing to enable Bluetooth shows a toast and closes the screen.
                ToastUtils.show("请打开蓝牙设备");
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered after super.onCreate. By then initViews may already have
        // started a scan, and adapter changes before this point are not seen.
        registerReceiver(mReceiver, bluetoothFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_CODE:
                // Only one permission is requested, so the first entry in permissions and in
                // grantResults is the one that matters.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                } else {
                    showPermissionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void onPermissionGranted(@NonNull String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // With Bluetooth on, scanning starts now. Otherwise enabling is requested, and
                // scanning waits for onActivityResult or the STATE_ON broadcast.
                if (jp.kshoji.blemidi.util.BleUtils.isBluetoothEnabled(this)) {
                    if (presenter != null) {
                        Log.d(TAG, "Begin tryScanBle");
                        presenter.startScan();
                    }
                } else {
                    jp.kshoji.blemidi.util.BleUtils.enableBluetooth(this);
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        adapter = new BleDeviceAdapter(this, R.layout.ble_item, bleItems);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (presenter == null) {
                return;
            }
            BleItem item = bleItems.get(position);
            BluetoothDevice device = item.getDevice();
            int state = item.getState();
            // Tapping works as a toggle. An item that is neither connected nor connecting starts a
            // connection. Any other item triggers disconnect, which takes no device, so it acts on
            // the presenter's current connection.
            if (!BleUtils.isConnected(state) && !BleUtils.isConnecting(state)) {
                Log.d(TAG, "onItemClick: 尝试连接设备:" + device.getName());
                presenter.connect(device);
            } else {
                Log.d(TAG, "onItemClick: 断开当前连接:" + device.getName());
                presenter.disconnect();
            }
        });

        // The scan is stopped before the screen closes, so it does not keep running.
        findViewById(R.id.img_back).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.stopScan();
            }
            finish();
        });
    }

    @Override
    public void showDevices(Collection<BleItem> bleItems) {
        // Posting to the UI thread means the list and adapter change only there, whichever thread
        // calls in.
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (this.bleItems != null) {
                // Clearing and then refilling replaces the old contents. For example, if three
                // devices are shown and two are reported, the list then holds two.
                this.bleItems.clear();
                this.bleItems.addAll(bleItems);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setScanState(boolean on) {

    }

    private void showPermissionDialog() {
        // Skips the dialog when the activity is already closing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.permission_blue_location)
                .setPositiveButton(R.string.dialog_permission_confirm, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    // If the settings screen cannot be opened, the error is only printed, and the
                    // activity still finishes.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                })
                .setNegativeButton(R.string.dialog_permission_cancel, (dialog, which) -> finish())
                .show();
    }
}
