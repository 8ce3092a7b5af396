package com.vallator.dvr.event;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * A camera file just downloaded: browser names it, filePath is the local copy.
 */
public class DownloadFileEvent {
    public FileBrowser browser;
    public String filePath;

    /**
     * Both values are stored as given, null included.
     */
    public DownloadFileEvent(FileBrowser browser, String filePath) {
        this.browser = browser;
        this.filePath = filePath;
    }
}
