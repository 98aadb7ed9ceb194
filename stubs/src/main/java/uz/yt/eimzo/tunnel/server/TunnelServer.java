/*
 * Stand-in tunnel server, for tries and tests: the maker's server can't be had here. It speaks
 * the stand-in protocol (STPV1Protocol) with its EC key and certificate from a PKCS#12 file, and
 * relays each tunnel's decrypted stream to the destination named by the first byte of the
 * client's parameter data, and back.
 *
 * Usage: TunnelServer <port> <keystore.p12> <password> <dst_id>=<host>:<port> ...
 */
package uz.yt.eimzo.tunnel.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Protocol;

public class TunnelServer {

    private static final Logger LOG = Logger.getLogger(TunnelServer.class.getName());
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final PrivateKey key;
    private final X509Certificate certificate;
    private final Map<Integer, InetSocketAddress> destinations;
    private final ServerSocket serverSocket;

    public TunnelServer(int port, PrivateKey key, X509Certificate certificate, Map<Integer, InetSocketAddress> destinations)
            throws IOException {
        this.key = key;
        this.certificate = certificate;
        this.destinations = destinations;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts tunnels until the socket is closed. */
    public void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread t = new Thread(() -> handle(client), "tunnel-server");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOG.log(Level.WARNING, "accept", e);
                }
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void handle(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            STPV1Protocol.writeBytes(out, certificate.getEncoded());
            out.flush();
            STPV1Params params = new STPV1Params(KeyExchange.valueOf(in.readUTF()), CipherEngine.valueOf(in.readUTF()),
                    Mode.valueOf(in.readUTF()), STPV1Protocol.readBytes(in));
            X509Certificate peer = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(STPV1Protocol.readBytes(in)));
            byte[] clientIv = STPV1Protocol.readBytes(in);
            byte[] serverIv = STPV1Protocol.readBytes(in);
            byte[] sharedKey = CipherUtil.makeSharedSecretKey(key, peer, params.getKeyExchange());
            InetSocketAddress destination = params.getData().length == 0 ? null : destinations.get(params.getData()[0] & 0xff);
            if (destination == null) {
                FinishMessageHandler.write(out, (byte) 1, "Unknown destination");
                STPV1Protocol.close(client);
                return;
            }
            Socket target = new Socket(destination.getHostString(), destination.getPort());
            FinishMessageHandler.write(out, (byte) 0, "OK");
            FinishMessageHandler.Message answer = FinishMessageHandler.read(in);
            LOG.log(Level.INFO, "Tunnel for {0} to {1}: {2}", new Object[]{peer.getSubjectX500Principal(), destination, answer.getMessage()});
            STPV1Protocol.relay(target, client,
                    STPV1Protocol.cipher(true, params, sharedKey, serverIv),
                    STPV1Protocol.cipher(false, params, sharedKey, clientIv));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "tunnel", e);
            STPV1Protocol.close(client);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: TunnelServer <port> <keystore.p12> <password> <dst_id>=<host>:<port> ...");
            System.exit(2);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(args[1])) {
            keyStore.load(is, args[2].toCharArray());
        }
        String alias = keyStore.aliases().nextElement();
        Map<Integer, InetSocketAddress> destinations = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] idAddress = args[i].split("=", 2);
            int colon = idAddress[1].lastIndexOf(':');
            destinations.put(Integer.parseInt(idAddress[0]), new InetSocketAddress(idAddress[1].substring(0, colon),
                    Integer.parseInt(idAddress[1].substring(colon + 1))));
        }
        TunnelServer server = new TunnelServer(Integer.parseInt(args[0]),
                (PrivateKey) keyStore.getKey(alias, args[2].toCharArray()),
                (X509Certificate) keyStore.getCertificate(alias), destinations);
        LOG.log(Level.INFO, "Tunnel server on 127.0.0.1:{0}", server.getPort());
        server.serve();
    }
}
