package com.vallator.dvr.ui.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vallator.dvr.R;
import com.vallator.dvr.adapter.DeviceListAdapter;

/**
 * The list of camera networks found nearby (layout popup_device_list); its close button and the
 * network picked report to the listener given.
 */
public class DevicePopupWindow extends PopupWindow {
    private final ListView listView;
    private final DeviceListAdapter adapter;

    public DevicePopupWindow(Activity activity, DeviceListAdapter adapter, View.OnClickListener listener) {
        // Focusable, so the popup takes key events such as back.
        super(View.inflate(activity, R.layout.popup_device_list, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.adapter = adapter;
        listView = (ListView) getContentView().findViewById(R.id.lv_device);
        // The close button and the picked rows share one listener, which tells them apart by the
        // view's id.
        getContentView().findViewById(R.id.close_popu).setOnClickListener(listener);
        // a network picked in the list reaches the listener as its row (id tv_device_ssid)
        listView.setOnItemClickListener((parent, row, position, id) -> listener.onClick(row));
    }

    /**
     * Puts the adapter's networks in the list before the popup shows.
     */
    public void prepare() {
        // The adapter is attached here, not in the constructor; call this before each show.
        listView.setAdapter(adapter);
    }

    /**
     * Lets go of the list once the popup is closed.
     */
    public void release() {
        // Detaches the adapter; prepare must run again before the next show.
        listView.setAdapter(null);
    }
}
