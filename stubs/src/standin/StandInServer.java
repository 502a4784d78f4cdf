package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in backend (not the app's code): a small working replacement of the app's own backend for
 * runs and tests. It serves, on 127.0.0.1 with ports chosen free at start:
 * - HTTP: the JSON/text endpoints the app calls, each answered by an {@link Endpoint} from the
 *   request (query, form, cookies such as the pstk session cookie) and the data files in
 *   stubs/data;
 * - push: {@link PushServer}, the framing of com.calbeza.gen6.net.TcpSocketTransport, serving the
 *   topics in stubs/data/topics ({@link TopicStore}).
 * Every HTTP request and every client publish/subscribe is kept in {@link #records()} for tests.
 *
 * Start: {@code new StandInServer(new File("stubs/data")).start()}, then point the app at
 * {@link #httpUrl()} (the LAST_DOMAIN preference / DataRegistry.config.domain) and at
 * {@link #pushPort()} (a ConnectionDetails entry of DataRegistry.config.connectionDetails). From
 * a shell: {@code java standin.StandInServer [dataDir]} prints both and runs until killed.
 *
 * Adding an endpoint (no change to this class):
 * 1. write a class implementing {@link Endpoint} (package standin.endpoints by custom) with a
 *    public no-argument constructor; it reads its data through {@link #dataFile(String)},
 *    {@link #json(String)}, {@link #accounts()} or {@link #topics()};
 * 2. add one line to stubs/data/endpoints.txt: {@code METHOD PATH CLASS [ARGUMENT]} where METHOD
 *    is GET, POST or *, PATH is exact or ends with * for a prefix, ARGUMENT (optional) reaches the
 *    handler as {@link Endpoint.Request#argument} (e.g. the data file it serves);
 * 3. put its data files under stubs/data.
 * Tests may also call {@link #register} at run time. Unknown paths answer 404.
 */
public class StandInServer {

    /** One received HTTP request or push client message. kind: "http", "publish", "subscribe", "unsubscribe". */
    public static final class Received {
        public final String kind;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Received(String kind, String method, String path, Map<String, String> query, String body) {
            this.kind = kind;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " " + method + " " + path + " " + query + " " + body;
        }
    }

    private static final class Route {
        final String method;
        final String path;
        final Endpoint endpoint;
        final String argument;

        Route(String method, String path, Endpoint endpoint, String argument) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
            this.argument = argument;
        }

        boolean matches(String m, String p) {
            if (!method.equals("*") && !method.equalsIgnoreCase(m)) return false;
            return path.endsWith("*") ? p.startsWith(path.substring(0, path.length() - 1)) : p.equals(path);
        }
    }

    private final File dataDir;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Received> records = new CopyOnWriteArrayList<>();
    private final TopicStore topics;
    private final Accounts accounts;
    private final PushServer push;
    private HttpServer http;

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.topics = new TopicStore(new File(dataDir, "topics"));
        this.accounts = new Accounts(json("accounts.json"));
        this.push = new PushServer(this);
        loadRoutes(new File(dataDir, "endpoints.txt"));
    }

    /** The data folder: the stubs.data system property, else stubs/data under the working directory. */
    public static File defaultDataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    public StandInServer start() throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        push.start(local);
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        push.stop();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int pushPort() {
        return push.port();
    }

    public PushServer push() {
        return push;
    }

    public TopicStore topics() {
        return topics;
    }

    public Accounts accounts() {
        return accounts;
    }

    public void register(String method, String path, Endpoint endpoint, String argument) {
        routes.add(0, new Route(method, path, endpoint, argument == null ? "" : argument));
    }

    public File dataFile(String name) {
        return new File(dataDir, name);
    }

    /** A data file read as a JSON object; an empty object when the file is missing. */
    public JsonObject json(String name) throws IOException {
        File file = dataFile(name);
        if (!file.isFile()) return new JsonObject();
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public List<Received> records() {
        return new ArrayList<>(records);
    }

    void record(Received received) {
        records.add(received);
    }

    /** Waits up to timeoutMs for a record the test looks for; null if none came. */
    public Received await(Predicate<Received> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Received r : records) if (match.test(r)) return r;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void loadRoutes(File file) throws IOException {
        if (!file.isFile()) return;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 3) throw new IOException("endpoints.txt: expected METHOD PATH CLASS [ARGUMENT]: " + line);
            try {
                Endpoint endpoint = (Endpoint) Class.forName(parts[2]).getDeclaredConstructor().newInstance();
                routes.add(new Route(parts[0], parts[1], endpoint, parts.length > 3 ? parts[3] : ""));
            } catch (ReflectiveOperationException e) {
                throw new IOException("endpoints.txt: cannot create " + parts[2], e);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> cookies = new LinkedHashMap<>();
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String pair : header.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            record(new Received("http", method, path, query, new String(body, StandardCharsets.UTF_8)));

            Endpoint.Response response = null;
            for (Route route : routes) {
                if (route.matches(method, path)) {
                    Endpoint.Request request = new Endpoint.Request(method, path, query,
                            exchange.getRequestHeaders(), cookies, body, route.argument);
                    response = route.endpoint.handle(request, this);
                    break;
                }
            }
            if (response == null) response = Endpoint.Response.status(404, "No stand-in endpoint for " + method + " " + path);
            send(exchange, response);
        } catch (Exception e) {
            send(exchange, Endpoint.Response.status(500, "Stand-in failed: " + e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Endpoint.Response response) throws IOException {
        byte[] body = response.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && body.length > 512) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** a=1&b=x%20y → {a=1, b=x y}; later duplicates win. */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? new File(args[0]) : defaultDataDir()).start();
        System.out.println("stand-in http " + server.httpUrl());
        System.out.println("stand-in push 127.0.0.1:" + server.pushPort());
        Thread.currentThread().join();
    }
}
