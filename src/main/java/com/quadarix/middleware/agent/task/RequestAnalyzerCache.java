package com.quadarix.middleware.agent.task;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Each source url's final location (after redirects), used by the next relay of the same url.
 */
public class RequestAnalyzerCache {
    private static final RequestAnalyzerCache sIns = new RequestAnalyzerCache();
    private final ConcurrentHashMap<String, String> locations_ = new ConcurrentHashMap<String, String>();

    public static RequestAnalyzerCache getIns() {
        return sIns;
    }

    public String get(String srcUrl) {
        return locations_.get(srcUrl);
    }

    public void put(String srcUrl, String finalLocation) {
        locations_.put(srcUrl, finalLocation);
    }

    public void clear() {
        locations_.clear();
    }
}
