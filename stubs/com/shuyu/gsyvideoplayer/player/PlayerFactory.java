// Stand-in for GSYVideoPlayer's PlayerFactory: holds the chosen player engine class; no engine runs here.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {
    private static Class<?> playManager;

    public static void setPlayManager(Class<?> playManagerClass) {
        playManager = playManagerClass;
    }
}
