package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the platform servers the SDKs talk to (portal login and OpenAPI, the JSON command
 * API, the gadget proxy, the store and games APIs, the logs). One program on 127.0.0.1, ports 80
 * and 443, reached through a hosts file that maps the code's host names to loopback. It answers
 * from the request and from what it issued, and records every request; GET
 * https://standin.example/requests returns the record.
 */
public final class StandIn {
    /** Every host name the code calls, mapped to 127.0.0.1 by the hosts file. */
    public static final String[] HOSTS = {
            "standin.example",
            "www.portal-com.example", "www.portal-jp.example", "openapi.portal-com.example",
            "appadmin.portal-com.example",
            "sandbox.portal-one.example", "www.portal-two.example", PlatformRoutes.SOCIAL_HOST,
            PlatformRoutes.GAME_HOST, "log.example", "sample.example", "sample-jp.example",
            StoreRoutes.STORE_HOST, StoreRoutes.GAMES_API_HOST, StoreRoutes.PERSONAL_STORE_HOST,
            "api.store.example", "stg-api.store.example", "dev-api.store.example",
    };
    /** A 1x1 image for every picture the stand-in serves. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOYOXMmAAOaAcwxmLe2AAAAAElFTkSuQmCC");
    public static final String PASSWORD = "changeit";

    interface Handler {
        void handle(Call call) throws IOException;
    }

    private static final class Route {
        final String host;
        final String prefix;
        final Handler handler;

        Route(String host, String prefix, Handler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    /** An app's OAuth consumer, from the settings resource. */
    static final class Consumer {
        final String secret;
        final String appId;
        final boolean sandbox;

        Consumer(String secret, String appId, boolean sandbox) {
            this.secret = secret;
            this.appId = appId;
            this.sandbox = sandbox;
        }
    }

    final Properties config = new Properties();
    final Map<String, Consumer> consumers = new HashMap<>();
    /** unique id (exploit id) → user id, for every session issued */
    final Map<String, String> exploitIds = new ConcurrentHashMap<>();
    /** secure id → unique id */
    final Map<String, String> secureIds = new ConcurrentHashMap<>();
    /** users with a game profile */
    final Set<String> profiles = ConcurrentHashMap.newKeySet();
    /** user OAuth token → {secret, user id} */
    final Map<String, String[]> userTokens = new ConcurrentHashMap<>();
    /** payment id → {user id, status} */
    final Map<String, String[]> payments = new ConcurrentHashMap<>();
    /** st → {user id, issued at} */
    final Map<String, Object[]> securityTokens = new ConcurrentHashMap<>();
    boolean adult;
    boolean maintenance;
    String maintenanceMessage;
    boolean community = true;
    String storeHome = "up";
    String apk = "up";
    String platform = "up";
    /** the app of the settings resource: its ids, package and the latest version the store has */
    final Set<String> appIds = new java.util.HashSet<>();
    String appPackage;
    int appVersionCode;
    int apkVersion;
    private final List<Route> routes = new ArrayList<>();
    private final List<Map<String, Object>> record = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    /**
     * @param appMain the app's src/main (its config asset and settings resource)
     */
    public StandIn(File appMain) throws Exception {
        try (InputStream in = new FileInputStream(new File(appMain, "assets/default_dmmconfig.properties"))) {
            config.load(in);
        }
        Map<String, String> settings = settings(new File(appMain, "res/xml/dmm_asdk_configuration.xml"));
        consumers.put(settings.get("consumerKey"), new Consumer(settings.get("consumerSecret"), settings.get("appId"), false));
        appIds.add(settings.get("appId"));
        appIds.add(settings.get("appIdSandbox"));
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(appMain, "AndroidManifest.xml")).getDocumentElement();
        appPackage = manifest.getAttribute("package");
        appVersionCode = Integer.parseInt(manifest.getAttribute("android:versionCode"));
        apkVersion = appVersionCode;
        consumers.put(settings.get("consumerKeySandbox"),
                new Consumer(settings.get("consumerSecretSandbox"), settings.get("appIdSandbox"), true));
        route("standin.example", "/requests", call -> {
            synchronized (record) {
                call.json(200, record);
            }
        });
        new AuthRoutes(this).register();
        new PlatformRoutes(this).register();
        new StoreRoutes(this).register();
    }

    /** The children of the settings resource's root element, by name. */
    static Map<String, String> settings(File xml) throws IOException {
        Map<String, String> settings = new HashMap<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    settings.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return settings;
    }

    void route(String host, String prefix, Handler handler) {
        routes.add(new Route(host, prefix, handler));
    }

    /** Starts both listeners; keyStore holds the certificate for every host name. */
    public void start(File keyStore) throws Exception {
        for (int attempt = 0; https == null; attempt++) {
            // a stand-in of an earlier test JVM may still be letting its ports go
            try {
                http = http != null ? http : HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // TLS 1.2: the JDK server and Android's Conscrypt client stall on some 1.3 handshakes
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Call call = new Call(exchange, host, readAll(exchange.getRequestBody()));
            remember(call);
            for (Route route : routes) {
                if (route.host.equals(host) && call.path.startsWith(route.prefix)) {
                    route.handler.handle(call);
                    return;
                }
            }
            call.html(404, "<html><body>not found</body></html>");
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void remember(Call call) {
        if (call.host.equals("standin.example")) {
            return;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("method", call.method());
        entry.put("scheme", call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http");
        entry.put("host", call.host);
        entry.put("path", call.path);
        entry.put("query", call.exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new LinkedHashMap<>();
        call.exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(", ", v)));
        entry.put("headers", headers);
        entry.put("body", call.body);
        synchronized (record) {
            record.add(entry);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * Runs the stand-in: StandIn &lt;app src/main&gt; &lt;key store&gt;. It stops when its standard input
     * closes, so it ends with the process that started it.
     */
    public static void main(String[] args) throws Exception {
        StandIn server = new StandIn(new File(args[0]));
        server.start(new File(args[1]));
        System.out.println("ready");
        System.in.transferTo(OutputStream.nullOutputStream());
        server.stop();
        System.exit(0);
    }
}
