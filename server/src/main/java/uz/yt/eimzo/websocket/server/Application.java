/*
 * Runs a local WebSocket server on the loopback interface behind a TLS tunnel built from an
 * embedded key store, and adds a system tray menu plus a small static HTTP site served through the
 * same Grizzly listener. main reads one optional argument and some system properties, registers a
 * security provider and builds the shared plugin manager, whose notifier sends its messages to the
 * tray icon. It then starts the Tyrus server and runs tray setup, the HTTP filter install, the
 * proxy check, optional gateway registration, the update check and the TLS tunnel, in that order.
 * The static fields WS_ADDR, WSS_ADDR, TRAY_ICON and ASK_PERMISSION_MODE are shared by main, the
 * menu listeners and the background threads. When a gateway port is given, both listening ports
 * are picked at random and announced to the gateway over a socket that ping and pong threads keep
 * alive.
 */
package uz.yt.eimzo.websocket.server;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.CRC32C;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.memory.HeapBuffer;
import org.glassfish.grizzly.memory.HeapMemoryManager;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.factory.SessionManagerFactory;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.NotifyType;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginHandler;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.endpoint.ServiceProviderEndpoint;
import uz.yt.eimzo.websocket.server.tunnel.SslTunnel;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class Application {
    private static final Logger LOG = Logger.getLogger(Application.class.getName());
    /**
     * Loaded during class initialization, so a missing "version" bundle or key fails the first use
     * of the class before main runs.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * Drops the "-SNAPSHOT" suffix, so "x.y-SNAPSHOT" becomes "x.y". The result appears in the
     * tray tooltip, in the served pages and in the update comparison.
     */
    public static final String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");

    /**
     * Plain WebSocket address. It is not final because gateway mode replaces it with a random free
     * port before the server is constructed.
     */
    private static InetSocketAddress WS_ADDR = new InetSocketAddress("127.0.0.1", 64646);
    /**
     * Address of the TLS side. It is handed to SslTunnel together with WS_ADDR, and in gateway
     * mode it is also replaced by a random free port.
     */
    private static InetSocketAddress WSS_ADDR = new InetSocketAddress("127.0.0.1", 64443);

    /**
     * Built once at class initialization from the default WSS_ADDR, so it keeps port 64443 even
     * after gateway mode swaps WSS_ADDR. The proxy check and the tray "open" item both use it.
     */
    private static final String WSS_URL = "https://" + WSS_ADDR.getAddress().getHostAddress() + ":" + WSS_ADDR.getPort() + "/";
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes. It is passed to Tyrus as its incoming buffer size.
     */
    private static final int TYRUS_INCOMING_BUFFER_SIZE = 64 * 1024 * 1024;
    /**
     * Zero means no gateway. Only a value above zero, read from the gatewayPort system property,
     * turns on random ports and registration.
     */
    private static int gatewayPort = 0;

    /**
     * Assigned once in main before the server starts and read through this public field
     * afterwards.
     */
    public static PluginManager PLUGIN_MANAGER;
    public static ContextProvider CONTEXT_PROVIDER = new ThreadContextProvider();

    /**
     * Used both as the key store password and as the private key password, in startSsl and in the
     * tray install action.
     */
    private static final String KEYSTORE_DIGEST_KEY = "!!!DIGESTKEY!!!";
    /**
     * Base64 text of a JKS key store that must hold a certificate under alias "trust" and a
     * private key readable with KEYSTORE_DIGEST_KEY. A -keystore= file replaces it and must
     * contain the same Base64 text rather than raw JKS bytes, because both are decoded the same
     * way.
     */
    private static String KEYSTORE_64 = "/u3+7QAAAAIAAAACAAAAAQADa2V5AAABg2nZZ/0AAAUBMIIE/TAOBgorBgEEASoCEQEBBQAEggTpO1yqku1HSO4H6+vyuXB9hQaV+mxtk+dDdMBXnJlIxLEpH0gTbx9h8+eupHnzC3ZphazfRMDI5uQqo2DnFkl84S00MYWQR7q2q2ryTAP2aJCimxlu+kIWm/cLlw/oaGEAhvEI0BIObxCr6Yv4+2lczMkN+jjiwTfX+V0RD94IGgW/Ge6rhOwOTCz+qtyfsGVe/cIljJg79QI2Vr+9qgKdAN0aanjIqYyOSDNBG7974jiIm8BbI7IARgqj9FYv7DDI2MqDwZxNZSmUYFa1WMlkfGyKPIYLjqQFL//z0WPGqqjEplumnLqKIIj7O0UfTmqpUGme77xyltpwI6aG51+9L3FvFVU0H8yEhDpvwlBlp5zLz8vqnHVD1cPmcNwFVVd5UWDxnGY5DW3rPK6e4Knj7vcSYghS6FJyEuCQgKksZ5T+gSPCyVuULH7ro20n0Tc54y/phNyidquReWlqreP0xBgdVd9SNHeLi6/lgU7hcXeAFRrxtBrLu0dKiPK31gVleSqpNbYZaZqcHdzKxnm86HAs43Nuou1p0kHSMshMGkov2LgTs5TOtn95Igmf/uPBr15azqN+PB7cLSk+Hx9h6d/GuWNNwfDGeBr6k4oe2oessW4j4OCpXeb3vgctjaYrjqqt9Tuf4zD/AIb2/mirDkerzow+urUbag+BZM3aEOTI5+1MqLq08SpcJH3KG/UCxvI9xIYN/UNMt574urWLBGvUkJHL64PS5YdEKeU8kQ9wplVdm/VgCqYnRDeu10GFqvDoYUXFNuh4f7IAMxGHovzjeTGO4YBukHGEuZzPIXHSoX8OauOnEad14FX7Il2vWA4qPWrpC3YQ1ltDwn/SyDAXAaZMv+XG6FX3FcVlIhfM2vy/C2NDsjkJdvrygI/3ifHNJo2fcNlKJFG1wYRZnaRElW+w4m5tFcn0Gq/zSReDt2o9uIc34B4QqZ+tjcG4oKpwtiGxbxkF5PFQMFm59Xe6XVV08gZ4VGZls0hlYKVtUia6YlwGQJCWyx3ZUzVXYfZYHoVxyTFQnStByo96DRFnizN+3NYHSAb9US0NwiYtbT+Kq/AJEpJdkdefQ6hNakEgfdSRvEstwft1LrvNp49RpIgHneseOZNSaVeZdeYwiNz8jwNehkS8g8Pmj27oP2UvoWi9KzW1u3yH6vWLCOo/DFYhlle8tm1KuesQf35DrHxKPc5+jCrAcBWfygS9xr+Q+jus1LMpZz7vf5/8er5MxrTadAcBs4/elLQPQ//nFpgBGGe7Nl4wXpEWfdeBFNx7DBFcldD9ehKOWCZO79lFMkYzgdXs21q34ZVZrUC1OcW+Z3CX8NEo4i6QH5mw6LXapywz/UJ29OMZxAAp6qeDdvSZb4Dw0hOkw5dRYqa9TZ3r26kpYT/bT+kGEoUGm6nnlNk3Dt1rj7h/2rijUHxFQ93tvxD9HpMB7qQ0/bQf4zKZqG49UZo1Xyoy5noUEaneWs6mWpgjFM2+bp0/Tj8o9GlyBE7KlcBbnx/nSBIP5Vd2l/qWE0EZ6S7EFuIEulGCg7ruldhQ0N0KWFSjdBI4QSnVYS02hOeQiOPXv6k0VCuzU+nVAOYbkqeyrUNTaZE2sDyn7/MwwHQVxvUiuWVNiZGZemoDK4+uC8YwfW48ilkIJwnTWEd76Nj1MZpMK2XwDlHPfUVKAAAAAgAFWC41MDkAAAUgMIIFHDCCBASgAwIBAgIRAOhgUJ6xYen7jVaFl4MLRwgwDQYJKoZIhvcNAQELBQAwgYwxDzANBgNVBAMMBkUtSU1aTzFsMGoGA1UECgxj0JPQo9CfINCd0LDRg9GH0L3Qvi3QuNC90YTQvtGA0LzQsNGG0LjQvtC90L3Ri9C5INGG0LXQvdGC0YAgwqvQr9Cd0JPQmCDQotCV0KXQndCe0JvQntCT0JjQr9Cb0JDQoMK7MQswCQYDVQQGEwJVWjAeFw0yMjA5MjIxMDE2MzhaFw00MjA5MjIxMDE2MzhaMIGMMQ8wDQYDVQQDDAZFLUlNWk8xbDBqBgNVBAoMY9CT0KPQnyDQndCw0YPRh9C90L4t0LjQvdGE0L7RgNC80LDRhtC40L7QvdC90YvQuSDRhtC10L3RgtGAIMKr0K/QndCT0Jgg0KLQldCl0J3QntCb0J7Qk9CY0K/Qm9CQ0KDCuzELMAkGA1UEBhMCVVowggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDLUTAMQTFJ63vTB/X9PWdNJa01ogCB5JLwOL05RFyGkhQsx7xf81P0qAb6uxufv/z7mYMMr73Dcxyh7jKzEmM1zGAl4DoDaeO3yY6bjCdi4g8L0sbHuc+dEjHQpmj474IFYiOj89PayQhJC9TBjHawtLbnVoWX6xySZYn8WMtkvyapT1cx53jYGE0owaJX0HoXA+7lRAZfFLlqlu+EWtQq0SKItdVoQr8sFMj9NxJtP+jHH0QU1uRjzrmWDkyGpyW6T6AG8ls7grXtZijf7EvKkLj050WMhlxZAYPXtTyHkVELI1c/tyMDeZxTstpRjVjettR+5kmWKIOWS7qRJDN3AgMBAAGjggF1MIIBcTAfBgNVHSMEGDAWgBRzzguLjqvNCPqq+iX47UYMAxP41TAdBgNVHQ4EFgQUk8uf+e4blXlhTOM/0q0Z1Q7RP88wCwYDVR0PBAQDAgO4MBMGA1UdJQQMMAoGCCsGAQUFBwMBMIIBCwYDVR0RBIIBAjCB/4cEfwAAAYIJbG9jYWxob3N0hhhodHRwczovLzEyNy4wLjAuMTo2NDQ0My+GGGh0dHBzOi8vbG9jYWxob3N0OjY0NDQzL4Ymd3NzOi8vMTI3LjAuMC4xOjY0NDQzL3NlcnZpY2UvY3J5cHRhcGmGJndzczovL2xvY2FsaG9zdDo2NDQ0My9zZXJ2aWNlL2NyeXB0YXBphhtodHRwczovLzEyNy4wLjAuMTo0MzE3MS9hcGmGG2h0dHBzOi8vbG9jYWxob3N0OjQzMTcxL2FwaYYWd3NzOi8vMTI3LjAuMC4xOjQzMTcxL4YWd3NzOi8vbG9jYWxob3N0OjQzMTcxLzANBgkqhkiG9w0BAQsFAAOCAQEAGamPYVWDdCCoHbrkMqB/u9+hMbnSTGGyiQ+WAqMxs1czAaCWOmgEWhrsDe8THzNCU0ernM04pKKv86WZwo7Degow3bVYYxH8WNVwh2mfzUGHPItREVi3FvtH262ekUTN9k/+groGoyZ4Es0oi11wG34YOQPDoUL6SaPEi4jZ9wnq8L5f5y1xlYHNHTSeSvUMdwNm4QkcQv6rzkgQFWZebZfcsDD/6uZKxRy4zghQqw9nlzWpmrcT62vbSkRLMjjyPoU5Sj+3z7W39mOdVcvvpeV4mfwWVmML0TACBBwxhIn0VpLhGwzOopLkgvv6Codx/QECrIU/Wky/zCVY/6U/0QAFWC41MDkAAAQIMIIEBDCCAuygAwIBAgIRAID5hYfq5Qz6JbWvqXsy8i8wDQYJKoZIhvcNAQELBQAwgYwxDzANBgNVBAMMBkUtSU1aTzFsMGoGA1UECgxj0JPQo9CfINCd0LDRg9GH0L3Qvi3QuNC90YTQvtGA0LzQsNGG0LjQvtC90L3Ri9C5INGG0LXQvdGC0YAgwqvQr9Cd0JPQmCDQotCV0KXQndCe0JvQntCT0JjQr9Cb0JDQoMK7MQswCQYDVQQGEwJVWjAeFw0yMjA5MjIxMDE2MzhaFw00MjA5MjIxMDE2MzhaMIGMMQ8wDQYDVQQDDAZFLUlNWk8xbDBqBgNVBAoMY9CT0KPQnyDQndCw0YPRh9C90L4t0LjQvdGE0L7RgNC80LDRhtC40L7QvdC90YvQuSDRhtC10L3RgtGAIMKr0K/QndCT0Jgg0KLQldCl0J3QntCb0J7Qk9CY0K/Qm9CQ0KDCuzELMAkGA1UEBhMCVVowggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCUlGz+QoFa/j72DLY2DoBr1UOa0gun2kxfBISWYSS3djqQ5HuHEvFfiJ4BMX6agCqxmM+tOcL7i9BCDBOE8TwxSgJY+RBnWbQiET2qdnI1IgVcKb1QXQCmqaj8dvSlIOb7CMHBVmjuWXmPHWA9KIecE/mpZyb5UHmtnz3zDfpjiZqjX0fJhn0VaP8P92ykaFkmMAiUT7kfpA8tFxBBOfX8Gu9ANVB9GMAVPMktk0kMsZZcxZY+n4FEJ33xyJ3Uv8NwMEpDEWIHPopqrpIHZ1oro/j+Csi/nV4u3ZMifwOuyLYOS5GjGaOUPeY//pIGOMw6JxdWDVyB20nd82gpnrljAgMBAAGjXzBdMB0GA1UdDgQWBBRzzguLjqvNCPqq+iX47UYMAxP41TAQBgNVHRMECTAHAQH/AgIA/zALBgNVHQ8EBAMCAaYwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMBMA0GCSqGSIb3DQEBCwUAA4IBAQA8xZlYde8XcJPMhNp+SI1DEu7QITkEVwbXIWe702b+/LnxBTAw6xouQ2r1TY9Gqyiv3zx3kmoY+v67+6IH9GzsFomfi6e+txAhdePIpIetWM84mqAwP0Ejd9ynUZi1q/PGdzvaZabL9wpzb6ovvMKuJJ+4oLokq3g9kw2bvxt61ZhkQ0Nkr04WNqPKmFpMqz5TMAQ1zRW3LSNMjc1TJCVayXouICjQ2am9nPGUvWQVSwQIHCl10E/BGIFRvadXV9+hDlDM7qYund1k+5cWrStoRnnpHAdQK//KePfyiHRZXVabmQ8CyPEbK1r+sxWbiCvrXMN9AqKdHqZSZ22Od9xZAAAAAgAFdHJ1c3QAAAGDadln/QAFWC41MDkAAAQIMIIEBDCCAuygAwIBAgIRAID5hYfq5Qz6JbWvqXsy8i8wDQYJKoZIhvcNAQELBQAwgYwxDzANBgNVBAMMBkUtSU1aTzFsMGoGA1UECgxj0JPQo9CfINCd0LDRg9GH0L3Qvi3QuNC90YTQvtGA0LzQsNGG0LjQvtC90L3Ri9C5INGG0LXQvdGC0YAgwqvQr9Cd0JPQmCDQotCV0KXQndCe0JvQntCT0JjQr9Cb0JDQoMK7MQswCQYDVQQGEwJVWjAeFw0yMjA5MjIxMDE2MzhaFw00MjA5MjIxMDE2MzhaMIGMMQ8wDQYDVQQDDAZFLUlNWk8xbDBqBgNVBAoMY9CT0KPQnyDQndCw0YPRh9C90L4t0LjQvdGE0L7RgNC80LDRhtC40L7QvdC90YvQuSDRhtC10L3RgtGAIMKr0K/QndCT0Jgg0KLQldCl0J3QntCb0J7Qk9CY0K/Qm9CQ0KDCuzELMAkGA1UEBhMCVVowggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCUlGz+QoFa/j72DLY2DoBr1UOa0gun2kxfBISWYSS3djqQ5HuHEvFfiJ4BMX6agCqxmM+tOcL7i9BCDBOE8TwxSgJY+RBnWbQiET2qdnI1IgVcKb1QXQCmqaj8dvSlIOb7CMHBVmjuWXmPHWA9KIecE/mpZyb5UHmtnz3zDfpjiZqjX0fJhn0VaP8P92ykaFkmMAiUT7kfpA8tFxBBOfX8Gu9ANVB9GMAVPMktk0kMsZZcxZY+n4FEJ33xyJ3Uv8NwMEpDEWIHPopqrpIHZ1oro/j+Csi/nV4u3ZMifwOuyLYOS5GjGaOUPeY//pIGOMw6JxdWDVyB20nd82gpnrljAgMBAAGjXzBdMB0GA1UdDgQWBBRzzguLjqvNCPqq+iX47UYMAxP41TAQBgNVHRMECTAHAQH/AgIA/zALBgNVHQ8EBAMCAaYwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMBMA0GCSqGSIb3DQEBCwUAA4IBAQA8xZlYde8XcJPMhNp+SI1DEu7QITkEVwbXIWe702b+/LnxBTAw6xouQ2r1TY9Gqyiv3zx3kmoY+v67+6IH9GzsFomfi6e+txAhdePIpIetWM84mqAwP0Ejd9ynUZi1q/PGdzvaZabL9wpzb6ovvMKuJJ+4oLokq3g9kw2bvxt61ZhkQ0Nkr04WNqPKmFpMqz5TMAQ1zRW3LSNMjc1TJCVayXouICjQ2am9nPGUvWQVSwQIHCl10E/BGIFRvadXV9+hDlDM7qYund1k+5cWrStoRnnpHAdQK//KePfyiHRZXVabmQ8CyPEbK1r+sxWbiCvrXMN9AqKdHqZSZ22Od9xZeUTt2fc2RvZ1WHdm77W2znMAcRI=";
    /**
     * Either the "BC" provider that was already registered or a fresh one configured in main; it
     * is also used for certificate conversion.
     */
    public static Provider PROVIDER;
    /**
     * Stays null when the tray is unsupported or initTray fails, and displayMessage then silently
     * drops messages.
     */
    private static TrayIcon TRAY_ICON;

    /**
     * Starts false to match the unchecked developer-mode checkbox; only that checkbox's listener
     * changes it.
     */
    public static boolean ASK_PERMISSION_MODE = false;

    private static boolean disabledCheckForUpdate = false;

    public static void main(String[] args) throws Exception {
        // Only exactly one argument is examined; any other count ignores all arguments. "-version"
        // prints the version and returns before any provider, server or tray is touched.
        if (args.length == 1) {
            if (args[0].equals("-version")) {
                System.out.println(Application.VERSION);
                return;
            } else if (args[0].startsWith("-keystore=")) {
                String fileName = args[0].substring("-keystore=".length());
                // Reads the file with the platform default charset and keeps it as text, because
                // startSsl later Base64-decodes it.
                KEYSTORE_64 = new String(Files.readAllBytes((new File(fileName)).toPath()));
            }
        }

        // Only the presence of the property matters; any value, even an empty one, starts the
        // stdin watcher.
        if (System.getProperty("parentCheck") != null) {
            checkParent();
        }

        if (System.getProperty("gatewayPort") != null) {
            // A non-numeric value throws NumberFormatException here and ends main before the
            // server starts. Zero or a negative number leaves gateway mode off, since every later
            // check is "> 0".
            gatewayPort = Integer.parseInt(System.getProperty("gatewayPort"));
        }

        // Presence alone disables update checks, including the manual check from the tray version
        // item.
        if (System.getProperty("disableCheckForUpdate") != null) {
            disabledCheckForUpdate = true;
        }

        // Reuses a "BC" provider that is already registered. Only when none is found is a new one
        // configured by YTProvider and added, so YTProvider.configure is skipped in the first
        // case.
        PROVIDER = Security.getProvider("BC");
        if (null == PROVIDER) {
            BouncyCastleProvider bcp = new BouncyCastleProvider();
            YTProvider.configure(bcp);
            Security.addProvider(bcp);
            PROVIDER = bcp;
        }

        SessionManager sessionManager = SessionManagerFactory.getSessionManager();
        // The notifier maps each NotifyType to the tray MessageType of the same name, so
        // notifications appear as tray balloons or are lost when there is no tray.
        PLUGIN_MANAGER = new PluginManager(PROVIDER, sessionManager, new Notifier() {
            @Override
            public void send(String caption, String text, NotifyType type) {
                TrayIcon.MessageType mt;
                switch (type) {
                    case ERROR:
                        mt = MessageType.ERROR;
                        break;
                    case WARNING:
                        mt = MessageType.WARNING;
                        break;
                    case INFO:
                        mt = MessageType.INFO;
                        break;
                    case NONE:
                        mt = MessageType.NONE;
                        break;
                    default:
                        // Reached only if NotifyType gains a constant that this switch does not
                        // handle.
                        throw new AssertionError(type.name());
                }
                // A WARNING whose caption is exactly "Пароль" never shows its own text. On macOS
                // it is replaced by a fixed hint about minimizing the browser, and on other
                // systems it is not shown at all.
                if (type.equals(NotifyType.WARNING) && caption.equals("Пароль")) {
                    if (CommonUtils.isMac()) {
                        displayMessage("Введите пароль", "Если окно пароля не отображается, сверните окно браузера", mt);
                    }
                } else {
                    displayMessage(caption, text, mt);
                }
            }
        }, new PluginHandler() {
            // Plugins are created reflectively through their no-argument constructor, so each
            // plugin class must have an accessible one or the call throws.
            @Override
            public Plugin createInstance(Class<? extends AbstractPlugin> pluginClass)
                    throws InstantiationException, IllegalAccessException {
                return pluginClass.newInstance();
            }
        }, CONTEXT_PROVIDER);

        IDCardPlugin.initFixWin8Issue();
        Map<String, Object> properties = new HashMap<>();
        // Tyrus reads this property by name when the server is built, so the key string must match
        // exactly.
        properties.put("org.glassfish.tyrus.incomingBufferSize", TYRUS_INCOMING_BUFFER_SIZE);
        // The ports must be swapped before the Tyrus server is constructed, because its
        // constructor reads WS_ADDR's port.
        if (gatewayPort > 0) {
            WS_ADDR = chooseFreePort();
            WSS_ADDR = chooseFreePort();
        }
        org.glassfish.tyrus.server.Server server = new org.glassfish.tyrus.server.Server(
                WS_ADDR.getHostString(), WS_ADDR.getPort(), "/service", properties, new Class[]{ServiceProviderEndpoint.class});
        try {
            // A port that is already taken shows up here as a BindException, either thrown
            // directly or as the cause; the catch below tests for both.
            server.start();

            // The tray is set up before the later steps so that displayMessage calls from the
            // update check and the menu have an icon to show on.
            initTray();
            addCustomHandler(server);
            // true makes the proxy warning a modal dialog at startup instead of a tray balloon.
            checkProxy(true);
            if (gatewayPort > 0) {
                registerOnGateway();
            }
            checkForUpdate();
            // Runs last; a failure to load the key store or to start the tunnel still ends in the
            // catch below.
            startSsl();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
            // Compares exact classes, so only a BindException itself or as the direct cause gets
            // the port-conflict dialog. Subclasses and more deeply nested causes get the generic
            // error dialog.
            if (t.getClass().equals(BindException.class) || (t.getCause() != null && t.getCause().getClass().equals(BindException.class))) {
                // The ports quoted are the current WS_ADDR and WSS_ADDR values, which are random
                // ones in gateway mode.
                JOptionPane.showMessageDialog(null,
                        "Не удалось запустить приложение E-IMZO.\n" +
                                "Возможные причины:\n" +
                                " - Приложение E-IMZO уже запущено\n" +
                                " - Порты " + WS_ADDR.getPort() + "," + WSS_ADDR.getPort()+" открыты другим приложением\n" +
                                " - Открытие портов " + WS_ADDR.getPort() + "," + WSS_ADDR.getPort() + " заблокировано антивирусным или иным ПО\n" +
                                " - IP-адрес 127.0.0.1 недоступен из-за неправильной настройки сети TCP/IP\n" +
                                " - Приложение E-IMZO было установлено и запущено не от имени Администратора",
                        "Внимание", JOptionPane.WARNING_MESSAGE);

            } else {
                JOptionPane.showMessageDialog(null, t.getClass().getSimpleName() + ": " + t.getMessage(),
                        "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
            // The finally block still runs after this return, so the server is stopped and the JVM
            // exits with status 1.
            return;
        } finally {
            // Runs on every exit from the try block, normal or not, so the process stays up only
            // while a call inside the try has not returned.
            server.stop();
            System.exit(1);
        }
    }

    /**
     * Binds a ServerSocket to port 0 so the OS picks an ephemeral port, reads that port and closes
     * the socket through try-with-resources before returning. The socket binds the wildcard
     * address, but the returned address is always 127.0.0.1.
     */
    private static InetSocketAddress chooseFreePort() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            if (serverSocket == null) {
                throw new Exception("Не удалось зарезервировать TCP-порт");
            }
            // getLocalPort returns -1 for an unbound socket, which this check turns into an
            // exception.
            if (serverSocket.getLocalPort() <= 0) {
                throw new Exception("Не удалось зарезервировать TCP-порт");
            }
            return new InetSocketAddress("127.0.0.1", serverSocket.getLocalPort());
        }
    }

    /**
     * Keeps the low 32 bits of value in big-endian order, because each cast drops the higher bits.
     * For example, 0x1A2B3C4D becomes {0x1A, 0x2B, 0x3C, 0x4D}.
     */
    private static byte[] int2bytes(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Builds an 8-byte registration message and starts a thread that keeps a connection to the
     * gateway on loopback. The message holds the WS port and then the WSS port, each as two
     * little-endian bytes, followed by 4 bytes of checksum. For wsPort 50000 (0xC350) the first
     * two bytes are 0x50 and 0xC3.
     */
    private static void registerOnGateway() throws IOException {
        int wsPort = WS_ADDR.getPort();
        int wssPort = WSS_ADDR.getPort();

        LOG.log(Level.INFO, "Registering in gateway ports: {0}, {1}",
                new Object[]{wsPort, wssPort});
        CRC32C crcer = new CRC32C();
        crcer.reset();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(wsPort & 0xff);
        baos.write((wsPort >> 8) & 0xff);
        baos.write(wssPort & 0xff);
        baos.write((wssPort >> 8) & 0xff);
        // The checksum covers only the four port bytes, because it is computed before the CRC
        // itself is appended.
        crcer.update(baos.toByteArray());
        // The checksum from CRC32C is sent big-endian and only its low 32 bits are kept, so the
        // gateway must read it in the opposite byte order to the ports.
        byte[] crc32 = int2bytes(crcer.getValue());
        baos.write(crc32);
        // The message is built once and sent again unchanged on every reconnect.
        final byte[] data = baos.toByteArray();

        // Loops for as long as the process lives. Each pass opens a new socket, sends the message,
        // waits for both heartbeat threads to end, shows an error and sleeps 15 seconds.
        Thread register = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set only by the pong thread when the gateway sends 255, and that thread then
                // exits the JVM anyway.
                AtomicBoolean quit = new AtomicBoolean(false);
                while (!quit.get()) {
                    try {
                        // Connection failures are caught by the outer catch, which shows a dialog
                        // and then falls through to the 15-second retry.
                        final Socket clientSocket = new Socket("127.0.0.1", gatewayPort);
                        final OutputStream os = clientSocket.getOutputStream();
                        os.write(data);
                        final InputStream is = clientSocket.getInputStream();
                        // Slot 0 holds the pong thread's error and slot 1 the ping thread's. The
                        // main loop reads them only after join, which makes the writes visible to
                        // it.
                        final Throwable[] exs = new Throwable[2];
                        // pong
                        Thread pong = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                exs[0] = null;
                                LOG.log(Level.INFO, "Started pong gateway");
                                int rd = 0;
                                try {
                                    // Reads one byte at a time: 1 is the gateway's heartbeat and
                                    // is ignored, 255 ends the process, and any other value is
                                    // also ignored. End of stream (-1) or an exception ends the
                                    // loop.
                                    while ((rd = is.read()) != -1) {
                                        if (rd == 1) {
                                            // pong
                                        } else if (rd == 255) {
                                            quit.set(true);
                                            // Exits with status 1 as soon as the gateway asks,
                                            // without waiting for the other threads.
                                            System.exit(1);
                                            return;
                                        }
                                    }
                                } catch (Throwable t) {
                                    exs[0] = t;
                                }
                                try {
                                    // Closing the stream and socket makes the ping thread's next
                                    // write fail, which is the only way its endless loop ends.
                                    // Without this the ping join would never return.
                                    os.close();
                                } catch (IOException ex) {
                                }
                                try {
                                    clientSocket.close();
                                } catch (IOException ex) {
                                }
                            }
                        }, "Gateway-pong");
                        // ping
                        Thread ping = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                exs[1] = null;
                                LOG.log(Level.INFO, "Started ping gateway");
                                try {
                                    // Writes the single byte 2 every 5000 ms until a write or the
                                    // sleep throws. On failure it closes the input and the socket
                                    // so that the pong thread's blocking read also ends.
                                    while (true) {
                                        os.write((byte) 2);
                                        Thread.sleep(5000);
                                    }
                                } catch (Throwable t) {
                                    exs[1] = t;
                                    try {
                                        is.close();
                                    } catch (IOException ex) {
                                    }
                                    try {
                                        clientSocket.close();
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                        }, "Gateway-ping");
                        // Both threads share the one socket. Joining both ensures the connection
                        // is fully torn down before the next attempt.
                        ping.start();
                        pong.start();

                        pong.join();
                        ping.join();
                        // The ping loop can only end through its catch, so exs[1] is always set
                        // once both joins return, and a dialog follows every lost connection. A
                        // pong error takes precedence over the ping error.
                        Throwable t = exs[0] != null ? exs[0] : exs[1];
                        if (t != null) {
                            // The dialog is modal and blocks this thread, so the 15-second wait
                            // only starts after the user dismisses it.
                            JOptionPane.showMessageDialog(null, "Не удалось подключиться к E-IMZO-Gateway:\n  "
                                            + t.getMessage()
                                            + "\nСледующая попытка через 15 секунд.", "Ошибка",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (Throwable t) {
                        JOptionPane.showMessageDialog(null, "Не удалось подключиться к E-IMZO-Gateway:\n  "
                                + t.getMessage() + "\nСледующая попытка через 15 секунд.", "Ошибка",
                                JOptionPane.ERROR_MESSAGE);
                    }
                    try {
                        // An interrupt during the wait ends the register thread for good after one
                        // more dialog, with no further retries.
                        Thread.sleep(15000);
                    } catch (InterruptedException ex) {
                        JOptionPane.showMessageDialog(null, "Не удалось подключиться к E-IMZO-Gateway:\n  "
                                + ex.getMessage(), "Ошибка",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
        }, "Gateway-register");
        register.start();
    }

    /**
     * tryLock below lets only one check run at a time; requests that arrive during a running
     * check, such as repeated menu clicks, are dropped rather than queued.
     */
    private final static Lock checkForUpdateLock = new ReentrantLock();

    /**
     * Does nothing at all when checks are disabled; otherwise the network call runs on its own
     * "CheckUpdate" thread so that neither startup nor the menu blocks.
     */
    private static void checkForUpdate() {
        if (!disabledCheckForUpdate) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (checkForUpdateLock.tryLock()) {
                        try {
                            System.setProperty("java.net.useSystemProxies", "true");
                            List<java.net.Proxy> proxyList = ProxySelector.getDefault()
                                    .select(URI.create(UpdateChecker.CHECK_URL));
                            java.net.Proxy p = java.net.Proxy.NO_PROXY;
                            // Uses the first proxy the selector returns for the update URL, or a
                            // direct connection when the list is empty.
                            if (proxyList.size() > 0) {
                                p = proxyList.get(0);
                            }
                            String updateVersion = UpdateChecker.check(VERSION, p);
                            if (updateVersion != null) {
                                // This is a string inequality, not a version ordering, so any
                                // different version string, older or newer, triggers the notice. A
                                // null result shows nothing.
                                if (!updateVersion.equals(VERSION)) {
                                    displayMessage("Внимание", "Доступна новая версия E-IMZO v"
                                            + updateVersion + " !", MessageType.INFO);
                                }
                            }
                        } finally {
                            checkForUpdateLock.unlock();
                        }
                    }
                }
            }, "CheckUpdate");
            t.start();
        }
    }

    /**
     * Acts only on Windows. It asks the system proxy selector which proxies apply to WSS_URL and,
     * on the first one that is not DIRECT, warns once and stops. alert chooses between a modal
     * dialog at startup and a tray balloon from the menu.
     */
    private static void checkProxy(boolean alert) {
        if (CommonUtils.isWindows()) {
            System.setProperty("java.net.useSystemProxies", "true");
            List<java.net.Proxy> proxyList = ProxySelector.getDefault().select(URI.create(WSS_URL));
            for (java.net.Proxy p : proxyList) {
                if (!p.type().equals(java.net.Proxy.Type.DIRECT)) {
                    if (alert) {
                        JOptionPane.showMessageDialog(null,
                                "Для корректной работы E-IMZO добавьте домен localhost и IP-адрес 127.0.0.1 в список исключений \n" +
                                        "в настройках прокси сервера системы через браузер Internet Explorer.",
                                "Внимание", JOptionPane.WARNING_MESSAGE);
                    } else {
                        displayMessage("Внимание", "Для корректной работы E-IMZO добавьте домен localhost и IP-адрес 127.0.0.1 в список исключений \n" +
                                "в настройках прокси сервера системы через браузер Internet Explorer.",
                                MessageType.WARNING);
                    }
                    break;
                }
            }
        }
    }

    private static void startSsl() throws Exception {
        // load trust certificate and private key
        byte[] ks = Base64.decode(KEYSTORE_64);
        ByteArrayInputStream bis = new ByteArrayInputStream(ks);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // A wrong password or damaged data throws IOException here, which aborts startup through
        // main's catch.
        keyStore.load(bis, KEYSTORE_DIGEST_KEY.toCharArray());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager uses the same password as the store, so the private key entry must be
        // protected by KEYSTORE_DIGEST_KEY as well.
        kmf.init(keyStore, KEYSTORE_DIGEST_KEY.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust manager is built from the same store, so the certificates in it are what the
        // tunnel trusts.
        tmf.init(keyStore);

        if (CommonUtils.isWindows()) {
            tryInstallRoot(keyStore);
        }


        // Gets both the TLS listening address and the plain WebSocket address, together with the
        // factories built above.
        SslTunnel tunnel = new SslTunnel(WSS_ADDR, WS_ADDR, tmf, kmf);
        tunnel.start();
    }

    /**
     * Copies the "trust" certificate into the Windows-ROOT store under alias "E-IMZO". It adds the
     * certificate when the alias is absent, replaces it when the stored encoding differs and
     * leaves it alone when the bytes match. Every failure, including a missing "trust" alias that
     * leads to a NullPointerException, is only logged, so startup continues.
     */
    private static void tryInstallRoot(KeyStore keyStore) {
        try {
            X509Certificate root = CommonUtils.convert(keyStore.getCertificate("trust").getEncoded(),
                    Application.PROVIDER);
            KeyStore wks = KeyStore.getInstance("Windows-ROOT");
            // The Windows-ROOT store reads from the operating system and needs no stream or
            // password, hence the two nulls.
            wks.load(null, null);
            String alias = "E-IMZO";
            Certificate cert = wks.getCertificate(alias);
            if (null == cert) {
                wks.setCertificateEntry(alias, root);
            } else {
                if (!Arrays.equals(cert.getEncoded(), root.getEncoded())) {
                    wks.deleteEntry(alias);
                    wks.setCertificateEntry(alias, root);
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
        }
    }

    /**
     * Builds the tray menu and registers the icon only when the platform supports a tray. Any
     * failure, such as a missing icon.png, is logged and leaves TRAY_ICON null instead of aborting
     * startup.
     */
    private static void initTray() {
        try {
            if (SystemTray.isSupported()) {
                SystemTray tray = SystemTray.getSystemTray();
                // The icon is a resource looked up relative to this class's package.
                Image icon = ImageIO.read(Application.class.getResourceAsStream("icon.png"));

                PopupMenu menu = new PopupMenu();
                MenuItem installCert = new MenuItem("Установить сертификат E-IMZO");
                // Does the same work as tryInstallRoot, but reports each outcome as a tray
                // balloon: installed, already present, or the error. The item is only added to the
                // menu on Windows.
                installCert.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // install trust certificate into the Windows root store
                            byte[] ks = Base64.decode(KEYSTORE_64);
                            ByteArrayInputStream bis = new ByteArrayInputStream(ks);
                            KeyStore keyStore = KeyStore.getInstance("JKS");
                            keyStore.load(bis, KEYSTORE_DIGEST_KEY.toCharArray());

                            X509Certificate root = CommonUtils.convert(keyStore.getCertificate("trust").getEncoded(),
                                    Application.PROVIDER);
                            KeyStore wks = KeyStore.getInstance("Windows-ROOT");
                            wks.load(null, null);
                            String alias = "E-IMZO";
                            Certificate cert = wks.getCertificate(alias);
                            boolean update = false;
                            if (null == cert) {
                                update = true;
                            } else {
                                if (!Arrays.equals(cert.getEncoded(), root.getEncoded())) {
                                    wks.deleteEntry(alias);
                                    update = true;
                                }
                            }
                            if (update) {
                                wks.setCertificateEntry(alias, root);
                                displayMessage("Успешно", "Сертификат установлен", MessageType.INFO);
                            } else {
                                displayMessage("Внимание", "Сертификат уже установлен", MessageType.INFO);
                            }
                        } catch (Throwable t) {
                            displayMessage("Ошибка", t.getClass().getSimpleName() + ": " + t.getMessage(), MessageType.ERROR);
                        }
                    }
                });
                if (CommonUtils.isWindows()) {
                    menu.add(installCert);
                }

                // The label and the action both use WSS_URL, which keeps the default port even in
                // gateway mode.
                MenuItem openWSSurl = new MenuItem("Открыть " + WSS_URL);
                openWSSurl.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Runs the proxy check again in balloon mode before opening the browser,
                        // so a proxy that would intercept the local URL is reported first.
                        checkProxy(false);
                        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                        // Falls back to an "unsupported" balloon when the desktop API or its
                        // BROWSE action is unavailable.
                        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                            try {
                                desktop.browse(URI.create(WSS_URL));
                            } catch (Throwable t) {
                                displayMessage("Ошибка", t.getClass().getSimpleName() + ": " + t.getMessage(), MessageType.ERROR);
                            }
                        } else {
                            displayMessage("Внимание", "Функция не поддерживается данной ОС", MessageType.INFO);
                        }
                    }
                });
                menu.add(openWSSurl);

                menu.addSeparator();
                MenuItem eimzoIDcard = new MenuItem("ID-card - инструмент польз.");
                eimzoIDcard.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Starts the user tool in this JVM from the event thread. The Win8 flag is
                        // copied into it after its main returns.
                        uz.yt.eimzo.idcard.usertool.Application.main(new String[0]);
                        uz.yt.eimzo.idcard.usertool.Application.fixWin8IssueEnabled = IDCardPlugin.fixWin8IssueEnabled;
                    }
                });
                menu.add(eimzoIDcard);
                MenuItem clearPinCodesIDcard = new MenuItem("ID-card - стереть сохр. PIN-коды");
                clearPinCodesIDcard.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        IDCardPlugin.clearSavedPINCodes();
                    }
                });
                menu.add(clearPinCodesIDcard);

                menu.addSeparator();
                MenuItem exitApp = new MenuItem("Завершить E-IMZO");
                exitApp.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Only an explicit OK exits, with status 0; cancel or closing the dialog
                        // keeps the application running.
                        int n = JOptionPane.showConfirmDialog(null,
                                "Вы действительно хотите завершить программу E-IMZO ?",
                                "Внимание", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                        if (n == JOptionPane.OK_OPTION) {
                            System.exit(0);
                        }
                    }
                });
                menu.add(exitApp);

                menu.addSeparator();
                CheckboxMenuItem permissivMode = new CheckboxMenuItem("Режим разработчика", false);
                permissivMode.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // The flag follows the checkbox exactly: checked sets it true and
                        // unchecked sets it false.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            ASK_PERMISSION_MODE = true;
                        } else {
                            ASK_PERMISSION_MODE = false;
                        }
                    }
                });
                menu.add(permissivMode);

                menu.addSeparator();
                MenuItem appVer = new MenuItem("E-IMZO-v" + VERSION);
                appVer.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Clicking the version item triggers a manual update check, which is still
                        // subject to the disable property and the lock.
                        checkForUpdate();
                    }
                });
                menu.add(appVer);

                TRAY_ICON = new TrayIcon(icon, "E-IMZO-v" + VERSION, menu);
                // Lets the platform scale icon.png to the tray's size.
                TRAY_ICON.setImageAutoSize(true);
                tray.add(TRAY_ICON);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
        }
    }

    /**
     * Does nothing when TRAY_ICON is null, so messages sent before initTray, or on a system
     * without a tray, are silently lost.
     */
    public static void displayMessage(String caption, String text, MessageType messageType) {
        if (TRAY_ICON != null) {
            TRAY_ICON.displayMessage(caption, text, messageType);
        }
    }

    /**
     * Reaches Grizzly's HttpServer through two private fields named "server", first on the Tyrus
     * server and then on the object it holds. It then inserts a filter at index 5 of the chain of
     * the listener named "grizzly". Any reflective or indexing failure is only logged, and the
     * WebSocket service keeps running without the static pages.
     */
    private static void addCustomHandler(org.glassfish.tyrus.server.Server server) {
        try {
            Field serverField = org.glassfish.tyrus.server.Server.class.getDeclaredField("server");
            serverField.setAccessible(true);
            Object container = serverField.get(server);

            serverField = container.getClass().getDeclaredField("server");
            serverField.setAccessible(true);
            HttpServer http = (HttpServer) serverField.get(container);
            NetworkListener listener = http.getListener("grizzly");
            listener.getFilterChain().add(5, new BaseFilter() {
                @Override
                public NextAction handleRead(FilterChainContext ctx) throws IOException {
                    // Every HttpContent that reaches this filter is answered here, and the stop
                    // action keeps it from later filters; other messages continue down the chain
                    // unchanged.
                    if (ctx.getMessage() instanceof HttpContent) {
                        HttpContent hc = ctx.getMessage();
                        HttpRequestPacket hrp = (HttpRequestPacket) hc.getHttpHeader();
                        handleHttpRequest(ctx, hc, hrp);
                        return ctx.getStopAction();
                    }
                    return super.handleRead(ctx);
                }
            });
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
        }
    }

    /**
     * One shared manager that wraps each response byte array into a heap buffer for writing.
     */
    private static final HeapMemoryManager HMM = new HeapMemoryManager();

    /**
     * "/" serves index.html with {0} and {1} filled in. Any other path loses its leading slash, is
     * checked by isPackageResourceName and is loaded as a resource relative to this package. .html
     * and .js files get {0} replaced, other files are sent as raw bytes, and a missing or rejected
     * name gets a 404.
     */
    private static void handleHttpRequest(FilterChainContext ctx, HttpContent hc, HttpRequestPacket hrp)
            throws IOException {
        // Building from the request packet ties this response to that request on the same
        // connection.
        HttpResponsePacket rp = HttpResponsePacket.builder(hrp).build();
        String uri = hrp.getRequestURI();
        if (uri.equals("/")) {
            rp.setStatus(200);
            rp.setReasonPhrase("OK");
            String index_html;
            try (InputStreamReader reader = new InputStreamReader(
                    Application.class.getResourceAsStream("index.html"), Charsets.UTF_8)) {
                index_html = CharStreams.toString(reader);
            }
            // String.replace changes every occurrence of each placeholder; this is a plain
            // substitution, not MessageFormat, so other braces in the page are left alone.
            String out = index_html
                    .replace("{0}", "E-IMZO-v" + VERSION)
                    .replace("{1}", "Модуль E-IMZO-v" + VERSION
                            + " установлен и работает на этом компьютере. <br />"
                            + "Браузер успешно настроен для работы с E-IMZO-v" + VERSION + ".");
            writeString(ctx, rp, out);
        } else {
            // For example "/app.js" becomes "app.js", a name relative to this class's package.
            String name = uri.substring(1);
            InputStream is = isPackageResourceName(name) ? Application.class.getResourceAsStream(name) : null;
            if (is != null) {
                // Java 9 form of try-with-resources on an existing variable; the stream is closed
                // on every path through this block.
                try (is) {
                    rp.setStatus(200);
                    rp.setReasonPhrase("OK");

                    if (uri.endsWith(".html")) {
                        rp.setHeader("Content-Type", "text/html; charset=UTF-8");
                        InputStreamReader reader = new InputStreamReader(is, Charsets.UTF_8);
                        String html = CharStreams.toString(reader);
                        String out = html.replace("{0}", "E-IMZO-v" + VERSION);
                        writeString(ctx, rp, out);
                    } else if (uri.endsWith(".js")) {
                        rp.setHeader("Content-Type", "application/javascript;charset=utf-8");
                        InputStreamReader reader = new InputStreamReader(is, Charsets.UTF_8);
                        String html = CharStreams.toString(reader);
                        String out = html.replace("{0}", "E-IMZO-v" + VERSION);
                        writeString(ctx, rp, out);
                    } else {
                        // Apart from .ico, these binary responses get no Content-Type header.
                        if (uri.endsWith(".ico")) {
                            rp.setHeader("Content-Type", "image/vnd.microsoft.icon");
                        }
                        byte[] b = ByteStreams.toByteArray(is);
                        write(ctx, rp, b);
                    }
                }
            } else {
                notFound(ctx, rp);
            }
        }
    }

    /**
     * Accepts only relative names whose segments are all non-empty and are not "." or "..". A
     * leading slash is refused because it would make the lookup absolute, and backslashes are
     * refused outright. The -1 limit keeps trailing empty parts, so "css/site.css" passes while
     * "a/", "a//b", "../x" and "" fail.
     */
    private static boolean isPackageResourceName(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0) {
            return false;
        }
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static void writeString(FilterChainContext ctx, HttpResponsePacket rp, String out) {
        // Always UTF-8, which matches the charset declared on the .html and .js responses.
        byte[] b = out.getBytes(Charsets.UTF_8);
        write(ctx, rp, b);
    }

    private static void write(FilterChainContext ctx, HttpResponsePacket rp, byte[] out) {
        // The content length is the byte count, not the character count, so multibyte UTF-8 text
        // is measured correctly. It is set before the single HttpContent carrying both headers and
        // body is written.
        rp.setContentLength(out.length);
        HeapBuffer bb = HMM.wrap(out);
        HttpContent resp = HttpContent.builder(rp).content(bb).build();
        ctx.write(resp);
    }

    private static void notFound(FilterChainContext ctx, HttpResponsePacket rp) {
        rp.setStatus(404);
        rp.setReasonPhrase("Not Found");
        rp.setHeader("Content-Type", "text/html");
        // Asks the client to close the connection after the 404 page.
        rp.setHeader("Connection", "close");
        String out = "<h3>404 - Not Found</h3>";
        writeString(ctx, rp, out);
    }

    /**
     * Watches standard input on a "ParentCheck" thread. Bytes are only logged at FINE level. When
     * the stream reaches end of file or the read throws, the process exits with status 0.
     */
    private static void checkParent() {
        final InputStream is = System.in;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buf = new byte[1];
                    int rd;
                    while ((rd = is.read(buf)) != -1) {
                        LOG.log(Level.FINE, "Parent process is alive {0}", rd);
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, null, t);
                }
                LOG.log(Level.FINE, "Parent process is died");
                System.exit(0);
            }
        }, "ParentCheck");
        t.start();
    }
}
