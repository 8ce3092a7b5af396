// Stand-in for GSYVideoPlayer's GSYVideoManager: the one player the views share. Nothing decodes video;
// it holds the player options and which view is playing.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    private static GSYVideoManager instance;

    private List<VideoOptionModel> optionModelList = new ArrayList<>();
    private GSYBaseVideoPlayer playingView;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    /** Replaces the options for the players started from now on. */
    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        this.optionModelList = optionModelList;
    }

    public boolean isPlaying() {
        return playingView != null;
    }

    /** Called by a player view once its URL is prepared: that view is now the one playing. */
    public void startPlaying(GSYBaseVideoPlayer view) {
        playingView = view;
    }

    /** Called by a player view that releases: playback stops if it was the one playing. */
    public void stopPlaying(GSYBaseVideoPlayer view) {
        if (playingView == view) {
            playingView = null;
        }
    }
}
