package com.vallator.dvr.event;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * Posted on the EventBus by a viewer that deleted a file, so the lists drop it too.
 */
public class DeleteFileEvent {
    /**
     * There is no constructor; the poster sets this field after creating the event.
     */
    public FileBrowser file;
}
