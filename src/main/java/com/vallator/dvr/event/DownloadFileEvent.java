package com.vallator.dvr.event;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * A file to fetch or just fetched: browser names it, filePath is where it is.
 */
public class DownloadFileEvent {
    public FileBrowser browser;
    public String filePath;

    public DownloadFileEvent(FileBrowser browser, String filePath) {
        this.browser = browser;
        this.filePath = filePath;
    }
}
