package com.vallator.dvr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The live view's player: the standard player with no controls of its own; the live screen
 * starts, stops and releases it.
 */
public class EmptyControlVideo extends StandardGSYVideoPlayer {

    public EmptyControlVideo(Context context) {
        super(context);
    }

    /**
     * The two-argument form is the one used when the player is inflated from a layout file.
     */
    public EmptyControlVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
