/*
 * JUnit 5 tests that drive the signing, verifying, enveloping and time-stamping classes end to end
 * against a TestPki hierarchy. setUp builds one root and CA, starts the OCSP responder and
 * time-stamp service, and issues the shared user certificate; tearDown stops both services. The
 * tests share the static pki, roots, user and userKey. The revocation entry one test adds to
 * pki.revoked stays for later tests but names only that test's own certificate.
 */
package uz.yt.cams.pki;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.DecryptionException;
import uz.yt.cams.pki.provider.DefaultCertificateStatusProvder;
import uz.yt.cams.pki.provider.DefaultRootCertificateProvider;
import uz.yt.cams.pki.provider.DefaultTimeStampTokenProvider;

class PkiTest {

    /**
     * Non-ASCII text encoded as UTF-8, so the round trips compare multi-byte content and not just
     * ASCII bytes.
     */
    static final byte[] DOC = "документ".getBytes(StandardCharsets.UTF_8);
    static TestPki pki;
    static String base;
    /**
     * Made at class load, before setUp; calling TestPki.keyPair first runs TestPki's static block,
     * which registers the provider.
     */
    static KeyPair userKey = TestPki.keyPair();
    static X509Certificate user;
    static DefaultRootCertificateProvider roots;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new TestPki("CN=Test Root");
        base = pki.startServices();
        // The CA signs the user certificate, and its OCSP address points at the responder, which
        // answers on any path.
        user = pki.issue("CN=User,O=Test", userKey.getPublic(), base + "/ocsp", null);
        // Only the root is trusted, so a chain can reach it only if the CA certificate travels
        // inside the signature, which signer() arranges.
        roots = new DefaultRootCertificateProvider(new X509Certificate[]{pki.root});
    }

    @AfterAll
    static void tearDown() {
        pki.stop();
    }

    static DocumentSigner signer(X509Certificate cert, KeyPair key) {
        // Puts the CA certificate next to the signer's in the signature, so the verifier can build
        // a path from the signer to the trusted root.
        return new DocumentSigner(TestPki.BC, new X509Certificate[]{cert, pki.ca}, key.getPrivate());
    }

    static List<Pkcs7SignerInfo> signers(Pkcs7Info info) {
        List<Pkcs7SignerInfo> list = new ArrayList<>();
        // Pkcs7Info is only iterated, so its signers are copied into a list to allow indexing.
        info.forEach(list::add);
        return list;
    }

    @Test
    void signsAttachedAndDetachedAndVerifiesAgainstTheRoot() throws Exception {
        byte[] attached = signer(user, userKey).getPkcs7(DOC, true);
        Pkcs7Info info = new DocumentVerifier(TestPki.BC, roots).verifyPkcs7Attached(attached);
        assertArrayEquals(DOC, info.getDocument());
        Pkcs7SignerInfo si = signers(info).get(0);
        assertTrue(si.isVerified());
        assertTrue(si.isCertificateVerified());
        assertEquals(pki.root, si.getTrustedCertificate());
        // Two entries, the user and the CA as passed to signer(); the root is not in it and comes
        // from the provider as the trusted certificate.
        assertEquals(2, si.getCertificate().length);

        byte[] detached = signer(user, userKey).getPkcs7(DOC, false);
        si = signers(new DocumentVerifier(TestPki.BC, roots).verifyPkcs7Detached(detached, DOC)).get(0);
        assertTrue(si.isVerified() && si.isCertificateVerified());
        // The same detached signature checked against different bytes must fail the signature
        // check, while the method still returns a result.
        si = signers(new DocumentVerifier(TestPki.BC, roots).verifyPkcs7Detached(detached, "other".getBytes())).get(0);
        assertFalse(si.isVerified());

        // A second hierarchy whose services are never started; it only provides a root that the
        // user's chain cannot reach.
        TestPki other = new TestPki("CN=Other Root");
        si = signers(new DocumentVerifier(TestPki.BC, new DefaultRootCertificateProvider(new X509Certificate[]{other.root}))
                .verifyPkcs7Attached(attached)).get(0);
        // The signature itself still checks out; only the chain fails, and the failure is recorded
        // in the result rather than thrown.
        assertTrue(si.isVerified());
        assertFalse(si.isCertificateVerified());
        assertNotNull(si.getException());

        // a signer whose certificate is not attached fails alone, offline and online
        byte[] bare = CMSSignedData.replaceCertificatesAndCRLs(new CMSSignedData(attached), new CollectionStore<>(List.of()), null, null).getEncoded();
        // With an empty store and null CRLs, no certificate is left in the CMS structure, yet the
        // online verifier returns a signer entry instead of throwing.
        si = signers(new DocumentOnlineVerifier(TestPki.BC, roots, new DefaultCertificateStatusProvder(TestPki.BC, roots))
                .verifyPkcs7WithTimeStampAttached(bare)).get(0);
        assertFalse(si.isVerified());
        // Compared word for word, so changing the verifier's message breaks this test.
        assertEquals("Signer certificate is not attached", si.getException().getMessage());
    }

    @Test
    void appendsASecondSigner() throws Exception {
        KeyPair secondKey = TestPki.keyPair();
        // No OCSP address, since this test reads no status.
        X509Certificate second = pki.issue("CN=Second", secondKey.getPublic(), null, null);
        // The attached form already holds the document; the detached append needs DOC passed again
        // because the signature lacks it.
        byte[] attached = signer(second, secondKey).appendPkcs7Attached(signer(user, userKey).getPkcs7(DOC, true));
        byte[] detached = signer(second, secondKey).appendPkcs7Detached(signer(user, userKey).getPkcs7(DOC, false), DOC);
        // Both forms go through one loop; each must yield two signers, each with its signature and
        // chain verified.
        for (Pkcs7Info info : new Pkcs7Info[]{new DocumentVerifier(TestPki.BC, roots).verifyPkcs7Attached(attached),
                new DocumentVerifier(TestPki.BC, roots).verifyPkcs7Detached(detached, DOC)}) {
            List<Pkcs7SignerInfo> list = signers(info);
            assertEquals(2, list.size());
            for (Pkcs7SignerInfo si : list) {
                assertTrue(si.isVerified() && si.isCertificateVerified());
            }
        }
    }

    @Test
    void envelopeRoundTripAndTamperedEnvelopeRefused() throws Exception {
        KeyPair recipientKey = TestPki.keyPair();
        X509Certificate recipient = pki.issue("CN=Recipient", recipientKey.getPublic(), null, null);
        // The user signs the envelope for the recipient's certificate; only the recipient's
        // private key is handed to the decrypter.
        byte[] envelop = new DocumentEncrypter(TestPki.BC, user, userKey.getPrivate()).createEnvelop(recipient, DOC);
        DocumentDecrypter decrypter = new DocumentDecrypter(TestPki.BC, recipientKey.getPrivate());
        // getEnvelopInfo is static and reads the recipient serial without any key.
        assertEquals(recipient.getSerialNumber(), DocumentDecrypter.getEnvelopInfo(envelop).getRecipientSerialNumber());
        assertArrayEquals(DOC, decrypter.openEnvelop(DocumentDecrypter.getEnvelopInfo(envelop)));
        // Flips the lowest bit of one byte near the end, in place; the lambda below sees the same
        // array, so it opens the altered envelope.
        envelop[envelop.length - 40] ^= 1;
        assertThrows(DecryptionException.class, () -> decrypter.openEnvelop(DocumentDecrypter.getEnvelopInfo(envelop)));
    }

    @Test
    void timeStamperTokenAndOcspStatusAreReadByTheOnlineVerifier() throws Exception {
        KeyPair key = TestPki.keyPair();
        // an OCSP address without "ocsp" in it
        X509Certificate cert = pki.issue("CN=Stamped", key.getPublic(), base + "/status", null);
        byte[] pkcs7 = signer(cert, key).getPkcs7(DOC, true);
        // The time-stamp is requested over this signer's signature value, taken from a plain
        // offline verification.
        byte[] signature = signers(new DocumentVerifier(TestPki.BC, roots).verifyPkcs7Attached(pkcs7)).get(0).getSignature();
        // The TSA certificate is issued by the CA, so the client is given the CA, not the root, as
        // the anchor for the token.
        TimeStampToken token = new TsaClient(TestPki.BC, new URL(pki.tsa),
                new DefaultRootCertificateProvider(new X509Certificate[]{pki.ca})).getTimeStampTokenWithOzDST1106(signature);
        // The signer's serial number picks which signer gets the token.
        byte[] stamped = new TimeStamper(TestPki.BC).attachTimeStampToken(pkcs7, cert.getSerialNumber(), token.getEncoded());

        DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(TestPki.BC, roots, new DefaultCertificateStatusProvder(TestPki.BC, roots));
        Pkcs7SignerInfo si = signers(verifier.verifyPkcs7WithTimeStampAttached(stamped)).get(0);
        assertNotNull(si.getTimeStampInfo());
        assertTrue(si.getTimeStampInfo().isVerified());
        assertTrue(si.getTimeStampInfo().isDigestVerified());
        assertTrue(si.getTimeStampInfo().isCertificateVerified());
        // Present because the certificate carries an OCSP address that points at the running
        // responder.
        assertNotNull(si.getOCSPResponse());
        assertTrue(si.isCertificateValidAtSigningTime());

        // Revoked 600000 ms, that is ten minutes, ago: after the certificate's start one hour back
        // but before the signing moments earlier, so it is no longer valid at signing time.
        pki.revoked.put(cert.getSerialNumber(), new Date(System.currentTimeMillis() - 600_000L));
        si = signers(verifier.verifyPkcs7WithTimeStampAttached(stamped)).get(0);
        assertNotNull(si.getRevokedStatusInfo());
        // The responder marks every revoked entry with keyCompromise, and the result shows it as
        // this exact text.
        assertEquals("CRLReason: keyCompromise", si.getRevokedStatusInfo().getCrlReason());
        assertFalse(si.isCertificateValidAtSigningTime());
    }

    @Test
    void onlineSignerStampsThroughTheTimeStampAuthority() throws Exception {
        // The signer fetches a token from the running time-stamp service while signing, instead of
        // having one attached afterwards.
        DocumentOnlineSigner signer = new DocumentOnlineSigner(TestPki.BC, new X509Certificate[]{user, pki.ca},
                userKey.getPrivate(), new DefaultTimeStampTokenProvider(TestPki.BC, new URL(pki.tsa)));
        byte[] detached = signer.getPkcs7WithTimeStamp(DOC, false);
        DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(TestPki.BC, roots, new DefaultCertificateStatusProvder(TestPki.BC, roots));
        // Detached, so DOC must be supplied for both the signature and the token imprint to check
        // out.
        Pkcs7SignerInfo si = signers(verifier.verifyPkcs7WithTimeStampDetached(detached, DOC)).get(0);
        assertTrue(si.isVerified());
        assertTrue(si.getTimeStampInfo().isVerified() && si.getTimeStampInfo().isDigestVerified());
        assertTrue(si.isCertificateValidAtSigningTime());
    }
}
