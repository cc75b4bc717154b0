package site;

/*
 * Stand-in for the community site (m.community.example and its sister names) that the app calls.
 * The real servers can't be had here: this small HTTP (80) and HTTPS (443) server on 127.0.0.1
 * answers the paths the app calls, doing their work on data it keeps (stubs/site/*). The JVM
 * reaches it under the app's own host names through stubs/site/hosts (-Djdk.net.hosts.file) and
 * trusts its certificate through stubs/site/trust.p12 (see pom.xml's surefire argLine).
 *
 * Other parts of the site add their paths in their own small file and register it with one line
 * in register() below.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInSite {

    /** A path (or host + path) of the site, answered by one part of the stand-in. */
    public interface Api {
        void answer(Call call) throws IOException;
    }

    /** Folder of the site's data files and certificate. */
    public static final File DIR = new File(System.getProperty("standin.dir", "stubs/site"));

    private static final Map<String, Api> routes = new LinkedHashMap<>();
    private static HttpServer http;
    private static HttpServer https;

    private static void register() {
        KeywordCount.register();
        Community.register();
        SignIn.register();
        Chat.register();
    }

    /**
     * Adds a path: "/api/x/" answers that path prefix on every host name, "host/path" only on that
     * host. Longer prefixes win.
     */
    public static synchronized void on(String prefix, Api api) {
        routes.put(prefix, api);
    }

    /** Brings the site up once per JVM; later calls only retry a port that was busy. */
    public static synchronized void start() {
        if (routes.isEmpty()) register();
        try {
            // Bound from a daemon thread so the servers' own threads don't keep the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    if (http == null) http = bind(HttpServer.create(), 80);
                    if (https == null) {
                        HttpsServer s = HttpsServer.create();
                        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                        https = bind(s, 443);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in site: " + e, e);
                }
            });
            t.setDaemon(true);
            t.start();
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static HttpServer bind(HttpServer server, int port) throws IOException {
        try {
            server.bind(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (BindException e) {
            // Another run on this machine serves the same stand-in; use it, try again next start().
            System.err.println("stand-in site: port " + port + " busy, using the server already there");
            return null;
        }
        server.createContext("/", StandInSite::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in site");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "site.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // The first TLS provider: under Robolectric that is Conscrypt, which also runs the JDK's
        // EC parameters, so the JDK's own TLS can't start there.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            Call call = new Call(ex);
            String key = call.host + call.path;
            Api api = null;
            int best = -1;
            synchronized (StandInSite.class) {
                for (Map.Entry<String, Api> r : routes.entrySet()) {
                    String p = r.getKey();
                    boolean hit = p.startsWith("/") ? call.path.startsWith(p) : key.startsWith(p);
                    if (hit && p.length() > best) {
                        best = p.length();
                        api = r.getValue();
                    }
                }
            }
            if (api == null) call.send(404, "text/plain", "Not Found");
            else api.answer(call);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** One request: its parameters (query, form or multipart), files, cookies, and the answer. */
    public static final class Call {
        public final HttpExchange exchange;
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();

        Call(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery());
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int i = c.indexOf('=');
                    if (i > 0) cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || body.length == 0) return;
            if (type.startsWith("multipart/form-data")) parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.ISO_8859_1));
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            // Latin-1 keeps one char per byte, so the parts' bytes come back unchanged.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = part.substring(0, end);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                byte[] data = part.substring(end + 4, Math.max(end + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=\"")) {
                    String fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    fileNames.put(name, new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public void header(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        public void send(int code, String type, String body) throws IOException {
            send(code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        /** Answers a JSON object (a Map of values, lists and maps). */
        public void sendJson(int code, Object value) throws IOException {
            send(code, "application/json", new com.google.gson.Gson().toJson(value));
        }

        public void send(int code, String type, byte[] body) throws IOException {
            header("Content-Type", type);
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
