package com.vallator.dvr.ui.fragment;

import android.net.Uri;

/**
 * Implemented by the activities that host the app's fragments; a fragment hands a Uri to its host.
 */
public interface OnFragmentInteractionListener {
    /**
     * Hosts that act on no message leave this empty, as DeviceHostActivity does.
     */
    void onFragmentInteraction(Uri uri);
}
