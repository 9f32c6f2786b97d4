// Stand-in web server for the outside hosts that the code names (api.example, update.example,
// files.vendor.example, and the page and media hosts), which can't be had here. Clients reach it as
// their HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); it answers from folder ROOT:
//   http://HOST/PATH          -> ROOT/HOST/PATH (404 when missing); "Range: bytes=N-" -> 206
//   http://HOST/PATH.md5      -> with no such file, the MD5 hex of ROOT/HOST/PATH
//   http://api.example/getUrl?page=P -> the first http URL in page P ending in .mp4, .m3u8 or .flv
//   http://update.example/upgrade/Service/component?ver=V -> the URL of the component in
//        ROOT/update.example/component/ named by the highest number above V, empty when none
// Run: java stubs/server/stubserver/StubWebServer.java ROOT PORT
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubWebServer {
    private static final Pattern HTTP_URL = Pattern.compile("http://[^\\s\"'<>]+");
    private static final Pattern VERSION = Pattern.compile("^(\\d+)");

    private final File root;
    private final HttpServer server;

    /** Serves root on 127.0.0.1:port (0: any free port) until stop(). */
    public StubWebServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubWebServer server = new StubWebServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("StubWebServer on 127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        if (host.equals("api.example") && path.equals("/getUrl")) {
            String page = URLDecoder.decode(query.substring(query.indexOf("page=") + 5), "UTF-8");
            File pageFile = fileOf(URI.create(page).getHost(), URI.create(page).getPath());
            if (!pageFile.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String answer = "";
            Matcher m = HTTP_URL.matcher(new String(Files.readAllBytes(pageFile.toPath()), StandardCharsets.UTF_8));
            while (answer.isEmpty() && m.find()) {
                if (m.group().matches(".*\\.(mp4|m3u8|flv)")) {
                    answer = m.group();
                }
            }
            sendText(exchange, answer);
        } else if (host.equals("update.example") && path.equals("/upgrade/Service/component")) {
            int best = Integer.parseInt(query.replaceFirst(".*ver=(\\d+).*", "$1"));
            String answer = "";
            String[] names = fileOf(host, "/component").list();
            for (String name : names == null ? new String[0] : names) {
                Matcher m = VERSION.matcher(name);
                if (m.find() && Integer.parseInt(m.group(1)) > best) {
                    best = Integer.parseInt(m.group(1));
                    answer = "http://update.example/component/" + name;
                }
            }
            sendText(exchange, answer);
        } else {
            File file = fileOf(host, path);
            File md5Source = fileOf(host, path.replaceFirst("\\.md5$", ""));
            if (file.isFile()) {
                sendFile(exchange, Files.readAllBytes(file.toPath()));
            } else if (path.endsWith(".md5") && md5Source.isFile()) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(md5Source.toPath()))) {
                    hex.append(String.format("%02x", b));
                }
                sendText(exchange, hex.toString());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private File fileOf(String host, String path) {
        return new File(new File(root, host), path);
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // A bounded range such as bytes=0-99, which an HTTP server supporting ranges answers with
        // 206, gets the whole file with 200 here.
        if (range == null || !range.matches("bytes=\\d+-")) {
            send(exchange, 200, body);
            return;
        }
        int start = Integer.parseInt(range.substring(6, range.length() - 1));
        if (start >= body.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        send(exchange, 206, Arrays.copyOfRange(body, start, body.length));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
