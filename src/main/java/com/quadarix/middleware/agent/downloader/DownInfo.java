package com.quadarix.middleware.agent.downloader;

import android.os.Message;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.agent.RequestParser_New;

/**
 * One per relay: counts the bytes relayed and reports buffering to HttpAgent's callback.
 */
public class DownInfo {
    private static HttpAgent.Callback sCallback = null;
    private static DownInfo sCurInstance = new DownInfo();

    private volatile long relayedBytes_ = 0;
    private volatile int allDuration_ = 0;

    public static void setCallback(HttpAgent.Callback cb) {
        sCallback = cb;
    }

    /** The latest relay's, a fresh one before any. */
    public static synchronized DownInfo getCurInstance() {
        return sCurInstance;
    }

    /** Starts the count of a new relay; it becomes the current one. */
    static synchronized DownInfo newInstance() {
        sCurInstance = new DownInfo();
        return sCurInstance;
    }

    void addRelayedBytes(int count) {
        relayedBytes_ += count;
    }

    public void setAllDuration(int duration) {
        allDuration_ = duration;
    }

    /**
     * MSG_PLAYBUFFERING with arg1 = percent of HttpAgent's buffer size relayed so far (at most
     * 100) and arg2 = the duration set.
     */
    public void notifyBuffering() {
        HttpAgent.Callback cb = sCallback;
        if (cb != null) {
            long percent = relayedBytes_ * 100 / HttpAgent.getInstance().GetBufferSize();
            cb.update(Message.obtain(null, RequestParser_New.MSG_PLAYBUFFERING, (int) Math.min(100, percent), allDuration_));
        }
    }
}
