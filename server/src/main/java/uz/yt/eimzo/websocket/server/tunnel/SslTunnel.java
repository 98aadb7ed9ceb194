package uz.yt.eimzo.websocket.server.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Accepts TLS connections on the secure address and relays each one, byte for byte, to the plain
 * address. start runs the accept loop in the calling thread.
 */
public class SslTunnel {

    private static final Logger LOG = Logger.getLogger(SslTunnel.class.getName());

    private final InetSocketAddress secureAddress;
    private final InetSocketAddress plainAddress;
    private final TrustManagerFactory trustManagerFactory;
    private final KeyManagerFactory keyManagerFactory;

    public SslTunnel(InetSocketAddress secureAddress, InetSocketAddress plainAddress,
            TrustManagerFactory trustManagerFactory, KeyManagerFactory keyManagerFactory) {
        this.secureAddress = secureAddress;
        this.plainAddress = plainAddress;
        this.trustManagerFactory = trustManagerFactory;
        this.keyManagerFactory = keyManagerFactory;
    }

    /** Listens until the server socket fails; returns only then. */
    public void start() throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // A null random source lets the TLS context use its default one.
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        try (ServerSocket server = context.getServerSocketFactory()
                .createServerSocket(secureAddress.getPort(), 50, secureAddress.getAddress())) {
            LOG.log(Level.INFO, "TLS tunnel {0} -> {1}", new Object[]{secureAddress, plainAddress});
            while (true) {
                Socket secure = server.accept();
                // One thread per connection. Daemon threads let the JVM exit while tunnels are
                // still open.
                Thread t = new Thread(() -> relay(secure), "SslTunnel-" + secure.getPort());
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /**
     * Copies the client's bytes to the plain address in a second thread and the answers back in
     * this one; when the plain side ends, both sockets are closed.
     */
    private void relay(Socket secure) {
        // Both sockets close when the answer copy ends. That also breaks the up thread's pending
        // read, which is then logged at FINE.
        try (Socket s = secure; Socket plain = new Socket(plainAddress.getAddress(), plainAddress.getPort())) {
            Thread up = new Thread(() -> {
                try {
                    s.getInputStream().transferTo(plain.getOutputStream());
                    // Half-closes the plain side so its server sees the end of the request while
                    // answers can still flow back.
                    plain.shutdownOutput();
                } catch (IOException e) {
                    LOG.log(Level.FINE, "SslTunnel", e);
                }
            }, "SslTunnel-up");
            up.setDaemon(true);
            up.start();
            // Blocks this thread until the plain side stops sending.
            plain.getInputStream().transferTo(s.getOutputStream());
        } catch (IOException e) {
            LOG.log(Level.FINE, "SslTunnel", e);
        }
    }
}
