// Stand-in for GSYVideoPlayer's IjkPlayerManager (the native ijkplayer engine): a name to choose, with
// its log level held; no native code here.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager {
    private static int logLevel;

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
