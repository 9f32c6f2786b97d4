package com.quadarix.middleware.agent.task;

import com.quadarix.middleware.agent.downloader.DownInfo;

import java.util.TimerTask;

/**
 * Each run reports the current relay's buffering.
 */
public class BufferTimerTask extends TimerTask {
    @Override
    public void run() {
        DownInfo.getCurInstance().notifyBuffering();
    }
}
