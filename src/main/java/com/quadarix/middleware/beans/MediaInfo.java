package com.quadarix.middleware.beans;

/**
 * A parsed page: its url and the playable url found for it.
 */
public class MediaInfo {
    private final String pageUrl_;
    private final String playUrl_;

    public MediaInfo(String pageUrl, String playUrl) {
        pageUrl_ = pageUrl;
        playUrl_ = playUrl;
    }

    public String getPageUrl() {
        return pageUrl_;
    }

    public String getPlayUrl() {
        return playUrl_;
    }
}
