package com.quadarix.middleware.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache: a value is found only under its key with the same time stamp.
 */
public class MemoryCache {
    private static final MemoryCache sInstance = new MemoryCache();
    private final ConcurrentHashMap<String, Object[]> entries_ = new ConcurrentHashMap<String, Object[]>();

    public static MemoryCache getInstance() {
        return sInstance;
    }

    public void putCache(String key, Object value, long timeStamp) {
        entries_.put(key, new Object[] { timeStamp, value });
    }

    /** The value stored under the key with that same time stamp, else null. */
    public Object getCache(String key, long timeStamp) {
        Object[] entry = entries_.get(key);
        return entry != null && (Long) entry[0] == timeStamp ? entry[1] : null;
    }
}
