/*
 * Stand-in for the app's own servers and the outside web services (geocoders, offers, routes,
 * downloads), which can't be had here. One small HTTP server on 127.0.0.1 that also acts as the
 * JVM's HTTP and HTTPS proxy: the app's URLs stay as they are, the proxy settings bring every
 * request here, and a CONNECT is answered with TLS under the server's own certificate
 * (stubs/data/server.p12). Each host and path prefix has a handler that does the work for real
 * from the data files in stubs/data/: it stores what is posted and searches what is asked.
 */
package com.beldario.appid1012.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class LocalServer {

    public static final File DATA = new File("stubs/data");

    /** A data file's text (UTF-8), named relative to DATA. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    public static class Request {
        public String method, host, path, query = "";
        /** Whether it came over TLS (through a CONNECT tunnel). */
        public boolean secure;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        /** A parameter of the query string or of a form-encoded body. */
        public String param(String name) {
            String found = params(query).get(name);
            return found != null ? found : params(new String(body, StandardCharsets.UTF_8)).get(name);
        }

        static Map<String, String> params(String encoded) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IllegalArgumentException | IOException e) {
                        map.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            return map;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query.isEmpty() ? "" : "?" + query);
        }
    }

    public static class Response {
        final int code;
        final String type;
        final byte[] body;

        public Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Response json(String text) {
            return new Response(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response file(File file, String type) throws IOException {
            return file.isFile() ? new Response(200, type, Files.readAllBytes(file.toPath()))
                    : new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Every request served, in order. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private ServerSocket serverSocket;
    private SSLContext tls;

    /** Serves every request whose host and path start with hostAndPath (e.g. "api.example/gid/"). */
    public LocalServer route(String hostAndPath, Handler handler) {
        routes.put(hostAndPath, handler);
        return this;
    }

    public int start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA, "server.p12"))) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket, null), "local-server-connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "local-server");
        accept.setDaemon(true);
        accept.start();
        return serverSocket.getLocalPort();
    }

    /** Points the JVM's HTTP and HTTPS proxy settings and its trust store at this server. */
    public void becomeProxy() {
        String port = String.valueOf(serverSocket.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(DATA, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Request request = new Request();
            request.method = parts[0];
            request.secure = tunnelHost != null;
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                // A header sent twice keeps only its last value here, whereas HTTP lets repeated
                // header fields be combined into one comma-separated value.
                request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            if ("CONNECT".equals(request.method)) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // The port asked for in the CONNECT line is dropped: TLS is always answered here
                // for the named host, while a real proxy would open a tunnel to that host and
                // port.
                String host = parts[1].split(":")[0];
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true);
                secure.setUseClientMode(false);
                serve(secure, host);
                return;
            }
            String target = parts[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                target = target.substring(target.indexOf("://") + 3);
                int slash = target.indexOf('/');
                request.host = slash < 0 ? target : target.substring(0, slash);
                target = slash < 0 ? "/" : target.substring(slash);
            } else {
                request.host = tunnelHost != null ? tunnelHost : request.headers.get("host");
            }
            request.host = request.host.split(":")[0];
            int question = target.indexOf('?');
            request.path = question < 0 ? target : target.substring(0, question);
            request.query = question < 0 ? "" : target.substring(question + 1);
            // Only a Content-Length body is read here; a body sent with Transfer-Encoding:
            // chunked, which an HTTP/1.1 server must accept, is left unread and the request is
            // answered with an empty body.
            String length = request.headers.get("content-length");
            if (length != null) {
                request.body = readFully(in, Integer.parseInt(length));
            }
            requests.add(request);
            Response response = dispatch(request);
            System.out.println("[server] " + request + " -> " + response.code);
            OutputStream out = s.getOutputStream();
            // Every status other than 200 gets the reason phrase "Error" here, not the standard
            // phrase a real server sends (such as "Not Found" for 404). Each connection is closed
            // after one response, so keep-alive is never offered.
            out.write(("HTTP/1.1 " + response.code + " " + (response.code == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + response.type + "\r\nContent-Length: " + response.body.length
                    + "\r\nConnection: close\r\nProxy-Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!"HEAD".equals(request.method)) {
                out.write(response.body);
            }
            out.flush();
        } catch (IOException e) {
            System.out.println("[server] connection failed: " + e);
        }
    }

    private Response dispatch(Request request) {
        String key = request.host + request.path;
        String best = null;
        for (String prefix : routes.keySet()) {
            if (key.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        try {
            if (best != null) {
                return routes.get(best).handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        return new Response(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int done = 0;
        while (done < length) {
            int n = in.read(body, done, length - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        return body;
    }
}
