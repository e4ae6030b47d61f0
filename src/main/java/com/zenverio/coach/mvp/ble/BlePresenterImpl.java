/*
 * Keeps the BLE screen's device list in step with BleMidiManager. startScan registers the
 * presenter as both the scan/state listener and the MIDI device listener, and detachView
 * unregisters both. In between, scan results and state callbacks update an address-keyed map of
 * BleItem and push the full list to the view. Every read or write of the map happens in code
 * synchronized on the presenter.
 */
package com.zenverio.coach.mvp.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.ble.BleMidiManager;
import com.soltevo.midicore.ble.MidiDeviceEvents;
import com.zenverio.coach.ui.ble.BleItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.kshoji.blemidi.listener.OnBleMidiDeviceEventListener;

/**
 * Lists the devices the BLE scan finds with their state: connecting and disconnected as the BLE
 * stack reports them, connected once the MIDI device is attached.
 */
public class BlePresenterImpl implements BleContract.BlePresenter, OnBleMidiDeviceEventListener,
        MidiDeviceEvents.MidiDeviceEventListener {

    /**
     * Null before attachView and after detachView; every use checks it.
     */
    private BleContract.BleView view;

    /**
     * Keyed by address so repeated scan hits for one device give one row; insertion order keeps
     * rows in discovery order.
     */
    private final Map<String, BleItem> items = new LinkedHashMap<>();

    @Override
    public void attachView(BleContract.BleView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        BleMidiManager manager = BleMidiManager.getInstance();
        if (manager != null) {
            // Clearing both listeners stops scan and attach callbacks from reaching a presenter
            // whose view is gone.
            manager.setOnBleMidiDeviceEventListener(null);
            manager.setMidiDevEventListener(null);
        }
        view = null;
    }

    @Override
    public void startScan() {
        BleMidiManager manager = BleMidiManager.getInstance();
        // Without a manager nothing is scanned and the scan state shown is left unchanged.
        if (manager == null) {
            return;
        }
        // The provider exists once init ran; its listeners are set before scan results come.
        manager.init();
        manager.setOnBleMidiDeviceEventListener(this);
        manager.setMidiDevEventListener(this);
        manager.startScan();
        if (view != null) {
            view.setScanState(true);
        }
    }

    @Override
    public void stopScan() {
        BleMidiManager manager = BleMidiManager.getInstance();
        if (manager != null) {
            manager.stopScan();
        }
        if (view != null) {
            view.setScanState(false);
        }
    }

    @Override
    public void onBluetoothOff() {
        // Scan is stopped first, then the list is emptied and the empty list is pushed so the view
        // drops every row.
        stopScan();
        synchronized (this) {
            items.clear();
        }
        showDevices();
    }

    @Override
    public void connect(BluetoothDevice device) {
        BleMidiManager manager = BleMidiManager.getInstance();
        if (manager != null) {
            manager.connect(device.getAddress());
        }
    }

    @Override
    public void disconnect() {
        BleMidiManager manager = BleMidiManager.getInstance();
        if (manager != null) {
            manager.disconnect();
        }
    }

    @Override
    public synchronized void onDeviceFound(BluetoothDevice device) {
        // The first report adds the device as DISCONNECT; later reports of the same address keep
        // its current state but still refresh the view.
        if (!items.containsKey(device.getAddress())) {
            items.put(device.getAddress(), new BleItem(device, Constants.ConnectState.DISCONNECT));
        }
        showDevices();
    }

    @Override
    public void onDeviceStateChanged(BluetoothDevice device, int state) {
        // Only CONNECTING and DISCONNECTED are taken from the BLE stack; CONNECTED comes from
        // onDeviceAttached instead, and other states are ignored.
        if (state == BluetoothProfile.STATE_CONNECTING) {
            setState(device, Constants.ConnectState.CONNECTING);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            setState(device, Constants.ConnectState.DISCONNECT);
        }
    }

    private synchronized void setState(BluetoothDevice device, int state) {
        BleItem item = items.get(device.getAddress());
        // A state change for an address not yet listed adds it with that state.
        if (item == null) {
            items.put(device.getAddress(), new BleItem(device, state));
        } else {
            item.setState(state);
        }
        showDevices();
    }

    /**
     * Only one BLE device is attached at a time: the one that was connecting.
     */
    private synchronized void replaceState(int from, int to) {
        // Every item in state from is moved to to; e.g. with A CONNECTING and B DISCONNECT, an
        // attach turns A into CONNECTED and leaves B alone.
        for (BleItem item : items.values()) {
            if (item.getState() == from) {
                item.setState(to);
            }
        }
        showDevices();
    }

    @Override
    public void onMidiData(byte[] data) {
    }

    @Override
    public void onDeviceAttached() {
        replaceState(Constants.ConnectState.CONNECTING, Constants.ConnectState.CONNECTED);
    }

    @Override
    public void onDeviceDetached() {
        // Every CONNECTED row becomes DISCONNECT on detach.
        replaceState(Constants.ConnectState.CONNECTED, Constants.ConnectState.DISCONNECT);
    }

    private synchronized void showDevices() {
        // Copied to a local so a detachView running on another thread cannot null the field
        // between the check and the call, since detachView does not take this lock.
        BleContract.BleView view = this.view;
        if (view != null) {
            // A new list is passed so later map changes don't alter what the view holds; the
            // BleItem objects inside are still shared.
            view.showDevices(new ArrayList<>(items.values()));
        }
    }
}
