/*
 * Renders each BleItem as one list row with a name text and a state text, reusing recycled row
 * views.
 */
package com.zenverio.coach.ui.ble;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenverio.coach.R;

import java.util.List;

/**
 * One row a device: its name (or address) and its state.
 */
public class BleDeviceAdapter extends ArrayAdapter<BleItem> {
    /**
     * Row layout id; it must contain TextViews with ids tv_name and tv_state.
     */
    private final int resource;

    public BleDeviceAdapter(Context context, int resource, List<BleItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; both texts are overwritten below, so no stale value
        // remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        BleItem item = getItem(position);
        // When the device reports a null or empty name, the row shows its address instead.
        String name = item.getDevice().getName();
        ((TextView) view.findViewById(R.id.tv_name)).setText(TextUtils.isEmpty(name) ? item.getDevice().getAddress() : name);
        // CONNECTED maps to the connected text and CONNECTING to the connecting text; every other
        // value, DISCONNECT included, shows the disconnected text.
        int state = item.getState();
        ((TextView) view.findViewById(R.id.tv_state)).setText(BleUtils.isConnected(state) ? R.string.ble_state_connected
                : BleUtils.isConnecting(state) ? R.string.ble_state_connecting : R.string.ble_state_disconnected);
        return view;
    }
}
