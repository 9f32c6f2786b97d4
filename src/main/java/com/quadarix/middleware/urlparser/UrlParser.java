/*
 * Looks up a page's playable url by requesting the cloud API with the page url appended, then
 * reading the answer's first line. parser maps the three outcomes to ParseResult codes and caches
 * successes in MemoryCache; UpdaterImp also uses readFirstLine to read the update server's answer.
 */
package com.quadarix.middleware.urlparser;

import android.content.Context;

import com.quadarix.middleware.Config;
import com.quadarix.middleware.IParseCallback;
import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.agent.http.HttpReader;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.utils.MemoryCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Asks the cloud lookup for a page's playable url.
 */
public class UrlParser {
    private static final String TAG = "UrlParser";
    private static final UrlParser sInstance = new UrlParser();
    private Context mContext;

    public static UrlParser getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * The lookup's first line is the playable url; an empty answer has no resource, a failed
     * request is an IO error. A success is stored in MemoryCache under the url and time stamp.
     */
    public IParseResult parser(String url, long timeStamp) {
        String playUrl;
        try {
            playUrl = readFirstLine(Config.CLOUND_API_URL + url);
        } catch (IOException e) {
            MLog.i(TAG, "lookup failed: " + e.getMessage());
            // No MediaInfo here, so getParserStatus reports an error.
            return new ParseResult(IParseCallback.ERROR_PARSER_IO, null);
        }
        if (playUrl.isEmpty()) {
            return new ParseResult(IParseCallback.ERROR_PARSER_NORESOURCE, null);
        }
        MediaInfo mediaInfo = new MediaInfo(url, playUrl);
        // Stored under the page url with this time stamp; only a lookup with the same stamp finds
        // it.
        MemoryCache.getInstance().putCache(url, mediaInfo, timeStamp);
        return new ParseResult(IParseCallback.ERROR_PARSER_NOERROR, mediaInfo);
    }

    /** The answer's first line, "" for an empty answer. */
    public static String readFirstLine(String url) throws IOException {
        HttpReader reader = new HttpReader(url);
        try {
            // The first line is read straight from the reader's response stream as UTF-8, and the
            // reader is closed whether or not reading succeeds.
            reader.Seek(0);
            String line = new BufferedReader(new InputStreamReader(reader.httpMessage_.resp_.in_, StandardCharsets.UTF_8)).readLine();
            // Surrounding whitespace is trimmed, so an answer of only blanks counts as empty.
            return line == null ? "" : line.trim();
        } finally {
            reader.close();
        }
    }

    static class ParseResult implements IParseResult {
        private final int errCode_;
        private final MediaInfo mediaInfo_;

        ParseResult(int errCode, MediaInfo mediaInfo) {
            errCode_ = errCode;
            mediaInfo_ = mediaInfo;
        }

        @Override
        public int getParserStatus() {
            // The status follows from mediaInfo_ alone: success exactly when one was found.
            return mediaInfo_ != null ? IParseCallback.EVENT_PARSE_SUCCESS : IParseCallback.EVENT_PARSE_ERROR;
        }

        @Override
        public int getErrCode() {
            return errCode_;
        }

        @Override
        public MediaInfo getMediaInfo() {
            return mediaInfo_;
        }
    }
}
