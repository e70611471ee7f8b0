// Stand-in for the portal, the server the app is made for (a host program, not rebuilt here): a small HTTP server
// on loopback that serves the files the app asks for from the folder site/ beside this file, and answers a POST,
// or a GET of the check-out page with credentials (the app's check-out requests), by checking the Basic login
// and password it was given, or a session it opened.
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalServer {
    public static final int PORT = 47080;

    private final File root;
    private final String login;
    private final String password;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /** Serves the folder root (for the app: stubs/portal/site) and accepts the given login and password. */
    public PortalServer(File root, String login, String password) {
        this.root = root;
        this.login = login;
        this.password = password;
    }

    public PortalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** "METHOD /path?query" of every request received, in order. */
    public List<String> requests() {
        return requests;
    }

    /** The headers of the last request to the path. */
    public Headers headers(String path) {
        return headers.get(path);
    }

    /** The body of the last request to the path. */
    public String body(String path) {
        return bodies.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        headers.put(path, exchange.getRequestHeaders());
        bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        File file = new File(root, path);
        if (file.isDirectory()) {
            file = new File(file, new File(file, "index.json").exists() ? "index.json" : "index.html");
        }
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        addSidecarHeaders(exchange.getResponseHeaders(), new File(file.getPath() + ".headers"));

        if ("POST".equals(method) || path.startsWith("/mobile/checkout")
                && exchange.getRequestHeaders().containsKey("Authorization")) {
            checkOut(exchange, body);
            return;
        }
        String etag = "\"" + hex(digest(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, contentType(file.getName()), body);
    }

    /** The check-out: the document at the path with the status of the login or session; a session cookie on success. */
    private void checkOut(HttpExchange exchange, byte[] document) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + password).getBytes(StandardCharsets.UTF_8));
        boolean authorized = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : cookie.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                authorized |= nameValue.length == 2 && nameValue[0].equals("PHPSESSID") && sessions.contains(nameValue[1]);
            }
        }
        try {
            JSONObject answer;
            if (authorized) {
                answer = new JSONObject(new String(document, StandardCharsets.UTF_8));
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                answer.put("status", "success");
                answer.put("sessid_md5", hex(digest(session.getBytes(StandardCharsets.UTF_8))));
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
            } else {
                answer = new JSONObject().put("status", "failed");
            }
            send(exchange, authorized ? 200 : 401, "application/json",
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void addSidecarHeaders(Headers headers, File sidecar) throws IOException {
        if (!sidecar.isFile()) return;
        for (String line : Files.readAllLines(sidecar.toPath(), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod())) out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html") || name.endsWith(".php")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gz")) return "application/gzip";
        return "application/octet-stream";
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
