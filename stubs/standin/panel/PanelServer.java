// Stand-in for a subscription panel server (and for the proxy node its subscription names): not a
// panel's code. It serves the files of a folder over HTTPS on a free localhost port with a
// self-signed certificate for localhost (panel.p12 beside this file, loaded from the project dir).
// A file `name` may have a sidecar `name.headers` (lines `Header: value`; `Status: 403` sets the
// status). `{panel}` and `{node}` in served files and headers become url() and nodePort().
// A second, plain-HTTP listener answers proxy-form requests `GET http://host/path` from the same folder.
package standin.panel;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PanelServer implements AutoCloseable {
    static final File KEYSTORE = new File("stubs/standin/panel/panel.p12");
    static final char[] PASSWORD = "standin".toCharArray();

    /** One request as received: method, request target (path or absolute form), headers by any case. */
    public record Request(String method, String target, Map<String, List<String>> headers) {
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private final File folder;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer panel;
    private HttpServer node;
    private ExecutorService executor;

    public PanelServer(File folder) {
        this.folder = folder;
    }

    public PanelServer start() throws Exception {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "panel-standin");
            thread.setDaemon(true);
            return thread;
        });
        panel = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        panel.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        panel.createContext("/", this::serve);
        panel.setExecutor(executor);
        panel.start();
        node = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        node.createContext("/", this::serve);
        node.setExecutor(executor);
        node.start();
        return this;
    }

    public String url() {
        return "https://localhost:" + panel.getAddress().getPort();
    }

    public int nodePort() {
        return node.getAddress().getPort();
    }

    /** Every request received so far, in order (panel and node). */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public Request lastRequest() {
        synchronized (requests) {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1);
        }
    }

    public String fill(String text) {
        return text.replace("{panel}", url()).replace("{node}", String.valueOf(nodePort()));
    }

    /** Makes HttpsURLConnection trust the panel's certificate (and the JDK's usual ones no longer). */
    public static void trust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(context(false).getSocketFactory());
    }

    @Override
    public void close() {
        if (panel != null) panel.stop(0);
        if (node != null) node.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private static SSLContext context(boolean server) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) {
            store.load(input, PASSWORD);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (server) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            context.init(keys.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            context.init(null, trust.getTrustManagers(), null);
        }
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, List<String>> received = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> received.put(name, List.copyOf(values)));
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), received));
            exchange.getRequestBody().readAllBytes();

            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path == null ? "" : path);
            if (path == null || path.contains("..") || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            int status = 200;
            Headers out = exchange.getResponseHeaders();
            File sidecar = new File(file.getPath() + ".headers");
            if (sidecar.isFile()) {
                for (String line : fill(Files.readString(sidecar.toPath())).split("\r?\n")) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) continue;
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Status")) status = Integer.parseInt(value);
                    else out.add(name, value);
                }
            }
            String etag = out.getFirst("ETag");
            String modified = out.getFirst("Last-Modified");
            String ifNoneMatch = received.containsKey("If-None-Match") ? received.get("If-None-Match").get(0) : null;
            String ifModified = received.containsKey("If-Modified-Since") ? received.get("If-Modified-Since").get(0) : null;
            // HTTP allows a list of tags or `*` in If-None-Match and treats If-Modified-Since as a
            // date, giving 304 for any later or equal modification time; here only an exact string
            // match with the first header value counts, and only when the sidecar left the status
            // at 200.
            if (status == 200 && ((etag != null && etag.equals(ifNoneMatch))
                    || (ifNoneMatch == null && modified != null && modified.equals(ifModified)))) {
                status = 304;
            }
            // Latin-1 keeps every byte as it is, so binary files pass unchanged.
            byte[] body = status == 304 ? new byte[0]
                    : fill(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1))
                            .getBytes(StandardCharsets.ISO_8859_1);
            send(exchange, status, body);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
