// Stand-in for GSYVideoPlayer's detail-screen base activity: the screen names its player view and its
// options; initVideoBuilderMode() hands the options to the view. There is no full screen here.
package com.shuyu.gsyvideoplayer;

import android.support.v4.app.FragmentActivity;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public abstract class GSYBaseActivityDetail<T extends GSYBaseVideoPlayer> extends FragmentActivity {
    public abstract T getGSYVideoPlayer();

    public abstract GSYVideoOptionBuilder getGSYVideoOptionBuilder();

    public abstract boolean getDetailOrientationRotateAuto();

    public abstract void clickForFullScreen();

    /** Sets the player view up with the screen's options (URL, cache flag, title). */
    public void initVideoBuilderMode() {
        getGSYVideoOptionBuilder().build(getGSYVideoPlayer());
    }
}
