/*
 * Answers every HTTP path on a loopback server, whatever the host. startShared starts it once per
 * JVM and maps the app's URLs to it, unless backend.address is already set. Each exchange fills
 * Req.p from the query and any non-multipart body, then runs answer() while holding the store's
 * lock. answer() tries, in order: a route registered by full path, then by last path segment, then
 * a generated .data file, then a stored picture or a grey PNG placeholder. Anything else is logged
 * and answered 404, and a thrown error gives 500.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): the HTTP server. Routes
 * by path whatever the host: POST endpoints (form fields), .data files produced from the store,
 * uploaded pictures and a placeholder for any other image. Unknown paths are logged to stderr and
 * answered 404.
 */
public final class Server {

    /** One endpoint: reads the request's fields, answers the reply text. */
    interface Route {
        String handle(Req r) throws Exception;
    }

    /** A request as the endpoints see it, and the reply's status/type/bytes if not plain text. */
    static final class Req {
        final String method;
        final String path;
        final String query;
        final String host;
        final Map<String, String> p = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        final Store s;
        com.sun.net.httpserver.Headers headers;
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] bytes;

        Req(String method, String path, String query, String host, byte[] body, String contentType, Store s) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.host = host;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
            this.s = s;
        }

        /** A field's value, "" when absent. */
        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        String header(String name) {
            return headers == null ? null : headers.getFirst(name);
        }

        /** The signed-in user for fields gUserDBID (or uid) + gSID, null for a bad session. */
        Store.User user() {
            String id = p.containsKey("gUserDBID") ? get("gUserDBID") : get("uid");
            return s.session(id, get("gSID"));
        }
    }

    static final String AUTH_ERROR = "Server authentication error!";

    private static final Map<String, Route> routes = new HashMap<>();
    private static HttpServer server;
    private static String address;
    private static Store store;
    private static byte[] placeholder;

    private Server() {
    }

    static void route(String path, Route r) {
        if (routes.put(path, r) != null) System.err.println("backend stand-in: endpoint " + path + " registered twice");
    }

    /** Starts the server once per JVM (unless backend.address is given) and maps the URLs to it. */
    public static synchronized String startShared() throws IOException {
        if (address == null) {
            String given = System.getProperty("backend.address");
            address = given != null && !given.isEmpty() ? given : serve();
            System.setProperty("backend.address", address);
            UrlMapping.install(address);
        }
        return address;
    }

    public static synchronized void resetShared() {
        if (store != null) {
            synchronized (store) {
                store.load();
            }
        }
    }

    public static synchronized String addressShared() {
        return address;
    }

    /** Starts the HTTP server on 127.0.0.1 and returns "127.0.0.1:port". */
    static synchronized String serve() throws IOException {
        if (server != null) return "127.0.0.1:" + server.getAddress().getPort();
        store = new Store();
        store.load();
        Endpoints.register();
        int port = Integer.parseInt(System.getProperty("backend.port", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Server::exchange);
        // started from a daemon thread, so that its dispatcher thread is a daemon too and the
        // stand-in never keeps the JVM alive
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            String host = ex.getRequestHeaders().getFirst("X-Original-Host");
            Req r = new Req(ex.getRequestMethod(), decode(path), query, host, body, ctype, store);
            r.headers = ex.getRequestHeaders();
            parseForm(query, r.p);
            if (!r.contentType.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            String text;
            synchronized (store) {
                text = answer(r);
            }
            byte[] out = r.bytes != null ? r.bytes : (text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", r.type);
            if ("HEAD".equals(r.method)) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
                if (out.length > 0) {
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(out);
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println("backend stand-in: " + ex.getRequestURI() + ": " + t);
            t.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static String answer(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        Route route = routes.get(r.path);
        if (route == null) route = routes.get("/" + name);
        if (route != null) return route.handle(r);
        if (name.endsWith(".data")) {
            String text = DataFiles.produce(name, r.s);
            if (text != null) return text;
        }
        String lower = name.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".webp") || lower.endsWith(".gif")) {
            byte[] b = r.s.picture(name);
            r.bytes = b != null ? b : placeholder();
            r.type = r.bytes.length > 1 && (r.bytes[0] & 0xFF) == 0xFF && (r.bytes[1] & 0xFF) == 0xD8 ? "image/jpeg" : "image/png";
            return null;
        }
        System.err.println("backend stand-in: no endpoint for " + r.method + " " + r.host + r.path);
        r.status = 404;
        return "";
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            into.put(k, i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One plain 64x64 grey PNG, made by hand. */
    static synchronized byte[] placeholder() {
        if (placeholder != null) return placeholder;
        int w = 64;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0, i = 0; y < w; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w * 3; x++) raw[i++] = (byte) 0xB0;
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        placeholder = png.toByteArray();
        return placeholder;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }
}
