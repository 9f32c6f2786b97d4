/*
 * Tests the HttpAgent relay end to end under Robolectric. setUp reads the reference clip and
 * points the JVM's plain-http proxy at a StubWebServer serving the stubs/www folder, so the
 * example hosts are answered from files there. Loopback RawUpstream servers answer canned raw
 * responses for cases that folder can't produce. A test acts as a media player: it writes a raw
 * GET to an agent play URL, reads the whole answer until the agent closes the socket, then checks
 * head and body. The agent comes from HttpAgent.getInstance() and is started only when not already
 * open, so it outlives a test; tests that change its request headers, callback or buffer size
 * restore them in finally.
 */
package com.quadarix.middleware.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.quadarix.middleware.agent.downloader.SimpleDownloaderManager;
import com.quadarix.middleware.agent.http.HttpDownload;
import com.quadarix.middleware.agent.http.HttpReader;
import com.quadarix.middleware.agent.http.HttpUtil;
import com.quadarix.middleware.agent.http.ReponseInfo;
import com.quadarix.middleware.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class HttpAgentTest {
    /**
     * Answered by the StubWebServer from stubs/www/media.example/clip.mp4, reached through the
     * proxy set in setUp.
     */
    private static final String CLIP_URL = "http://media.example/clip.mp4";
    /**
     * Every upstream a test opens, so tearDown can close its server socket and its held
     * connections.
     */
    private final List<RawUpstream> upstreams = new ArrayList<RawUpstream>();
    /**
     * Bytes of the served clip, the reference that relayed and downloaded bodies are compared
     * against.
     */
    private byte[] clip;
    private StubWebServer server;

    @Before
    public void setUp() throws Exception {
        // A relative path, so the tests must run with the project root as working directory.
        clip = Files.readAllBytes(new File("stubs/www/media.example/clip.mp4").toPath());
        server = new StubWebServer(new File("stubs/www"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws IOException {
        SimpleDownloaderManager.clear();
        for (RawUpstream up : upstreams) {
            up.close();
        }
        server.stop();
    }

    /** The agent, started once for all tests; the first start finds its port taken. */
    private static HttpAgent startedAgent() throws IOException {
        HttpAgent agent = HttpAgent.getInstance();
        if (!agent.IsOpen()) {
            // The socket stays bound for the whole Start call, so the agent meets its requested
            // port taken; try-with-resources frees it afterwards.
            try (ServerSocket taken = new ServerSocket(0)) {
                assertTrue(agent.Start(taken.getLocalPort()));
                assertEquals("http://127.0.0.1:" + (taken.getLocalPort() + 1) + "/?Action=agent", agent.GetAgentAddr());
            }
        }
        return agent;
    }

    private static String playUrl(String url) throws IOException {
        HttpAgent agent = startedAgent();
        // The play URL carries the UID generated for the upstream URL together with that URL.
        return agent.generatePlayUrl(agent.generateUID(url), url);
    }

    /** A player's request: the raw answer, head and body, until the agent closes it. */
    private static Socket player(String playUrl, String range) throws IOException {
        URL url = new URL(playUrl);
        Socket socket = new Socket(url.getHost(), url.getPort());
        // A ten-second read timeout turns a hung agent into a SocketTimeoutException instead of a
        // stuck test.
        socket.setSoTimeout(10000);
        // A raw request lets the test set the Range header and see the exact response head; it
        // sends no Connection: close, so the reader depends on the agent closing the socket.
        // url.getFile() keeps the query string.
        socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getHost()
                + (range == null ? "" : "\r\nRange: " + range) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1, that is, until the peer closes its side.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The head, then the body as it arrives, of a player's answer. */
    private static String[] headAndBody(Socket player) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so a binary body survives the round trip
        // to bytes in the assertions.
        String answer = new String(readAll(player.getInputStream()), StandardCharsets.ISO_8859_1);
        int split = answer.indexOf("\r\n\r\n");
        // The head ends at the first blank line and +4 skips the CRLFCRLF; an answer without one
        // makes indexOf give -1 and substring throw.
        return new String[] { answer.substring(0, split), answer.substring(split + 4) };
    }

    /**
     * A loopback upstream: the n-th connection gets responses[n] (the last one past the end), and
     * every connection is held open until the test ends.
     */
    private RawUpstream upstream(String... responses) throws IOException {
        // Bound to loopback only, with a backlog of 50 pending connections.
        return upstream(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), responses);
    }

    private RawUpstream upstream(ServerSocket socket, String... responses) {
        RawUpstream up = new RawUpstream(socket, responses);
        upstreams.add(up);
        return up;
    }

    /** The same over TLS, with a key that keytool makes and that this JVM's https connections trust. */
    private RawUpstream tlsUpstream(String... responses) throws Exception {
        File store = new File(Files.createTempDirectory("upstream").toFile(), "key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-keystore", store.getPath(), "-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // Waiting for exit code 0 ensures the store is complete before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the self-signed certificate is its own trust
        // anchor.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the default for every HttpsURLConnection created later in this JVM, beyond this
        // test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return upstream(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()), responses);
    }

    /**
     * Serves canned raw bytes from a single accept thread, one connection at a time, recording
     * each request head.
     */
    private static class RawUpstream {
        final ServerSocket socket;
        /**
         * Copy-on-write lists, as the accept thread adds to them while the test thread reads.
         */
        final List<String> requests = new CopyOnWriteArrayList<String>();
        final List<Socket> held = new CopyOnWriteArrayList<Socket>();

        RawUpstream(ServerSocket socket, String[] responses) {
            this.socket = socket;
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = socket.accept();
                        // The server never closes a connection itself, so a client sees an end
                        // only through the declared Content-Length or close().
                        held.add(s);
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        StringBuilder request = new StringBuilder();
                        // Only the head up to its blank line is read, and a request body is left
                        // unread; null ends the loop when a client closes early.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            request.append(line).append('\n');
                        }
                        requests.add(request.toString());
                        // After the add, size is n for the n-th connection; with three responses,
                        // the fifth connection gets index min(5, 3) - 1 = 2, the last one.
                        s.getOutputStream().write(responses[Math.min(requests.size(), responses.length) - 1].getBytes(StandardCharsets.ISO_8859_1));
                        s.getOutputStream().flush();
                    }
                } catch (IOException e) {
                    // closed by the test
                }
            }).start();
        }

        String url() {
            return (socket instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + socket.getLocalPort() + "/clip";
        }

        void close() throws IOException {
            // Closing the server socket makes accept throw and so ends the thread; closing held
            // sockets gives their clients end of stream.
            socket.close();
            for (Socket s : held) {
                s.close();
            }
        }
    }

    @Test
    public void playerReceivesTheUpstreamFileAndRanges() throws Exception {
        String playUrl = playUrl(CLIP_URL);
        String[] answer = headAndBody(player(playUrl, null));
        assertTrue(answer[0], answer[0].startsWith("HTTP/1.1 200"));
        assertTrue(answer[0], answer[0].contains("Content-Length: " + clip.length));
        assertArrayEquals(clip, answer[1].getBytes(StandardCharsets.ISO_8859_1));

        answer = headAndBody(player(playUrl, "bytes=1000-"));
        assertTrue(answer[0], answer[0].startsWith("HTTP/1.1 206"));
        assertTrue(answer[0], answer[0].contains("Content-Range: bytes 1000-" + (clip.length - 1) + "/" + clip.length));
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, clip.length), answer[1].getBytes(StandardCharsets.ISO_8859_1));

        answer = headAndBody(player(playUrl("http://media.example/missing.mp4"), null));
        assertTrue(answer[0], answer[0].startsWith("HTTP/1.1 502"));

        HttpAgent agent = startedAgent();
        assertTrue(agent.isSupportUrl(CLIP_URL));
        assertFalse(agent.isSupportUrl("https://media.example/clip.mp4"));
    }

    @Test
    public void requestHeadersReachTheUpstream() throws Exception {
        // Content-Length 2 lets the relay finish even though the upstream holds the connection
        // open.
        RawUpstream up = upstream("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Token", "abc");
        startedAgent().setRequestHeaders(headers);
        try {
            assertEquals("ok", headAndBody(player(playUrl(up.url()), null))[1]);
        } finally {
            // Cleared in finally because the agent is shared and later tests would otherwise send
            // X-Token too.
            startedAgent().setRequestHeaders(null);
        }
        // The head recorded by the upstream shows the header was forwarded.
        assertTrue(up.requests.get(0), up.requests.get(0).contains("X-Token: abc"));
    }

    @Test
    public void playerControlRequestsReachTheParser() throws Exception {
        // After Stop, startedAgent starts the agent again, repeating its port checks.
        startedAgent().Stop();
        assertFalse(HttpAgent.getInstance().IsOpen());
        String addr = startedAgent().GetAgentAddr();
        for (String action : new String[] { "start", "stop", "buffering&rate=5", "buffering" }) {
            // Each PlayAction goes straight to the agent address and must get 200 with an empty
            // body; its effect is checked only through the log.
            HttpURLConnection connection = (HttpURLConnection) new URL(addr + "&PlayAction=" + action).openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals(0, readAll(connection.getInputStream()).length);
        }
        // Calls the parser's state update directly with what MSG_PLAYBUFFERING, arg1 7 and arg2
        // 30, which the log must show as cmd=7, duration=30.
        RequestParser_New.updateState(Message.obtain(null, RequestParser_New.MSG_PLAYBUFFERING, 7, 30));
        StringBuilder logs = new StringBuilder();
        // Robolectric's ShadowLog keeps android.util.Log calls, read back here by tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RequestParser_New")) {
            logs.append(item.msg).append('\n');
        }
        // Per request: buffering&rate=5 must log cmd=5 and plain buffering cmd=0, both with
        // duration 0.
        for (String expected : new String[] { "StartAction", "StopAction", "cmd=5, duration=0", "cmd=0, duration=0", "cmd=7, duration=30" }) {
            assertTrue(logs.toString(), logs.toString().contains(expected));
        }
    }

    @Test
    public void bufferingReportsFollowTheBytesRelayedUntilDone() throws Exception {
        HttpAgent agent = startedAgent();
        // Synchronized because the callback may run on another thread than the test.
        List<int[]> seen = Collections.synchronizedList(new ArrayList<int[]>());
        agent.SetCallback(msg -> seen.add(new int[] { msg.what, msg.arg1, msg.arg2 }));
        // With the buffer four times the clip, a fully relayed clip fills a quarter of it, hence a
        // first report of 25 with the 90 passed below.
        agent.SetBufferSize(clip.length * 4L);
        try {
            headAndBody(player(playUrl(CLIP_URL), null));
            agent.NotifyPlayBuffering("session", 90);
            Thread.sleep(700);
            // Shrinks the buffer below the bytes already relayed; the test expects the last report
            // to read 100.
            agent.SetBufferSize(clip.length / 2);
            Thread.sleep(600);
            agent.NotifyPlayBufferDone("session");
            Thread.sleep(100);
            // After NotifyPlayBufferDone and a 100 ms grace, no report may arrive in the next 1.1
            // s, so reporting must have stopped.
            int count = seen.size();
            Thread.sleep(1100);
            assertEquals(count, seen.size());
        } finally {
            agent.SetCallback(null);
            // Leaves the shared agent with a 4 MiB buffer for the tests that follow.
            agent.SetBufferSize(4 * 1024 * 1024);
        }
        assertTrue(seen.size() >= 3);
        assertArrayEquals(new int[] { RequestParser_New.MSG_PLAYBUFFERING, 25, 90 }, seen.get(0));
        assertArrayEquals(new int[] { RequestParser_New.MSG_PLAYBUFFERING, 100, 90 }, seen.get(seen.size() - 1));
    }

    @Test
    public void aFourthRelayStopsTheOldest() throws Exception {
        // Every connection gets this response, which declares 100000 bytes but sends four and
        // holds the connection, so each relay stays open waiting for the rest.
        RawUpstream up = upstream("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\npart");
        List<Socket> players = new ArrayList<Socket>();
        for (int i = 0; i < 4; i++) {
            Socket player = player(playUrl(up.url()), null);
            players.add(player);
            InputStream in = player.getInputStream();
            String head = "";
            // Reading up to the "part" body ensures each relay is running before the next player
            // connects.
            while (!head.endsWith("part")) {
                head += (char) in.read();
            }
        }
        // End of stream on the first player shows the agent closed the oldest relay once a fourth
        // started.
        assertEquals(-1, players.get(0).getInputStream().read());
        // A timeout rather than -1 on the newest player shows its relay is still open.
        players.get(3).setSoTimeout(300);
        try {
            players.get(3).getInputStream().read();
            throw new AssertionError("the newest relay ended too");
        } catch (java.net.SocketTimeoutException expected) {
            // still relaying
        }
    }

    @Test
    public void readerSeeksAndDownloadOpensByUrl() throws Exception {
        HttpReader reader = new HttpReader(CLIP_URL);
        reader.Seek(1000);
        byte[] buffer = new byte[clip.length];
        int total = 0;
        // Reads at offset total until -1, so short reads accumulate; the buffer holds the whole
        // clip, more than the L-1000 bytes expected after Seek(1000).
        for (int n = reader.Read(buffer, 0, buffer.length); n != -1; n = reader.Read(buffer, total, buffer.length - total)) {
            total += n;
        }
        reader.close();
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, clip.length), Arrays.copyOf(buffer, total));

        // This upstream ignores any Range and always sends all ten bytes with 200.
        HttpReader rangeIgnored = new HttpReader(upstream("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n0123456789").url());
        rangeIgnored.Seek(6);
        // After Seek(6) the reader must still yield only the four bytes from offset 6, although
        // the server sent all ten.
        assertEquals(4, rangeIgnored.Read(buffer, 0, buffer.length));
        assertEquals("6789", new String(buffer, 0, 4, StandardCharsets.ISO_8859_1));
        String secureUrl = tlsUpstream("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok").url();
        HttpReader secure = new HttpReader(secureUrl);
        secure.Seek(0);
        // With no redirect, the final location, read through HttpReader and through a ReponseInfo
        // built on a fresh HttpsURLConnection, is the request URL itself.
        assertEquals(secureUrl, secure.httpMessage_.resp_.finalLocation_);
        assertEquals(secureUrl, new ReponseInfo(secureUrl, (HttpURLConnection) new URL(secureUrl).openConnection()).finalLocation_);

        HttpDownload download = new HttpDownload();
        // Open returns the HTTP status of the request.
        assertEquals(200, download.Open(CLIP_URL));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n = download.Read(buffer, 0, buffer.length); n != -1; n = download.Read(buffer, 0, buffer.length)) {
            body.write(buffer, 0, n);
        }
        download.close();
        assertArrayEquals(clip, body.toByteArray());

        // The same object is reopened after close; the server's 404 is returned as is and Read
        // then gives -1 at once.
        assertEquals(404, download.Open("http://media.example/missing.mp4"));
        assertEquals(-1, download.Read(buffer, 0, buffer.length));
    }

    @Test
    public void responseLengthAndRangeRules() throws Exception {
        RawUpstream up = upstream(
                "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n0123456789",
                "HTTP/1.1 206 Partial Content\r\nContent-Length: 4\r\nContent-Range: bytes 6-9/10\r\n\r\n6789",
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n",
                "HTTP/1.1 200 OK\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: ten\r\n\r\n");
        // A 200 with length 10 gets a range of bytes 0-9/10, a 206 keeps its own, chunked and
        // length-less bodies both read -1 and chunked with an empty range, and a non-numeric
        // length reads 0.
        String[] expected = { "10 false bytes 0-9/10", "4 false bytes 6-9/10", "-1 true ", "-1 true ", "0 false " };
        for (String want : expected) {
            // Each ReponseInfo opens a new connection, so the n-th pass meets the n-th canned
            // response.
            ReponseInfo resp = new ReponseInfo(up.url(), (HttpURLConnection) new URL(up.url()).openConnection());
            assertEquals(want, resp.contentLength_ + " " + resp.isChunked_ + " " + resp.ContentRange);
        }

        // The domain keeps scheme, host and port, drops the path and ends with a slash, added when
        // the URL has none.
        assertEquals("http://a.example:8080/", HttpUtil.GetDomainFromUrl("http://a.example:8080/v/clip.mp4"));
        assertEquals("http://a.example/", HttpUtil.GetDomainFromUrl("http://a.example"));
        // 12345678901 exceeds Integer.MAX_VALUE, so this checks a true long parse.
        assertEquals(12345678901L, StringUtils.StringToLong("12345678901"));
        assertEquals(5, StringUtils.StringToInt("5"));
        // An empty string gives 0 from StringToInt, while a non-number given to StringToLong
        // throws.
        assertEquals(0, StringUtils.StringToInt(""));
        try {
            StringUtils.StringToLong("ten");
            throw new AssertionError("no NumberFormatException");
        } catch (NumberFormatException expectedFailure) {
            // callers catch it
        }
    }
}
