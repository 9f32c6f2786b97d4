/*
 * Turns a player's request into one relay. The Range header is forwarded unchanged and its start
 * offset becomes the start position, and the downloader stays registered with
 * SimpleDownloaderManager only while run is in progress.
 */
package com.quadarix.middleware.agent.task;

import com.quadarix.middleware.agent.downloader.SimpleDownloader;
import com.quadarix.middleware.agent.downloader.SimpleDownloaderManager;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * A player's play request: relays the "url" parameter, passing the player's Range on.
 */
public class RequestTask {
    private static final String TAG = "RequestTask";

    public void Process(HTTPRequest httpReq) {
        HashMap<String, String> headers = new HashMap<String, String>();
        long startPos = 0;
        String range = httpReq.getHeaderValue("Range");
        if (!range.isEmpty()) {
            headers.put("Range", range);
            // For "bytes=500-999" the text between '=' and '-' is "500". Both "bytes=-500", which
            // yields "", and a Range with no '-' fail here, leaving the start at 0 while the
            // header still goes upstream.
            try {
                // "bytes=N-" starts at N
                startPos = StringUtils.StringToLong(range.substring(range.indexOf('=') + 1, range.indexOf('-')));
            } catch (RuntimeException e) {
                MLog.i(TAG, "Range without a start: " + range);
            }
        }
        SimpleDownloader downloader = null;
        try {
            downloader = new SimpleDownloader(new RequestInfo(httpReq.getParameterValue("url"), startPos, headers), httpReq.getOutputStream());
            SimpleDownloaderManager.add(downloader);
            downloader.run();
        } catch (IOException e) {
            MLog.i(TAG, "relay ended: " + e.getMessage());
        } finally {
            if (downloader != null) {
                SimpleDownloaderManager.del(downloader);
            }
        }
    }
}
