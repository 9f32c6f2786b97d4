// Stand-in for the maker's utility library (cn.seldanix.process_utils), which no registry serves:
// only the members that this project calls, doing the real work over HTTP.
package cn.seldanix.process_utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpCommunication {
    /** The body of the url as text; throws when the request fails or the answer isn't 2xx. */
    public static String getFileStringFromServer(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
