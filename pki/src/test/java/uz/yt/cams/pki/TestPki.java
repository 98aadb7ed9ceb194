/*
 * Builds a throwaway EC P-256 hierarchy for tests: each instance makes a self-signed root and a CA
 * beneath it, and issue signs further certificates with the CA's key, taking serials from one
 * counter shared across instances. startServices must run before any OCSP or time-stamp call: it
 * issues responder and TSA certificates, opens an OCSP responder on a free loopback port that
 * reads the revoked map on each request, and starts a TimeStampServer whose url it stores in tsa.
 * stop shuts both down.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uz.yt.cams.tsa.TimeStampServer;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Test helper: an EC root and intermediate CA, issued certificates, a small OCSP responder on 127.0.0.1, made
 * with Bouncy Castle, and the stand-in time-stamp service.
 */
public class TestPki {

    /**
     * One provider instance shared by every key, certificate and signer built here and by PkiTest;
     * the static block below configures and registers it once per class load.
     */
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Seeded with the current time and raised atomically, so each issue call without an explicit
     * serial gets a fresh number; with seed 1000 the first certificate gets 1001.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        YTProvider.configure(BC);
        Security.addProvider(BC);
    }

    /**
     * Field initializers run before the constructor body, so rootKey and caKey exist when the
     * constructor issues root and ca.
     */
    public final KeyPair rootKey = keyPair();
    public final X509Certificate root;
    public final KeyPair caKey = keyPair();
    public final X509Certificate ca;
    /** Revoked serial numbers and their revocation dates, read by the OCSP responder. */
    public final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
    /** The time-stamp service's url, once started. */
    public String tsa;
    private HttpServer server;
    private TimeStampServer tsaServer;

    public TestPki(String rootName) {
        // No issuer and the root's own private key, so the certificate is self-signed, with the CA
        // flag set.
        root = issue(rootName, rootKey.getPublic(), null, rootKey.getPrivate(), null, true, null);
        // Signed by the root's key and marked as a CA, with no OCSP address.
        ca = issue("CN=Test CA", caKey.getPublic(), root, rootKey.getPrivate(), null, true, null);
    }

    /**
     * Any failure is wrapped as an unchecked IllegalStateException, so callers need no throws
     * clause.
     */
    public static KeyPair keyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(new ECGenParameterSpec("P-256"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate signed by the intermediate CA. */
    public X509Certificate issue(String subject, PublicKey key, String ocspUrl, KeyPurposeId eku) {
        // An end-entity certificate: the CA flag is false and the CA's key signs it.
        return issue(subject, key, ca, caKey.getPrivate(), ocspUrl, false, eku);
    }

    public static X509Certificate issue(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            String ocspUrl, boolean ca, KeyPurposeId eku) {
        return issue(subject, key, issuer, issuerKey, ocspUrl, ca, eku, BigInteger.valueOf(SERIAL.incrementAndGet()));
    }

    public static X509Certificate issue(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            String ocspUrl, boolean ca, KeyPurposeId eku, BigInteger serial) {
        try {
            X500Name subjectName = new X500Name(subject);
            // A null issuer makes the certificate self-issued under its own subject name; the
            // caller must then pass the subject's own private key as issuerKey.
            X500Name issuerName = issuer == null ? subjectName : new JcaX509CertificateHolder(issuer).getSubject();
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, serial,
                    new Date(now - 3600_000L), new Date(now + 365L * 86400_000L), subjectName, key);
            // Basic constraints are always added and marked critical, carrying the CA flag.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            if (ocspUrl != null) {
                // The OCSP address is added only when a url is given; certificates issued without
                // one carry no OCSP address.
                b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
            if (eku != null) {
                // Extended key usage is marked critical when given, limiting the certificate to
                // that purpose.
                b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
            }
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(issuerKey);
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(signer));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an OCSP responder at any path, which answers unknown for an issuer other than the root or the CA, as
     * openssl's does, repeats the request's nonce and signs as a responder that the issuer asked about certified;
     * and a time-stamp service; returns the responder's base url.
     */
    public String startServices() throws Exception {
        KeyPair ocspKey = keyPair();
        // The CA issues one responder certificate and the root another, both for the same key
        // pair, so one signing key serves both.
        X509Certificate ocspCert = issue("CN=Test OCSP", ocspKey.getPublic(), null, KeyPurposeId.id_kp_OCSPSigning);
        X509Certificate rootOcspCert = issue("CN=Test Root OCSP", ocspKey.getPublic(), root, rootKey.getPrivate(), null, false,
                KeyPurposeId.id_kp_OCSPSigning);
        KeyPair tsaKey = keyPair();
        // The TSA certificate comes from the CA with the time-stamping purpose, so its chain ends
        // at the CA rather than the root.
        X509Certificate tsaCert = issue("CN=Test TSA", tsaKey.getPublic(), null, KeyPurposeId.id_kp_timeStamping);
        // Port 0 lets the system choose a free port; the backlog of 0 leaves the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so addresses such as base + "/ocsp" and base +
        // "/status" both reach this handler.
        server.createContext("/", ex -> answer(ex, body -> {
            OCSPReq req = new OCSPReq(body);
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
            // Only the first request entry decides which responder signs the whole answer; an
            // empty request list falls back to the CA's responder.
            boolean byRoot = req.getRequestList().length > 0 && req.getRequestList()[0].getCertID().matchesIssuer(new JcaX509CertificateHolder(root), digests);
            X509Certificate responder = byRoot ? rootOcspCert : ocspCert;
            BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(responder).getSubject()));
            // Echoes the request's nonce, so a client that sent one can match it in the answer.
            rb.setResponseExtensions(new Extensions(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
            for (Req r : req.getRequestList()) {
                CertificateID id = r.getCertID();
                // Looked up by serial alone; a serial missing from the map is answered as good.
                Date at = revoked.get(id.getSerialNumber());
                // Every revoked entry gets keyCompromise as its reason.
                CertificateStatus status = at == null ? CertificateStatus.GOOD : new RevokedStatus(at, CRLReason.keyCompromise);
                // An issuer other than this instance's CA or root turns the status to unknown,
                // overriding a revoked entry too.
                if (!id.matchesIssuer(new JcaX509CertificateHolder(ca), digests) && !id.matchesIssuer(new JcaX509CertificateHolder(root), digests)) {
                    status = new UnknownStatus();
                }
                // The answer is fresh now and names a next update one hour later.
                rb.addResponse(r.getCertID(), status, new Date(), new Date(System.currentTimeMillis() + 3600_000L), null);
            }
            // Signed with the shared responder key, which matches whichever responder certificate
            // was chosen above.
            ContentSigner s = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(ocspKey.getPrivate());
            // Ships the responder certificate followed by its issuer, the root or the CA, so a
            // client can check the responder's chain.
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, rb.build(s,
                    new X509CertificateHolder[]{new JcaX509CertificateHolder(responder), new JcaX509CertificateHolder(byRoot ? root : ca)},
                    new Date())).getEncoded();
        }));
        server.start();
        // The time-stamp service also gets port 0, its own key and the chain of the TSA
        // certificate and the CA.
        tsaServer = new TimeStampServer(0, tsaKey.getPrivate(), new X509Certificate[]{tsaCert, ca});
        tsa = "http://127.0.0.1:" + tsaServer.getPort() + "/";
        // Returned without a trailing slash, so callers append a path such as "/ocsp".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        // The server is null when startServices never ran, as with the second hierarchy in
        // PkiTest.
        if (server != null) {
            server.stop(0);
            tsaServer.close();
        }
    }

    /**
     * May throw any exception; answer turns a failure into a 500 reply.
     */
    interface Responder {
        byte[] respond(byte[] body) throws Exception;
    }

    private static void answer(HttpExchange ex, Responder responder) {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads the whole request body into memory before responding.
            in.transferTo(bos);
            byte[] out = responder.respond(bos.toByteArray());
            // The length is known in advance, so the reply is sent with a fixed length.
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            // Prints the failure and tries a 500 with no body (length -1); if headers were already
            // sent, that call throws and the error is ignored.
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            // The exchange is closed on every path, whether it succeeded or failed.
            ex.close();
        }
    }
}
