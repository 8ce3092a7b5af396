// Stand-in for GSYVideoPlayer's VideoOptionModel: one option for the native player (category, name,
// value), held by GSYVideoManager; nothing here reads it, as nothing decodes video.
package com.shuyu.gsyvideoplayer.model;

public class VideoOptionModel {
    private final int category;
    private final String name;
    private final int value;

    public VideoOptionModel(int category, String name, int value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }
}
