/*
 * The stand-in server: one program that replaces every backend the app calls (the hosts listed
 * in stubs/hosts, plus the calculator's fixed address, which runs set to 127.0.0.1 through
 * -Dcalculator.host). It listens on 127.0.0.1: HTTP on 80, HTTPS on 443 (certificate from
 * stubs/server.p12, signed by the test CA in stubs/ca.cer), and HTTP on 15000 and 15002, the
 * calculator's ports. Requests are routed by the Host header (without its port) and the path.
 * State lives in memory, seeded from the files in stubs/server/data/.
 *
 * Tests call StubServer.start() (once per JVM); "java stubserver.StubServer" runs it alone.
 * Both expect the working directory to be the repository root, or -Dstubserver.dir=<stubs dir>.
 * -Dstubserver.log=true prints every request; requests without a route are always printed.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    /** The calculator's plain-HTTP ports (Globals.Connection.URL and CalcApiMetaData). */
    public static final int[] CALCULATOR_PORTS = {15000, 15002};
    public static final String KEYSTORE_PASSWORD = "changeit";

    public static final Gson GSON = new Gson();

    private static final String STOPPER = "stubserver.stopper";
    private static StubServer running;

    /** The stubs/ directory: server.p12 and server/data/ are read from it. */
    public final File dir;

    // Backends; their state is public for tests.
    public final Terms terms;
    public final Consents consents;
    public final Account account;
    public final Mailbox mailbox;
    public final Courier courier;
    public final Tracking tracking;
    public final Stamps stamps;
    public final Banner banner;
    public final Codesearch codesearch;
    public final Calculator calculator;
    public final AddressBook addressBook;
    public final Offices offices;
    public final Geocode geocode;
    public final Cards cards;
    public final Payments payments;

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final boolean log = Boolean.getBoolean("stubserver.log");
    private ExecutorService executor;

    private StubServer(File dir) {
        this.dir = dir;
        terms = new Terms(this);
        consents = new Consents(this);
        account = new Account(this);
        mailbox = new Mailbox(this);
        courier = new Courier(this);
        tracking = new Tracking(this);
        stamps = new Stamps(this);
        banner = new Banner(this);
        codesearch = new Codesearch(this);
        calculator = new Calculator(this);
        addressBook = new AddressBook(this);
        offices = new Offices(this);
        geocode = new Geocode(this);
        cards = new Cards(this);
        payments = new Payments(this);
    }

    /** Starts the server unless it already runs in this JVM; returns the running instance. */
    public static synchronized StubServer start() {
        if (running == null) {
            // Robolectric loads this class once per sandbox (e.g. per graphics mode); a server that
            // another copy of the class started is stopped first, through a JDK type both share.
            Object other = System.getProperties().get(STOPPER);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            StubServer server = new StubServer(new File(System.getProperty("stubserver.dir", "stubs")));
            try {
                server.listen();
            } catch (IOException | RuntimeException e) {
                server.closeServers();
                throw new IllegalStateException("stub server could not start: " + e, e);
            }
            running = server;
            System.getProperties().put(STOPPER, (Runnable) server::stop);
        }
        return running;
    }

    /** Stops listening; a later start() makes a fresh instance. */
    public void stop() {
        synchronized (StubServer.class) {
            closeServers();
            if (running == this) {
                running = null;
                System.getProperties().remove(STOPPER);
            }
        }
    }

    /** Puts every backend's state back to its seed. */
    public void reset() {
        terms.reset();
        consents.reset();
        account.reset();
        mailbox.reset();
        courier.reset();
        tracking.reset();
        stamps.reset();
        addressBook.reset();
        offices.reset();
        cards.reset();
        payments.reset();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("stub server listening on 127.0.0.1 ports " + HTTP_PORT + ", " + HTTPS_PORT
                + " (TLS), " + CALCULATOR_PORTS[0] + ", " + CALCULATOR_PORTS[1] + "; data in "
                + new File(server.dir, "server/data").getAbsolutePath());
        new CountDownLatch(1).await();
    }

    /**
     * Registers a handler. host is a host name ("mobile.service.example"), optionally with a port
     * ("127.0.0.1:15002") to match that port only, or "*" for any host. path is either a template,
     * matched segment by segment, whose "{name}" segments match any one segment (even an empty
     * one) and land in Request.vars, e.g. "/api/consents/{token}/"; or a prefix ending in "*",
     * e.g. "/docs/*". Lookup tries host:port, then host, then "*"; within a host a template with
     * fewer {vars} beats one with more, and any template beats a prefix; the longest prefix wins.
     * The handler sees every method and checks it itself.
     */
    public void route(String host, String path, Handler handler) {
        routes.add(new Route(host.toLowerCase(Locale.ROOT), path, handler));
    }

    /** A file under stubs/server/data/. */
    public File dataFile(String name) {
        return new File(dir, "server/data/" + name);
    }

    /** A data file's text (UTF-8). */
    public String readData(String name) {
        try {
            return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stub server data file missing: " + dataFile(name), e);
        }
    }

    /** A handler that answers GET and HEAD with a data file's bytes. */
    public Handler file(String name, String contentType) {
        return request -> {
            if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
                return Response.status(405);
            }
            return Response.bytes(contentType, Files.readAllBytes(dataFile(name).toPath()));
        };
    }

    private void listen() throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("no stubs directory at " + dir.getAbsolutePath()
                    + " (run from the repository root or set -Dstubserver.dir)");
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        servers.add(https);
        servers.add(HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0));
        for (int port : CALCULATOR_PORTS) {
            servers.add(HttpServer.create(new InetSocketAddress(loopback, port), 0));
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::exchange);
            server.setExecutor(executor);
            server.start();
        }
    }

    private void closeServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + new File(dir, "server.p12"), e);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Response response;
        String method = ex.getRequestMethod();
        int port = ex.getLocalAddress().getPort();
        String host = hostName(ex.getRequestHeaders().getFirst("Host"));
        String path = ex.getRequestURI().getPath();
        String line = method + " " + (ex.getHttpContext().getServer() instanceof HttpsServer ? "https" : "http")
                + "://" + host + ":" + port + ex.getRequestURI();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> vars = new HashMap<>();
            Route route = find(host, port, path, vars);
            if (route == null) {
                System.err.println("stub server: no route for " + line);
                response = Response.text(404, "stub server: no route for " + line + "\n");
            } else {
                response = route.handler.handle(new Request(method, host, port, path,
                        ex.getRequestURI().getRawQuery(), vars, ex.getRequestHeaders(), body));
            }
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            System.err.println("stub server: " + line + " failed: " + trace);
            response = Response.text(500, trace.toString());
        }
        if (log) {
            System.err.println("stub server: " + line + " -> " + response.status);
        }
        if (response.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", response.contentType);
        }
        for (String[] header : response.headers) {
            addAsSpelled(ex.getResponseHeaders(), header[0], header[1]);
        }
        boolean noBody = response.body.length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        if (!noBody) {
            ex.getResponseBody().write(response.body);
        }
        ex.close();
    }

    /**
     * Adds a response header with its name spelled as given ("Set-Cookie"), as real servers send
     * it: Headers.add would send "Set-cookie", and the JDK's HttpURLConnection, which the app
     * uses under Robolectric, looks names up in getHeaderFields() case-sensitively (Android's
     * doesn't). Headers keeps its map in a package-private field, reached through Unsafe.
     */
    @SuppressWarnings("unchecked")
    private static void addAsSpelled(Headers headers, String name, String value) {
        try {
            java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(headers,
                    unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
            map.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.add(name, value);
        }
    }

    private static String hostName(String header) {
        if (header == null) {
            return "";
        }
        String host = header.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[")) {
            return host.substring(0, host.indexOf(']') + 1);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    private Route find(String host, int port, String path, Map<String, String> vars) {
        for (String key : new String[] {host + ":" + port, host, "*"}) {
            Route best = null;
            int bestScore = -1;
            for (Route route : routes) {
                if (route.host.equals(key)) {
                    int score = route.score(path);
                    if (score > bestScore) {
                        best = route;
                        bestScore = score;
                    }
                }
            }
            if (best != null) {
                best.match(path, vars);
                return best;
            }
        }
        return null;
    }

    private static final class Route {
        final String host;
        final String prefix;     // non-null for a prefix route
        final String[] segments; // non-null for a template route
        final Handler handler;

        Route(String host, String path, Handler handler) {
            this.host = host;
            this.handler = handler;
            if (path.endsWith("*")) {
                prefix = path.substring(0, path.length() - 1);
                segments = null;
            } else {
                prefix = null;
                segments = path.split("/", -1);
            }
        }

        /** -1 when the path does not match; higher is more specific. */
        int score(String path) {
            if (prefix != null) {
                return path.startsWith(prefix) ? prefix.length() : -1;
            }
            String[] parts = path.split("/", -1);
            if (parts.length != segments.length) {
                return -1;
            }
            int vars = 0;
            for (int i = 0; i < parts.length; i++) {
                if (isVar(segments[i])) {
                    vars++;
                } else if (!segments[i].equals(parts[i])) {
                    return -1;
                }
            }
            return 1_000_000 - vars;
        }

        void match(String path, Map<String, String> vars) {
            if (segments != null) {
                String[] parts = path.split("/", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (isVar(segments[i])) {
                        vars.put(segments[i].substring(1, segments[i].length() - 1), parts[i]);
                    }
                }
            }
        }

        private static boolean isVar(String segment) {
            return segment.length() >= 2 && segment.startsWith("{") && segment.endsWith("}");
        }
    }
}
