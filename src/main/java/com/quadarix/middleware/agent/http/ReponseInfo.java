package com.quadarix.middleware.agent.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The upstream response of an opened HttpDownload.
 */
public class ReponseInfo extends HttpMessage.Reponse {
    public ReponseInfo(String fromUrl, HttpURLConnection connect) throws IOException {
        Init(connect, fromUrl);
    }
}
