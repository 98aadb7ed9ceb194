/*
 * Tests the service program in three ways: by calling the endpoint's handle method in this JVM, by
 * running SslTunnel in front of a local echo server, and by starting Application as a child JVM
 * and querying it over HTTP, WebSocket and HTTPS. setUp puts a provider and a plugin manager into
 * Application's static fields once, before any test runs. The TLS tests read the key store that
 * Application holds in Base64 through reflection. That store serves as the server key and also as
 * the client's only trust anchor. The tunnel test uses free ports, while the child-process test
 * expects the fixed ports 64646 and 64443.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.bouncycastle.util.encoders.Base64;
import org.glassfish.tyrus.client.ClientManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.cams.pki.TestPki;
import uz.yt.eimzo.kernel.factory.SessionManagerFactory;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.websocket.server.endpoint.ServiceProviderEndpoint;
import uz.yt.eimzo.websocket.server.tunnel.SslTunnel;

class ServerTest {

    /**
     * A single endpoint instance is shared by every test, and it is created when the class loads.
     */
    static final ServiceProviderEndpoint ENDPOINT = new ServiceProviderEndpoint();

    @BeforeAll
    static void setUp() throws Exception {
        // These static fields apply to the whole test JVM, so the in-process endpoint test always
        // runs after they are set.
        Application.PROVIDER = TestPki.BC;
        // The message callback (caption, text, type) discards everything it is given, and each
        // plugin is created through its no-argument constructor.
        Application.PLUGIN_MANAGER = new PluginManager(Application.PROVIDER, SessionManagerFactory.getSessionManager(),
                (caption, text, type) -> { }, pluginClass -> {
                    try {
                        return pluginClass.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        // InstantiationException accepts only a message, so the reflective cause
                        // survives only as text.
                        throw new InstantiationException(e.toString());
                    }
                }, Application.CONTEXT_PROVIDER);
    }

    /**
     * getAsJsonObject throws if the answer is a JSON array or a primitive, so this helper suits
     * only answers that are objects.
     */
    static JsonObject handle(String message, Map<String, List<String>> headers) {
        return JsonParser.parseString(ENDPOINT.handle(message, headers)).getAsJsonObject();
    }

    @Test
    void endpointAnswersItselfAndRefusesUnverifiedOrigins() {
        // Both version parts are compared as strings: major "1" and minor "0.0".
        JsonObject version = handle("{\"name\":\"version\"}", Collections.emptyMap());
        assertEquals("1", version.get("major").getAsString());
        assertEquals("0.0", version.get("minor").getAsString());

        // apidoc answers with a JSON array, so the raw string is parsed as a List here instead of
        // going through handle.
        String apidoc = ENDPOINT.handle("{\"name\":\"apidoc\"}", Collections.emptyMap());
        List<?> plugins = new com.google.gson.Gson().fromJson(apidoc, List.class);
        assertTrue(apidoc.contains("\"pkcs7\"") && apidoc.contains("\"create_pkcs7\""));
        assertFalse(plugins.isEmpty());

        // A made-up key for example.com must be refused, and the refusal reason must name that
        // domain.
        JsonObject apikey = handle("{\"name\":\"apikey\",\"arguments\":[\"example.com\",\"" + Base64.toBase64String(new byte[64]) + "\"]}",
                Collections.emptyMap());
        assertFalse(apikey.get("success").getAsBoolean());
        assertEquals("API-key для домена example.com недействителен.", apikey.get("reason").getAsString());

        // The same plugin call is refused twice, for different reasons: with no headers the domain
        // cannot be identified, and with an origin header the domain is found but has no valid
        // key.
        String call = "{\"plugin\":\"x509\",\"name\":\"get_certificate_info\",\"arguments\":[\"AA==\"]}";
        assertEquals("Не удалось идентифицировать домен.", handle(call, Collections.emptyMap()).get("reason").getAsString());
        assertEquals("API-key для домена недействителен.",
                handle(call, Map.of("origin", List.of("https://example.com"))).get("reason").getAsString());
    }

    /**
     * Port 0 makes the system pick a free port, and the socket is closed on return, so another
     * process could take that port before the tunnel binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * KEYSTORE_64 holds the JKS bytes in Base64, and KEYSTORE_DIGEST_KEY is the store password.
     * Both are read by reflection.
     */
    static KeyStore embeddedKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new ByteArrayInputStream(Base64.decode((String) field("KEYSTORE_64"))), ((String) field("KEYSTORE_DIGEST_KEY")).toCharArray());
        return ks;
    }

    /**
     * Reads a static field of Application by name, including private fields; get(null) works only
     * for static fields.
     */
    static Object field(String name) throws Exception {
        Field f = Application.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Builds a client context with no key managers that trusts only the certificates in the
     * embedded store, so a server presenting that store's certificate is accepted without using
     * the default trust store.
     */
    static SSLContext trustingEmbedded() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(embeddedKeyStore());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    @Test
    void sslTunnelRelaysToAPlainServer() throws Exception {
        try (ServerSocket plain = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            // Serves a single connection: it reads exactly five bytes, writes them back in upper
            // case ("hello" becomes "HELLO") and then closes. Any error is swallowed, so the
            // client's read shows the failure.
            Thread echo = new Thread(() -> {
                try (Socket s = plain.accept()) {
                    byte[] b = s.getInputStream().readNBytes(5);
                    s.getOutputStream().write(new String(b, StandardCharsets.US_ASCII).toUpperCase().getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            });
            echo.setDaemon(true);
            echo.start();
            KeyStore ks = embeddedKeyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key password is the same as the store password.
            kmf.init(ks, ((String) field("KEYSTORE_DIGEST_KEY")).toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            int port = freePort();
            SslTunnel tunnel = new SslTunnel(new InetSocketAddress("127.0.0.1", port),
                    new InetSocketAddress("127.0.0.1", plain.getLocalPort()), tmf, kmf);
            // start blocks inside its accept loop, so it runs on a daemon thread that ends with
            // the JVM, and its exceptions are dropped.
            Thread t = new Thread(() -> {
                try {
                    tunnel.start();
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            SSLSocket s = null;
            // Tries up to 50 times, 100 ms apart (about 5 s), while the tunnel is not yet
            // listening. If every try fails, s stays null and the write below throws
            // NullPointerException.
            for (int i = 0; i < 50 && s == null; i++) {
                try {
                    s = (SSLSocket) trustingEmbedded().getSocketFactory().createSocket("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(100);
                }
            }
            try (SSLSocket client = s) {
                client.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
                // readNBytes(5) waits until all five upper-cased bytes have come back through both
                // tunnel hops.
                assertEquals("HELLO", new String(client.getInputStream().readNBytes(5), StandardCharsets.US_ASCII));
            }
        }
    }

    /**
     * getInputStream throws an IOException for error statuses such as 404, so this helper reads
     * successful replies only.
     */
    static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void programStartsAndAnswersOverWebSocketHttpAndHttps() throws Exception {
        // Runs Application in its own headless JVM with the test class path and the
        // disableCheckForUpdate property set. Its combined output goes to target/application.log.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-DdisableCheckForUpdate",
                "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/application.log")).start();
        try {
            String index = null;
            // Polls the index page up to 150 times, 200 ms apart (about 30 s). After each failure
            // it checks that the child is still running, so a crashed program fails the test at
            // once.
            for (int i = 0; i < 150 && index == null; i++) {
                try {
                    index = read((HttpURLConnection) new URL("http://127.0.0.1:64646/").openConnection());
                } catch (java.io.IOException e) {
                    assertTrue(p.isAlive(), "the program stopped");
                    Thread.sleep(200);
                }
            }
            assertNotNull(index);
            assertTrue(index.contains("<title>E-IMZO-v1.0.0</title>"));
            // No literal {1} may remain in the page, so its placeholders have been filled in.
            assertFalse(index.contains("{1}"));
            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:64646/missing.txt").openConnection();
            // getResponseCode returns 404 without throwing, unlike read.
            assertEquals(404, missing.getResponseCode());

            CompletableFuture<String> answer = new CompletableFuture<>();
            Session session = ClientManager.createClient().connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig config) {
                    // The handler is registered in onOpen, before the request below is sent, and
                    // the future completes with the first text message that arrives.
                    session.addMessageHandler(String.class, answer::complete);
                }
            }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:64646/service/cryptapi"));
            session.getBasicRemote().sendText("{\"name\":\"version\"}");
            // Waits at most 10 s for the answer and then checks only the major version.
            assertEquals("1", JsonParser.parseString(answer.get(10, TimeUnit.SECONDS)).getAsJsonObject().get("major").getAsString());
            session.close();

            String secure = null;
            // Retries only on ConnectException, up to 50 times 200 ms apart. Any other
            // IOException, such as a handshake failure, fails the test.
            for (int i = 0; i < 50 && secure == null; i++) {
                try {
                    HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:64443/").openConnection();
                    c.setSSLSocketFactory(trustingEmbedded().getSocketFactory());
                    secure = read(c);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(200);
                }
            }
            // The page fetched over HTTPS must match the HTTP page exactly.
            assertEquals(index, secure);
        } finally {
            // Waits up to 10 s for the child to exit after destroy, and does not check whether it
            // did.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
