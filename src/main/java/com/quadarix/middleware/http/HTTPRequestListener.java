/*
 * Receives each parsed request; taking its output stream answers it.
 */
package com.quadarix.middleware.http;

public interface HTTPRequestListener {
    void httpRequestRecieved(HTTPRequest httpReq);
}
