/*
 * Stand-in time-stamp service, for tries and tests: the maker's service can't be had here. It
 * answers RFC 3161 requests posted over HTTP to any path on 127.0.0.1, for the digests Bouncy
 * Castle knows, among them the one the stand-in provider names (OZDST-1106-2009-2-A). The token
 * is signed with the key and certificate chain from a PKCS#12 file (the certificate must carry a
 * critical extended key usage timeStamping) and, as openssl's by default, names no TSA.
 *
 * Usage: TimeStampServer <port> <keystore.p12> <password>
 */
package uz.yt.cams.tsa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uz.yt.pkix.DefaultAlgParams;

public class TimeStampServer {

    private static final Logger LOG = Logger.getLogger(TimeStampServer.class.getName());
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4");

    private final PrivateKey key;
    private final X509Certificate[] chain;
    private final AtomicLong serialNumber = new AtomicLong(System.currentTimeMillis());
    private final HttpServer server;

    /** Starts answering at once; port 0 takes a free one. */
    public TimeStampServer(int port, PrivateKey key, X509Certificate[] chain) throws IOException {
        this.key = key;
        this.chain = chain;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = reply(new TimeStampRequest(in));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "time-stamp request", e);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    /** A granted reply, or a rejection for a digest the service doesn't know. */
    private byte[] reply(TimeStampRequest request) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(key.getAlgorithm())).setProvider(BC).build(key),
                chain[0]), digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), POLICY);
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(serialNumber.incrementAndGet()), new Date()).getEncoded();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: TimeStampServer <port> <keystore.p12> <password>");
            System.exit(2);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(args[1])) {
            keyStore.load(is, args[2].toCharArray());
        }
        String alias = keyStore.aliases().nextElement();
        Certificate[] chain = keyStore.getCertificateChain(alias);
        TimeStampServer server = new TimeStampServer(Integer.parseInt(args[0]),
                (PrivateKey) keyStore.getKey(alias, args[2].toCharArray()),
                Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        LOG.log(Level.INFO, "Time-stamp service on http://127.0.0.1:{0}/", String.valueOf(server.getPort()));
    }
}
