/*
 * Contract for the BLE device screen: the view shows the device list and the scan state, and the
 * presenter drives scanning, connecting and the Bluetooth-off case.
 */
package com.zenverio.coach.mvp.ble;

import android.bluetooth.BluetoothDevice;

import com.zenverio.coach.mvp.MvpContract;
import com.zenverio.coach.ui.ble.BleItem;

import java.util.Collection;

public interface BleContract {

    interface BleView extends MvpContract.BaseView {
        /**
         * BlePresenterImpl passes the whole list on every change, not a delta.
         */
        void showDevices(Collection<BleItem> bleItems);

        void setScanState(boolean on);
    }

    interface BlePresenter extends MvpContract.BasePresenter<BleView> {
        void startScan();

        void stopScan();

        void onBluetoothOff();

        void connect(BluetoothDevice device);

        void disconnect();
    }
}
