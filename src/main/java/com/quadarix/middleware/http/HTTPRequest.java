/*
 * Parses a request line and header block from a socket as ISO-8859-1 text, keeping URL-decoded
 * query pairs and headers with case-insensitive names. Taking the output stream marks the request
 * answered, which the server checks to decide whether to send its own empty reply.
 */
package com.quadarix.middleware.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One request read from a connection: its query parameters, its headers, and the connection's
 * output for the answer.
 */
public class HTTPRequest {
    private final Socket socket_;
    private final Map<String, String> parameters_ = new HashMap<String, String>();
    /**
     * Case-insensitive, so "range" and "Range" name the same header.
     */
    private final Map<String, String> headers_ = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private boolean answered_ = false;

    HTTPRequest(Socket socket) throws IOException {
        socket_ = socket;
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            throw new IOException("connection closed before a request");
        }
        String[] parts = requestLine.split(" ");
        // From "GET /play?url=x HTTP/1.1" the target is "/play?url=x"; a line with no space gives
        // an empty target and no parameters.
        String target = parts.length > 1 ? parts[1] : "";
        int query = target.indexOf('?');
        if (query >= 0) {
            for (String pair : target.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without a name or '=', such as "flag" or "=x", are dropped, and a repeated
                // name keeps its last value.
                if (eq > 0) {
                    parameters_.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        // Headers end at the first empty line or at end of stream; lines without a colon are
        // skipped.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers_.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    /**
     * Also turns '+' into a space, as form encoding does.
     */
    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /** The URL-decoded query value, "" when absent. */
    public String getParameterValue(String name) {
        String value = parameters_.get(name);
        return value == null ? "" : value;
    }

    /** The header's value, "" when absent. */
    public String getHeaderValue(String name) {
        String value = headers_.get(name);
        return value == null ? "" : value;
    }

    /** Whoever takes the output answers the request. */
    public OutputStream getOutputStream() throws IOException {
        answered_ = true;
        return socket_.getOutputStream();
    }

    boolean isAnswered() {
        return answered_;
    }
}
