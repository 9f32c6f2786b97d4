/*
 * Holds a fixed url and start position with a header map that is never null.
 */
package com.quadarix.middleware.agent.http;

import java.util.HashMap;

/**
 * What HttpDownload.Open asks upstream: the url, the start position and the request headers.
 */
public class RequestInfo {
    private final String url_;
    private final long startPos_;
    private final HashMap<String, String> httpHeader_;

    public RequestInfo(String url, long startPos, HashMap<String, String> httpHeader) {
        url_ = url;
        startPos_ = startPos;
        // The caller's map is kept, not copied, so later changes to it show through getHttpHeader.
        httpHeader_ = httpHeader == null ? new HashMap<String, String>() : httpHeader;
    }

    public String getUrl() {
        return url_;
    }

    public long getStartPos() {
        return startPos_;
    }

    public HashMap<String, String> getHttpHeader() {
        return httpHeader_;
    }
}
