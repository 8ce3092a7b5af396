// Stand-in for GSYVideoPlayer's GSYVideoType: holds the picture's show type (how video would fill the
// view); nothing is drawn, so nothing reads it.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_MATCH_FULL = -4;

    private static int showType = SCREEN_TYPE_DEFAULT;

    public static void setShowType(int type) {
        showType = type;
    }
}
