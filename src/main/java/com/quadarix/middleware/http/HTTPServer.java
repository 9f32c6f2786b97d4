/*
 * Serves plain HTTP/1.1 from a listening socket: open binds it, start launches the accept loop on
 * a thread named after the server, and stop closes it. Each accepted connection is handled on its
 * own thread. It parses one request, passes it to every listener in order, sends an empty 200 when
 * no listener took the output, and is then closed.
 */
package com.quadarix.middleware.http;

import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server: the accept loop runs on its own thread, and each connection on a thread of
 * its own, so several players can stream at once. One request a connection.
 */
public class HTTPServer implements Runnable {
    private final String name_;
    /**
     * Copy-on-write, so listeners can be added while connection threads iterate over the list.
     */
    private final List<HTTPRequestListener> listeners_ = new CopyOnWriteArrayList<HTTPRequestListener>();
    private ServerSocket serverSocket_ = null;

    public HTTPServer(String name) {
        name_ = name;
    }

    public void addRequestListener(HTTPRequestListener listener) {
        listeners_.add(listener);
    }

    /** Binds addr:port; a null addr means every address. Says whether it bound. */
    public boolean open(String addr, int port) {
        try {
            ServerSocket socket = new ServerSocket();
            try {
                socket.bind(addr == null ? new InetSocketAddress(port) : new InetSocketAddress(addr, port));
            } catch (IOException e) {
                // Closes the unbound socket before rethrowing, so a failed open holds no socket
                // and leaves serverSocket_ unchanged.
                socket.close();
                throw e;
            }
            serverSocket_ = socket;
            return true;
        } catch (IOException e) {
            MLog.i(name_, "open " + addr + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }

    public boolean open(int port) {
        return open(null, port);
    }

    /**
     * Needs a successful open first; otherwise it starts nothing and returns false.
     */
    public boolean start() {
        if (serverSocket_ == null) {
            return false;
        }
        new Thread(this, name_).start();
        return true;
    }

    /**
     * Closing makes the blocked accept throw and the loop end; connections already accepted keep
     * their own threads and sockets.
     */
    public void stop() {
        try {
            if (serverSocket_ != null) {
                serverSocket_.close();
            }
        } catch (IOException e) {
            MLog.i(name_, "stop: " + e.getMessage());
        }
    }

    /**
     * Both getters need a socket bound by open.
     */
    public int getBindPort() {
        return serverSocket_.getLocalPort();
    }

    public String getBindAddress() {
        return serverSocket_.getInetAddress().getHostAddress();
    }

    @Override
    public void run() {
        ServerSocket serverSocket = serverSocket_;
        // An accept failure on an open socket is logged and the loop tries again; it ends only
        // once the socket is closed.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, name_ + "-connection").start();
            } catch (IOException e) {
                MLog.i(name_, "accept loop ends: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket) {
        try {
            HTTPRequest request = new HTTPRequest(socket);
            for (HTTPRequestListener listener : listeners_) {
                listener.httpRequestRecieved(request);
            }
            // Listeners that streamed an answer have already written it; this reply only covers
            // requests no listener answered.
            if (!request.isAnswered()) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            MLog.i(name_, "connection: " + e.getMessage());
        } finally {
            try {
                // The socket is closed after all listeners return, so a relay must finish writing
                // inside its listener call.
                socket.close();
            } catch (IOException e) {
                MLog.i(name_, "close: " + e.getMessage());
            }
        }
    }
}
