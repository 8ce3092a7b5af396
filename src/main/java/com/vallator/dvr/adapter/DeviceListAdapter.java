/*
 * Feeds a ListView one TextView row per Device, showing its SSID. The adapter works on the very
 * list passed to the constructor, so clear and setData empty or refill that list in place and then
 * tell the list view to redraw.
 */
package com.vallator.dvr.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallator.dvr.R;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.Device;

/**
 * The camera networks of DevicePopupWindow, one name a row (layout item_device).
 */
public class DeviceListAdapter extends BaseAdapter {
    private final ArrayList<Device> devices;
    private final Context context;

    public DeviceListAdapter(ArrayList<Device> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the entries of list into the held list, so later changes to the caller's list are not
     * shown until setData is called again.
     */
    public void setData(ArrayList<Device> list) {
        devices.clear();
        devices.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Device getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; item_device must inflate to a lone TextView or the
        // cast fails.
        TextView row = (TextView) (convertView != null ? convertView
                : View.inflate(context, R.layout.item_device, null));
        row.setText(devices.get(position).getSsid());
        return row;
    }
}
