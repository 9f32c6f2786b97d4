/*
 * Relays one upstream HTTP response to the player's output stream. run makes a new DownInfo the
 * current relay's counter. It opens the upstream at the source url's cached final location when
 * one is known, and after a successful open it records the final location so the next relay of the
 * same url starts there. It then writes a status line and headers ending in Connection: close, and
 * copies the body in 8 KiB chunks, counting each chunk in DownInfo. stop may be called from
 * another thread; it sets a flag the copy loop checks after each read, and closes the output.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.http.HttpDownload;
import com.quadarix.middleware.agent.http.ReponseInfo;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.agent.task.RequestAnalyzerCache;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Relays one upstream download to the player's connection.
 */
public class SimpleDownloader {
    private static final String TAG = "SimpleDownloader";
    private final RequestInfo requestInfo_;
    private final OutputStream out_;
    private final HttpDownload download_ = new HttpDownload();
    private volatile boolean stopped_ = false;

    public SimpleDownloader(RequestInfo requestInfo, OutputStream out) {
        requestInfo_ = requestInfo;
        out_ = out;
    }

    /**
     * The upstream's status, Content-Type, Content-Length (when known) and Content-Range (on
     * 206), then its body; 502 when the upstream can't be opened.
     */
    public void run() throws IOException {
        DownInfo downInfo = DownInfo.newInstance();
        String srcUrl = requestInfo_.getUrl();
        String location = RequestAnalyzerCache.getIns().get(srcUrl);
        ReponseInfo resp;
        try {
            // A cached location keeps the original start position and headers, so a Range request
            // still asks for the same bytes.
            resp = download_.Open(location == null ? requestInfo_
                    : new RequestInfo(location, requestInfo_.getStartPos(), requestInfo_.getHttpHeader()));
        } catch (IOException e) {
            MLog.i(TAG, "upstream not opened: " + e.getMessage());
            writeHead("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n");
            return;
        }
        RequestAnalyzerCache.getIns().put(srcUrl, resp.finalLocation_);
        try {
            // For a 206 with type video/mp4, length 1000 and range "bytes 500-1499/2000", the head
            // is "HTTP/1.1 206 Partial Content", then those three headers, then Connection: close
            // and a blank line.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.resCode_ + (resp.resCode_ == HttpURLConnection.HTTP_PARTIAL ? " Partial Content" : " OK") + "\r\n");
            if (resp.contentType_ != null) {
                head.append("Content-Type: ").append(resp.contentType_).append("\r\n");
            }
            // Chunked or zero-length responses get no Content-Length; the player then reads until
            // the connection closes.
            if (!resp.isChunked_ && resp.contentLength_ > 0) {
                head.append("Content-Length: ").append(resp.contentLength_).append("\r\n");
            }
            if (resp.resCode_ == HttpURLConnection.HTTP_PARTIAL) {
                head.append("Content-Range: ").append(resp.ContentRange).append("\r\n");
            }
            writeHead(head.toString());
            byte[] buffer = new byte[8192];
            for (int n = download_.Read(buffer, 0, buffer.length); n != -1 && !stopped_; n = download_.Read(buffer, 0, buffer.length)) {
                out_.write(buffer, 0, n);
                downInfo.addRelayedBytes(n);
            }
            out_.flush();
        } finally {
            // Runs even when a write to the player fails.
            download_.close();
        }
    }

    private void writeHead(String head) throws IOException {
        out_.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out_.flush();
    }

    /** Ends a relay in progress: the player's connection is closed. */
    public void stop() {
        stopped_ = true;
        try {
            out_.close();
        } catch (IOException e) {
            MLog.i(TAG, "stop: " + e.getMessage());
        }
    }
}
