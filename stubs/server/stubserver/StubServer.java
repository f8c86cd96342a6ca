/*
 * Stand-in: a small working replacement of the app's servers, for the tests and the start. One
 * HTTPS server on a free localhost port serves the directory service (/mobile/?domain=), the
 * tenant REST API (/tenants/<clientId>/...), the analytics endpoint (/analytics) and the pages of
 * the outside web that link previews and the document proxy read (/web/<host>/<path>). The data
 * comes from stubs/seed.json and is kept in memory (Store); the TLS key is stubs/localhost.p12.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** A failed call: the status code answered, with a short text. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** An answer: its status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Store store;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> analyticsPosts = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean unavailable;
    private volatile boolean analyticsFailing;

    private StubServer(Path dir) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        store = new Store(dir, "https://localhost:" + server.getAddress().getPort());
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(dir), KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server over the seed in stubs/ (or the folder named by the property stubs.dir). */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(stubsDir());
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String directoryUrl() {
        return "https://localhost:" + port();
    }

    public String analyticsUrl() {
        return directoryUrl() + "/analytics";
    }

    /** The base URL the directory hands out for a tenant, ending in "/". */
    public String tenantUrl(String clientId) {
        return directoryUrl() + "/tenants/" + clientId + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every call answers 503 while set. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** The analytics endpoint answers 500 while set. */
    public void setAnalyticsFailing(boolean failing) {
        this.analyticsFailing = failing;
    }

    /** The bodies the analytics endpoint received, in order. */
    public List<String> analyticsPosts() {
        synchronized (analyticsPosts) {
            return new ArrayList<>(analyticsPosts);
        }
    }

    /** "METHOD /path?query" of every request received, in order (path with its slashes collapsed). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public Store store() {
        return store;
    }

    /** An SSLContext that trusts the server's certificate, for HttpsURLConnection's default factory. */
    public static SSLContext clientSslContext() {
        try {
            Certificate cert = keyStore(stubsDir()).getCertificate("localhost");
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("localhost", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the stub server's certificate", e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start();
        System.out.println(stub.directoryUrl());
    }

    private static Path stubsDir() {
        return Paths.get(System.getProperty("stubs.dir", "stubs"));
    }

    private static KeyStore keyStore(Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("localhost.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        return ks;
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            // The target as sent: a doubled leading slash ("//mobile/") would otherwise read as an authority.
            String target = exchange.getRequestURI().toString();
            int q = target.indexOf('?');
            String rawQuery = q < 0 ? null : target.substring(q + 1);
            List<String> segments = new ArrayList<>();
            for (String s : (q < 0 ? target : target.substring(0, q)).split("/")) {
                if (!s.isEmpty()) segments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            requests.add(method + " /" + String.join("/", segments) + (rawQuery == null ? "" : "?" + rawQuery));
            byte[] body = readAll(exchange.getRequestBody());
            Reply reply;
            try {
                if (unavailable) throw new HttpError(503, "Service unavailable");
                reply = route(exchange, method, segments, parseQuery(rawQuery), body);
            } catch (HttpError e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", e.getMessage());
                reply = new Reply(e.status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
            }
            send(exchange, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, String method, List<String> path, Map<String, List<String>> query, byte[] body) {
        String first = path.isEmpty() ? "" : path.get(0);
        switch (first) {
            case "analytics":
                requireMethod(method, "POST");
                analyticsPosts.add(new String(body, StandardCharsets.UTF_8));
                if (analyticsFailing) throw new HttpError(500, "Analytics failing");
                return Reply.json(new JsonObject());
            case "mobile":
                requireMethod(method, "GET");
                return Reply.json(store.directory(first(query, "domain")));
            case "web":
                requireMethod(method, "GET");
                return ranged(exchange, store.webFile(String.join("/", path.subList(1, path.size()))));
            case "tenants":
                if (path.size() < 2) break;
                Store.Tenant tenant = store.tenant(path.get(1));
                List<String> rest = path.subList(2, path.size());
                Store.User user = store.authenticate(tenant, exchange.getRequestHeaders().getFirst("Authorization"),
                        rest.equals(Arrays.asList("settings", "userSettings")));
                return store.api(tenant, user, method, rest, query, body, exchange.getRequestHeaders().getFirst("Content-Type"),
                        file -> ranged(exchange, file));
            default:
                break;
        }
        throw new HttpError(404, "Not found");
    }

    static void requireMethod(String method, String expected) {
        if (!method.equals(expected)) throw new HttpError(405, "Method not allowed");
    }

    static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Serves a stored file, honouring a single byte range (206 with Content-Range). */
    private static Reply ranged(HttpExchange exchange, Store.Blob blob) {
        byte[] data = blob.bytes;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) return new Reply(200, blob.type, data);
        Matcher m = RANGE.matcher(range.trim());
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) return new Reply(200, blob.type, data);
        long start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, data.length - Long.parseLong(m.group(2)));
            end = data.length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        }
        if (start >= data.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            throw new HttpError(416, "Range not satisfiable");
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return new Reply(206, blob.type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean text = reply.type.startsWith("application/json") || reply.type.startsWith("text/html");
        if (text && accept != null && accept.contains("gzip") && body.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
