/*
 * Trims a url to its scheme, host and port plus a slash; with no path the url just gains a slash,
 * and with no scheme "a.example/x" gives "a.example/".
 */
package com.quadarix.middleware.agent.http;

public class HttpUtil {
    /**
     * "scheme://host[:port]/" of the url, e.g. "http://a.example:8080/" for
     * "http://a.example:8080/v/clip.mp4".
     */
    public static String GetDomainFromUrl(String url) {
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        return (pathStart < 0 ? url : url.substring(0, pathStart)) + "/";
    }
}
