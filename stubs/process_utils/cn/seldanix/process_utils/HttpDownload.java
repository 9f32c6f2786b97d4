// Stand-in for the maker's utility library (cn.seldanix.process_utils), which no registry serves:
// only the members that this project calls, doing the real work over HTTP.
package cn.seldanix.process_utils;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to path on the handler's thread, reporting through the callback.
 */
public class HttpDownload {
    /** onError's code when the request itself fails; otherwise it is the HTTP status. */
    public static final int ERROR_IO = -1;

    public interface StatusCallback {
        void onProgress(double percent);
        void onDone();
        void onError(int error_code);
    }

    public HttpDownload(final String url, final String path, final StatusCallback callback, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                download(url, path, callback);
            }
        });
    }

    private static void download(String url, String path, StatusCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                callback.onError(code);
                return;
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    callback.onProgress(length > 0 ? 100.0 * done / length : 0);
                }
            }
            callback.onDone();
        } catch (IOException e) {
            callback.onError(ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
