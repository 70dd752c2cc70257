// Stand-in for the app's PHP backend (shop-backend.example / media.example), for tests on this machine only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS API on 127.0.0.1:{backend.https.port} (default 443) and plain-HTTP media on
 * 127.0.0.1:{backend.http.port} (default 80). The API is POST /dji/production/&lt;script&gt;.php with a
 * form-encoded or multipart body, answered with a JSON object computed by {@link ShopState}.
 * Media: GET /production/&lt;name&gt; (media.example) and GET /dji/production/images/&lt;name&gt;.
 *
 * System properties: backend.https.port, backend.http.port, backend.keystore (default
 * target/backend.p12), backend.keystore.password (default changeit), backend.seed (default
 * stubs/backend/seed.txt), backend.media (default: the media folder next to the seed file),
 * backend.log (true: one line per request on stderr). After start, backend.started is "true".
 */
public final class ShopBackend {

    static final String API_PREFIX = "/dji/production/";
    static final String IMAGES_PREFIX = "/dji/production/images/";
    static final String MEDIA_PREFIX = "/production/";

    private static ShopState state;
    private static HttpsServer https;
    private static HttpServer http;

    private ShopBackend() {
    }

    /**
     * Starts the stand-in once per JVM, even when called from several class loaders, as a server
     * process of its own: the JVM that hosts the app runs Robolectric, whose security provider cannot
     * serve TLS. The process ends when this JVM does (its standard input closes).
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("backend.started") != null) {
                return;
            }
            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("backend.")) command.add("-D" + name + "=" + System.getProperty(name));
            }
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), ShopBackend.class.getName()));
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String ready = out.readLine();
                if (ready == null || !ready.startsWith("shop backend stand-in:")) {
                    throw new IllegalStateException("shop backend stand-in could not start: " + ready);
                }
                Thread echo = new Thread(() -> out.lines().forEach(System.err::println), "shop-backend-output");
                echo.setDaemon(true);
                echo.start();
                System.setProperty("backend.started", "true");
            } catch (IOException e) {
                throw new IllegalStateException("shop backend stand-in could not start: " + e, e);
            }
        }
    }

    private static void serve() {
        try {
            File seed = new File(System.getProperty("backend.seed", "stubs/backend/seed.txt"));
            File media = new File(System.getProperty("backend.media",
                    new File(seed.getAbsoluteFile().getParentFile(), "media").getPath()));
            state = new ShopState(seed, media);

            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "shop-backend");
                t.setDaemon(true);
                return t;
            });
            InetAddress local = InetAddress.getByName("127.0.0.1");
            https = HttpsServer.create(new InetSocketAddress(local,
                    Integer.getInteger("backend.https.port", 443)), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", ShopBackend::handle);
            https.setExecutor(pool);
            http = HttpServer.create(new InetSocketAddress(local,
                    Integer.getInteger("backend.http.port", 80)), 64);
            http.createContext("/", ShopBackend::handle);
            http.setExecutor(pool);
            https.start();
            http.start();
        } catch (Exception e) {
            if (https != null) https.stop(0);
            if (http != null) http.stop(0);
            throw new IllegalStateException("shop backend stand-in could not start: " + e, e);
        }
    }

    /** Serves until standard input closes. */
    public static void main(String[] args) throws IOException {
        serve();
        System.out.println("shop backend stand-in: https on 127.0.0.1:" + https.getAddress().getPort()
                + ", http on 127.0.0.1:" + http.getAddress().getPort());
        while (System.in.read() != -1) {
            // the parent's pipe is open
        }
        System.exit(0);
    }

    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("backend.keystore", "target/backend.p12"));
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        if (!file.isFile()) {
            throw new IOException("keystore not found: " + file.getAbsolutePath() + " (set backend.keystore)");
        }
        KeyStore ks = KeyStore.getInstance(file, password); // JKS or PKCS12, detected
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (Boolean.getBoolean("backend.log")) {
                System.err.println("[backend] " + method + " " + ex.getRequestHeaders().getFirst("Host") + path);
            }
            boolean get = method.equals("GET") || method.equals("HEAD");
            if (get && (path.startsWith(IMAGES_PREFIX) || path.startsWith(MEDIA_PREFIX))) {
                String name = path.substring(path.startsWith(IMAGES_PREFIX) ? IMAGES_PREFIX.length() : MEDIA_PREFIX.length());
                byte[] data = state.media(name);
                if (data != null) {
                    send(ex, 200, contentType(name), data);
                    return;
                }
            }
            if (method.equals("POST") && path.startsWith(API_PREFIX) && path.endsWith(".php")) {
                Request req = new Request();
                parseForm(ex.getRequestURI().getRawQuery(), req.params);
                String type = String.join(",", ex.getRequestHeaders().getOrDefault("Content-Type", List.of()));
                if (type.toLowerCase().contains("multipart/form-data")) {
                    parseMultipart(body, type, req);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), req.params);
                }
                Map<String, Object> answer = state.call(path.substring(API_PREFIX.length(), path.length() - 4), req);
                if (answer != null) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : (data.length == 0 ? -1 : data.length));
        if (!head && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- request parsing

    /** Form fields plus, for a multipart upload, the first file part. */
    static final class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        String fileName, fileType;
        byte[] fileData;

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    /** a=1&b=2& (Volley's trailing '&' and empty pieces are skipped); UTF-8 percent-decoding. */
    static void parseForm(String body, Map<String, String> into) {
        if (body == null || body.isEmpty()) return;
        for (String piece : body.split("&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            String key = decode(eq < 0 ? piece : piece.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(piece.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;,\\s]+)");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts become params; the first part with a filename is the file. */
    static void parseMultipart(byte[] body, String contentType, Request req) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1); // byte-for-byte
        String delim = "\r\n--" + boundary;
        s = "\r\n" + s;
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) { // "--" marks the closing delimiter
            int start = s.indexOf("\r\n", pos + delim.length()) + 2;
            int next = s.indexOf(delim, start);
            int split = s.indexOf("\r\n\r\n", start);
            if (start < 2 || next < 0 || split < 0 || split > next) break;
            String disposition = "", type = "";
            for (String line : s.substring(start, split).split("\r\n")) {
                int colon = line.indexOf(':');
                String h = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase();
                if (h.equals("content-disposition")) disposition = line.substring(colon + 1).trim();
                if (h.equals("content-type")) type = line.substring(colon + 1).trim();
            }
            byte[] content = s.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher nm = NAME.matcher(disposition);
            Matcher fm = FILENAME.matcher(disposition);
            String name = nm.find() ? nm.group(1) : "";
            if (fm.find()) {
                if (req.fileData == null) { // the first file part, whatever its field name
                    req.fileName = fm.group(1);
                    req.fileType = type;
                    req.fileData = content;
                }
            } else if (!name.isEmpty()) {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }
}
