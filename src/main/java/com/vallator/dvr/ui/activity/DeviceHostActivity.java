package com.vallator.dvr.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.vallator.dvr.ui.fragment.DeviceFragment;
import com.vallator.dvr.ui.fragment.OnFragmentInteractionListener;

/**
 * Hosts DeviceFragment (the device tab: "not connected" and add device) on its own, in the
 * window's content view.
 */
public class DeviceHostActivity extends FragmentActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a restored activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            // android.R.id.content places the fragment in the window's root view, so no layout is
            // set.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DeviceFragment.newInstance(null, null)).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
