/*
 * Exercises the jobs that open a PKCS#12 key file: listing and loading keys; PKCS#7 signing and
 * appending; verification online, with a CRL and with time-stamp tokens; chains and PKCS#10 from a
 * key; encryption between key files; a tunnel to an echo server; and refusal of unknown or
 * mistyped ids. setUp starts TestPki's services, points user.home at a temporary folder so keys
 * are found there, and loads the root as a trust-store session for the verifications. tearDown
 * puts user.home back and stops the services. Every key goes through loadKey, which plants the
 * password in the session.
 */
package uz.yt.eimzo.kernel.plugin.tunnel;

import static org.junit.jupiter.api.Assertions.*;
import static uz.yt.eimzo.kernel.Kernel.call;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uz.yt.cams.pki.DocumentOnlineSigner;
import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.TestPki;
import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.provider.DefaultTimeStampTokenProvider;
import uz.yt.cams.tsa.TimeStampServer;
import uz.yt.eimzo.kernel.Kernel;
import uz.yt.eimzo.kernel.factory.SessionManagerFactory;
import uz.yt.eimzo.tunnel.server.TunnelServer;

/**
 * The jobs that use a key file: each key is a PKCS#12 file in the DSKEYS folder of a temporary
 * home, its password cached in the key's session so that no dialog opens.
 */
class KeyFileTest {

    static final String PASSWORD = "secret";
    static final byte[] DOC = "документ".getBytes(StandardCharsets.UTF_8);
    static final TestPki PKI = new TestPki("CN=Key File Root");
    /**
     * Base address of TestPki's services. Certificates meant to have online status are issued with
     * base + "/ocsp".
     */
    static String base;
    static File home;
    /**
     * The real user.home, restored in tearDown. Every test runs with the temporary home in its
     * place.
     */
    static String userHome;
    static File testTruststore = new File(System.getProperty("user.dir"), "test-truststore.jks");
    static KeyPair userKey = TestPki.keyPair();
    static X509Certificate user;
    /**
     * Session id of a trust store holding only PKI.root, passed to most verify calls.
     */
    static String trustStoreId;

    @BeforeAll
    static void setUp() throws Exception {
        // The services must be running before user is issued, since its certificate names an
        // address under base.
        base = PKI.startServices();
        user = PKI.issue("CN=Key File User,O=Test", userKey.getPublic(), base + "/ocsp", null);
        userHome = System.getProperty("user.home");
        home = Files.createTempDirectory("home").toFile();
        // Set before any key is written or listed. findDisks reads user.home on each call, so
        // listings include the temporary home.
        System.setProperty("user.home", home.getPath());
        // The user-key file is written once. Tests load it as often as they need, and each load
        // makes a new session.
        writeKey("user", "user-key", userKey, user);
        // The trust store takes comma-separated Base64 certificates; only one is given here.
        trustStoreId = call("truststore", "load_truststore", b64(PKI.root)).get("id").getAsString();
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("root", PKI.root);
        try (OutputStream os = new FileOutputStream(testTruststore)) {
            jks.store(os, "12345678".toCharArray());
        }
    }

    @AfterAll
    static void tearDown() {
        // Restored first, so a failure in the later steps still leaves user.home as it was.
        System.setProperty("user.home", userHome);
        testTruststore.delete();
        PKI.stop();
    }

    static String b64(byte[] b) {
        return Base64.toBase64String(b);
    }

    static String b64(X509Certificate c) throws Exception {
        return b64(c.getEncoded());
    }

    static void writeKey(String file, String alias, KeyPair key, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The same password protects the store and the entry. The stored chain is the certificate
        // then PKI.ca, without the root.
        ks.setKeyEntry(alias, key.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{cert, PKI.ca});
        File dir = new File(home, "DSKEYS");
        // Later tests write more files into the same folder, and mkdirs does nothing when the
        // folder already exists.
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, file + ".pfx"))) {
            ks.store(os, PASSWORD.toCharArray());
        }
    }

    /** load_key, with the password cached in the new session. */
    static String loadKey(String file, String alias) throws Exception {
        // The arguments are disk, folder, file name without .pfx, and alias, matching the fields
        // that list_all_certificates reports.
        JsonObject r = call("pfx", "load_key", home.getPath(), "DSKEYS", file, alias);
        assertEquals("PFX_KEY_STORE", r.get("type").getAsString(), r.toString());
        String id = r.get("id").getAsString();
        // Without a cached password a later use asks through a dialog, which fails headless, as
        // the requestor-password test shows.
        SessionManagerFactory.getSessionManager().getSessionData(id).put("$$PASSWORD", PASSWORD);
        return id;
    }

    static JsonObject signer(JsonObject info) {
        // Returns the first signer of a pkcs7Info answer.
        return info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers").get(0).getAsJsonObject();
    }

    @Test
    void pfxListsAndLoadsKeys() throws Exception {
        JsonObject list = call("pfx", "list_all_certificates");
        // The entry is compared as exact JSON text, so the field order disk, path, name, alias
        // matters. The home path goes through Gson so its escaping matches.
        assertTrue(list.getAsJsonArray("certificates").toString()
                .contains("{\"disk\":" + Kernel.GSON.toJson(home.getPath()) + ",\"path\":\"DSKEYS\",\"name\":\"user\",\"alias\":\"user-key\"}"), list.toString());
        assertNotNull(loadKey("user", "user-key"));
        // A missing file and a wrong alias must both fail.
        assertFalse(call("pfx", "load_key", home.getPath(), "DSKEYS", "missing", "user-key").get("success").getAsBoolean());
        assertFalse(call("pfx", "load_key", home.getPath(), "DSKEYS", "user", "other").get("success").getAsBoolean());
    }

    @Test
    void pkcs7SignAppendAndVerifyOnline() throws Exception {
        String id = loadKey("user", "user-key");
        KeyPair secondKey = TestPki.keyPair();
        // A second key, with its own certificate from the same CA, supplies the appended
        // signature.
        writeKey("second", "second-key", secondKey, PKI.issue("CN=Second", secondKey.getPublic(), base + "/ocsp", null));
        String second = loadKey("second", "second-key");

        // no as the third argument gives an attached signature, and yes gives a detached one
        // below. An empty value also gives attached, as in later tests.
        String attached = call("pkcs7", "create_pkcs7", b64(DOC), id, "no").get("pkcs7_64").getAsString();
        attached = call("pkcs7", "append_pkcs7_attached", attached, second).get("pkcs7_64").getAsString();
        // The empty last argument gives no requestor key.
        JsonObject info = call("pkcs7", "verify_pkcs7_attached", attached, trustStoreId, "");
        assertEquals(b64(DOC), info.getAsJsonObject("pkcs7Info").get("documentBase64").getAsString());
        assertEquals(2, info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers").size());
        for (var s : info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers")) {
            JsonObject si = s.getAsJsonObject();
            assertTrue(si.get("verified").getAsBoolean() && si.get("certificateVerified").getAsBoolean(), si.toString());
            assertTrue(si.get("certificateValidAtSigningTime").getAsBoolean(), si.toString());
            // Both certificates were issued with the OCSP address, and each signer must carry the
            // OCSP response.
            assertTrue(si.has("OCSPResponse"));
        }

        String detached = call("pkcs7", "create_pkcs7", b64(DOC), id, "yes").get("pkcs7_64").getAsString();
        // For detached data the document goes first, then the existing signature, then the new
        // key's id.
        detached = call("pkcs7", "append_pkcs7_detached", b64(DOC), detached, second).get("pkcs7_64").getAsString();
        info = call("pkcs7", "verify_pkcs7_detached", b64(DOC), detached, trustStoreId, "");
        assertEquals(2, info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers").size());
        assertTrue(signer(info).get("certificateValidAtSigningTime").getAsBoolean(), info.toString());
    }

    @Test
    void pkcs7VerifiedWithACrl() throws Exception {
        KeyPair key = TestPki.keyPair();
        X509Certificate cert = PKI.issue("CN=Crl User", key.getPublic(), null, null);
        writeKey("crl", "crl-key", key, cert);
        String id = loadKey("crl", "crl-key");
        String attached = call("pkcs7", "create_pkcs7", b64(DOC), id, "").get("pkcs7_64").getAsString();
        String detached = call("pkcs7", "create_pkcs7", b64(DOC), id, "yes").get("pkcs7_64").getAsString();

        // A CRL from the CA that revokes only serial 1, opened as a CRL session. The signer must
        // stay valid under it.
        String good = call("crl", "open_crl", b64(Kernel.crl(PKI.ca, PKI.caKey.getPrivate(), BigInteger.ONE, new Date()).getEncoded()))
                .get("id").getAsString();
        // The _crl variants take the CRL session id as their last argument, and status is judged
        // from that CRL.
        assertTrue(signer(call("pkcs7", "verify_pkcs7_attached_crl", attached, trustStoreId, good))
                .get("certificateValidAtSigningTime").getAsBoolean());
        assertTrue(signer(call("pkcs7", "verify_pkcs7_detached_crl", b64(DOC), detached, trustStoreId, good))
                .get("certificateValidAtSigningTime").getAsBoolean());

        // Revoked ten minutes ago, which is before both signatures were made. Both verifications
        // must mark the signer invalid with the reason keyCompromise that Kernel.crl writes.
        String revoked = call("crl", "open_crl", b64(Kernel.crl(PKI.ca, PKI.caKey.getPrivate(), cert.getSerialNumber(),
                new Date(System.currentTimeMillis() - 600_000L)).getEncoded())).get("id").getAsString();
        for (JsonObject si : new JsonObject[]{signer(call("pkcs7", "verify_pkcs7_attached_crl", attached, trustStoreId, revoked)),
                signer(call("pkcs7", "verify_pkcs7_detached_crl", b64(DOC), detached, trustStoreId, revoked))}) {
            assertFalse(si.get("certificateValidAtSigningTime").getAsBoolean());
            assertEquals("CRLReason: keyCompromise", si.getAsJsonObject("revokedStatusInfo").get("crlReason").getAsString());
        }
    }

    @Test
    void pkcs7TimeStampTokenAttached() throws Exception {
        // An empty third argument gives an attached signature. The answer also carries the
        // signature value in hex and the signer serial.
        JsonObject created = call("pkcs7", "create_pkcs7", b64(DOC), loadKey("user", "user-key"), "");
        // The token is requested over the signature value itself, not over the document.
        byte[] token = new TsaClient(TestPki.BC, new URL(PKI.tsa))
                .getTimeStampTokenWithOzDST1106(Hex.decode(created.get("signature_hex").getAsString())).getEncoded();
        // The token goes to the signer picked by serial number in hex. An unknown serial, such as
        // abcdef below, must fail.
        String stamped = call("pkcs7", "attach_timestamp_token_pkcs7", created.get("pkcs7_64").getAsString(),
                created.get("signer_serial_number").getAsString(), b64(token)).get("pkcs7_64").getAsString();
        JsonObject tst = signer(call("pkcs7", "verify_pkcs7_attached", stamped, trustStoreId, "")).getAsJsonObject("timeStampInfo");
        // The token must verify, and its digest must match the signature.
        assertTrue(tst.get("verified").getAsBoolean() && tst.get("digestVerified").getAsBoolean(), tst.toString());
        assertFalse(call("pkcs7", "attach_timestamp_token_pkcs7", created.get("pkcs7_64").getAsString(), "abcdef", b64(token))
                .get("success").getAsBoolean());
    }

    /** An attached document signed with a signing time of the caller's, or with none. */
    static String sign(X509Certificate cert, KeyPair key, Date signingTime) throws Exception {
        // The default generator supplies the standard signed attributes. The lambda removes their
        // signing time and then adds the caller's, or leaves none.
        DefaultSignedAttributeTableGenerator standard = new DefaultSignedAttributeTableGenerator();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(TestPki.BC).build())
                .setSignedAttributeGenerator(parameters -> {
                    AttributeTable table = standard.getAttributes(parameters).remove(CMSAttributes.signingTime);
                    return signingTime == null ? table : table.add(CMSAttributes.signingTime, new Time(signingTime));
                })
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(TestPki.BC).build(key.getPrivate()), cert));
        // Only the signer and CA certificates are embedded; the trust store supplies the root.
        generator.addCertificates(new JcaCertStore(List.of(cert, PKI.ca)));
        return b64(generator.generate(new CMSProcessableByteArray(DOC), true).getEncoded());
    }

    @Test
    void pkcs7VerifiedOnlineWithRootIssuedCertificatesEqualSerialsAndUncountedTokens() throws Exception {
        // a signer and a time-stamp service that the root issued directly; the stand-in's tokens name no TSA
        KeyPair rootSignerKey = TestPki.keyPair();
        // Issued by the root key directly, so no CA sits between the signer and the root.
        X509Certificate rootSigner = TestPki.issue("CN=Root Signer", rootSignerKey.getPublic(), PKI.root, PKI.rootKey.getPrivate(),
                base + "/ocsp", false, null);
        KeyPair tsaKey = TestPki.keyPair();
        // A time-stamp server whose certificate also comes straight from the root and carries the
        // time-stamping key purpose.
        TimeStampServer rootTsa = new TimeStampServer(0, tsaKey.getPrivate(), new X509Certificate[]{TestPki.issue("CN=Root TSA",
                tsaKey.getPublic(), PKI.root, PKI.rootKey.getPrivate(), base + "/ocsp", false, KeyPurposeId.id_kp_timeStamping)});
        try {
            // Signs attached and obtains the token from the root-issued TSA in one step.
            byte[] stamped = new DocumentOnlineSigner(TestPki.BC, new X509Certificate[]{rootSigner}, rootSignerKey.getPrivate(),
                    new DefaultTimeStampTokenProvider(TestPki.BC, new URL("http://127.0.0.1:" + rootTsa.getPort()))).getPkcs7WithTimeStamp(DOC, true);
            JsonObject si = signer(call("pkcs7", "verify_pkcs7_attached", b64(stamped), trustStoreId, ""));
            assertTrue(si.get("certificateValidAtSigningTime").getAsBoolean(), si.toString());
            JsonObject tst = si.getAsJsonObject("timeStampInfo");
            // The token's OCSP response must still be present, and its certificate valid at
            // signing time.
            assertTrue(!tst.has("tsa") && tst.has("OCSPResponse") && tst.get("certificateValidAtSigningTime").getAsBoolean(), tst.toString());
        } finally {
            rootTsa.close();
        }

        // two signers with one serial number from two issuers keep their own status
        TestPki other = new TestPki("CN=Other Root");
        String otherBase = other.startServices();
        try {
            // Serial 7 is used for both certificates, one under PKI.ca and one under the other
            // root. Status must therefore be matched by issuer as well as by serial.
            BigInteger serial = BigInteger.valueOf(7);
            KeyPair goodKey = TestPki.keyPair();
            KeyPair revokedKey = TestPki.keyPair();
            X509Certificate good = TestPki.issue("CN=Good", goodKey.getPublic(), PKI.ca, PKI.caKey.getPrivate(), base + "/ocsp", false, null, serial);
            X509Certificate revoked = TestPki.issue("CN=Revoked", revokedKey.getPublic(), other.root, other.rootKey.getPrivate(),
                    otherBase + "/ocsp", false, null, serial);
            // Only the other root's status service reports serial 7 as revoked, from ten minutes
            // ago.
            other.revoked.put(serial, new Date(System.currentTimeMillis() - 600_000L));
            // The good signer signs first and the revoked one appends. Each passes only its own
            // chain.
            byte[] both = new DocumentSigner(TestPki.BC, new X509Certificate[]{revoked}, revokedKey.getPrivate()).appendPkcs7Attached(
                    new DocumentSigner(TestPki.BC, new X509Certificate[]{good, PKI.ca}, goodKey.getPrivate()).getPkcs7(DOC, true));
            // A trust store holding both roots, joined with a comma.
            String bothRoots = call("truststore", "load_truststore", b64(PKI.root) + "," + b64(other.root)).get("id").getAsString();
            for (JsonElement s : call("pkcs7", "verify_pkcs7_attached", b64(both), bothRoots, "").getAsJsonObject("pkcs7Info").getAsJsonArray("signers")) {
                JsonObject si = s.getAsJsonObject();
                // Signers are told apart by the subject of the first certificate in their chain,
                // so their order in the answer does not matter.
                boolean isGood = si.getAsJsonArray("certificate").get(0).getAsJsonObject().get("subjectName").getAsString().equals("CN=Good");
                assertEquals(isGood, si.get("certificateValidAtSigningTime").getAsBoolean(), si.toString());
                // Only the revoked signer must carry revokedStatusInfo.
                assertEquals(isGood, !si.has("revokedStatusInfo"), si.toString());
            }
        } finally {
            other.stop();
        }

        // a signer revoked before its signing time: only a token that verifies and covers the signature, from a TSA
        // under the trust store, dated before the revocation, shows it valid; without a signing time it is not shown valid either
        KeyPair key = TestPki.keyPair();
        X509Certificate cert = PKI.issue("CN=Late Signer", key.getPublic(), base + "/ocsp", null);
        long now = System.currentTimeMillis();
        // The certificate is revoked one minute from now, and the signing time is two minutes from
        // now, so the claimed signing time falls after the revocation.
        PKI.revoked.put(cert.getSerialNumber(), new Date(now + 60_000L));
        String late = sign(cert, key, new Date(now + 120_000L));
        // The signature value as the info reports it, in hex, for the tokens to cover.
        byte[] signature = Hex.decode(signer(call("pkcs7", "get_pkcs7_attached_info", late, "")).get("signature").getAsString());
        // Reuses the TSA key with a certificate from the other root, which trustStoreId does not
        // hold.
        TimeStampServer outsideTsa = new TimeStampServer(0, tsaKey.getPrivate(), new X509Certificate[]{TestPki.issue("CN=Outside TSA",
                tsaKey.getPublic(), other.root, other.rootKey.getPrivate(), null, false, KeyPurposeId.id_kp_timeStamping)});
        try {
            TsaClient tsa = new TsaClient(TestPki.BC, new URL(PKI.tsa));
            // Four cases by index: 0 has no token; 1 has a PKI TSA token over unrelated bytes; 2
            // has a token over the signature from the outside TSA; 3 has a PKI TSA token over the
            // signature. Only case 3 may show the signer valid.
            TsaClient[] clients = {null, tsa, new TsaClient(TestPki.BC, new URL("http://127.0.0.1:" + outsideTsa.getPort())), tsa};
            byte[][] covered = {null, "other".getBytes(), signature, signature};
            for (int i = 0; i < clients.length; i++) {
                // Case 0 verifies the signature as signed; every other case attaches its token
                // first.
                String pkcs7 = clients[i] == null ? late : call("pkcs7", "attach_timestamp_token_pkcs7", late, cert.getSerialNumber().toString(16),
                        b64(clients[i].getTimeStampTokenWithOzDST1106(covered[i]).getEncoded())).get("pkcs7_64").getAsString();
                JsonObject si = signer(call("pkcs7", "verify_pkcs7_attached", pkcs7, trustStoreId, ""));
                assertEquals(i == 3, si.get("certificateValidAtSigningTime").getAsBoolean(), si.toString());
            }
        } finally {
            outsideTsa.close();
        }
        // Signed with no signing-time attribute at all.
        JsonObject untimed = signer(call("pkcs7", "verify_pkcs7_attached", sign(cert, key, null), trustStoreId, ""));
        assertTrue(untimed.get("verified").getAsBoolean(), untimed.toString());
        // The signature itself must verify, yet the answer has no signingTime and must not show
        // the signer valid at signing time.
        assertFalse(untimed.has("signingTime") || untimed.get("certificateValidAtSigningTime").getAsBoolean(), untimed.toString());
    }

    @Test
    void x509ChainAndPkcs10FromKey() throws Exception {
        String id = loadKey("user", "user-key");
        // The chain from a key must be the certificate then the CA, as stored in the file.
        var chain = call("x509", "get_certificate_chain", id).getAsJsonArray("certificates");
        assertEquals(b64(user), chain.get(0).getAsString());
        assertEquals(b64(PKI.ca), chain.get(1).getAsString());

        // With an empty subject, the request must copy the key certificate's subject and public
        // key. One policy OID is given.
        String pkcs10 = call("pkcs10", "create_pkcs10_from_key", id, "", "1.2.3.4").get("pkcs10_64").getAsString();
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(pkcs10));
        assertArrayEquals(user.getSubjectX500Principal().getEncoded(), request.getSubject().getEncoded());
        assertArrayEquals(userKey.getPublic().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
    }

    @Test
    void wrongCachedRequestorPasswordIsExpiredByBothVerifications() throws Exception {
        // Each signature is made with its own fresh session holding the right password, before the
        // wrong one is planted.
        String attached = call("pkcs7", "create_pkcs7", b64(DOC), loadKey("user", "user-key"), "").get("pkcs7_64").getAsString();
        String detached = call("pkcs7", "create_pkcs7", b64(DOC), loadKey("user", "user-key"), "yes").get("pkcs7_64").getAsString();
        // rid is a separate session, passed as the last argument of each verification.
        String rid = loadKey("user", "user-key");
        Map<String, Object> session = SessionManagerFactory.getSessionManager().getSessionData(rid);
        for (String[] verify : new String[][]{{"verify_pkcs7_attached", attached, trustStoreId, rid},
                {"verify_pkcs7_detached", b64(DOC), detached, trustStoreId, rid}}) {
            // The wrong password is planted again before each verification. Each verification must
            // fail and remove it from the session.
            session.put("$$PASSWORD", "wrong");
            assertFalse(call("pkcs7", verify[0], Arrays.copyOfRange(verify, 1, verify.length)).get("success").getAsBoolean());
            assertNull(session.get("$$PASSWORD"), verify[0]);
        }
        // the next call asks for the password; headless, its dialog can't open, and that exception
        // reaches the page by its own name
        JsonObject asked = call("pkcs7", "append_pkcs7_attached", attached, rid);
        assertEquals("HeadlessException", asked.get("exception").getAsString(), asked.toString());
    }

    @Test
    void cipherEncryptsForTheRecipientKey() throws Exception {
        KeyPair recipientKey = TestPki.keyPair();
        X509Certificate recipient = PKI.issue("CN=Recipient", recipientKey.getPublic(), null, null);
        writeKey("recipient", "recipient-key", recipientKey, recipient);
        // Encrypts from user to recipient, with the CA as the chain. The answer must name the
        // recipient's serial in hex.
        JsonObject encrypted = call("cipher", "encrypt_document", b64(DOC), loadKey("user", "user-key"), b64(recipient), b64(PKI.ca), "", "");
        assertEquals(recipient.getSerialNumber().toString(16), encrypted.get("recipient_serial_number").getAsString(), encrypted.toString());
        JsonObject decrypted = call("cipher", "decrypt_document", encrypted.get("encrypted_64").getAsString(), loadKey("recipient", "recipient-key"));
        assertEquals(b64(DOC), decrypted.get("data_64").getAsString(), decrypted.toString());
        // The sender's own key must not decrypt what was made for the recipient.
        assertFalse(call("cipher", "decrypt_document", encrypted.get("encrypted_64").getAsString(), loadKey("user", "user-key"))
                .get("success").getAsBoolean());

        // a certificate that has expired is refused as the recipient, and as the sender when decrypting
        long now = System.currentTimeMillis();
        KeyPair expiredKey = TestPki.keyPair();
        // Valid from fifty minutes ago (3,000,000 ms) to ten minutes ago (600,000 ms), with the
        // current millisecond count as serial, signed by the CA.
        X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(PKI.ca,
                BigInteger.valueOf(now), new Date(now - 3000_000L), new Date(now - 600_000L),
                new javax.security.auth.x500.X500Principal("CN=Expired"), expiredKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(TestPki.BC).build(PKI.caKey.getPrivate())));
        writeKey("expired", "expired-key", expiredKey, expired);
        // Encryption for an expired recipient must be refused with the message about the
        // recipient's certificate path.
        assertTrue(call("cipher", "encrypt_document", b64(DOC), loadKey("user", "user-key"), b64(expired), b64(PKI.ca), "", "")
                .get("message").getAsString().startsWith("Неудалось верифицировать путь сертификат получателя"));
        // An expired sender can still encrypt. The refusal comes only at decryption, with the
        // message about the sender's path.
        String fromExpired = call("cipher", "encrypt_document", b64(DOC), loadKey("expired", "expired-key"), b64(recipient), b64(PKI.ca), "", "")
                .get("encrypted_64").getAsString();
        assertTrue(call("cipher", "decrypt_document", fromExpired, loadKey("recipient", "recipient-key"))
                .get("message").getAsString().startsWith("Неудалось верифицировать путь сертификат отправителя"));
    }

    @Test
    void tunnelToTheStandInServer() throws Exception {
        KeyPair serverKey = TestPki.keyPair();
        long now = System.currentTimeMillis();
        // Valid from a minute ago to a day ahead, with DNS name localhost in the subject
        // alternative name, the host the origin names.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(PKI.ca, BigInteger.valueOf(now),
                new Date(now - 60_000L), new Date(now + 86_400_000L), new javax.security.auth.x500.X500Principal("CN=Tunnel"), serverKey.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate serverCert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(TestPki.BC).build(PKI.caKey.getPrivate())));
        // An echo server on loopback at a free port with backlog 5. It serves one connection and
        // copies input back until the client closes.
        try (ServerSocket echo = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception ignored) {
                }
            });
            echoThread.setDaemon(true);
            echoThread.start();
            // Destination 1 maps to the echo server, and no other destination exists.
            TunnelServer server = new TunnelServer(0, serverKey.getPrivate(), serverCert,
                    Map.of(1, new InetSocketAddress("127.0.0.1", echo.getLocalPort())));
            Thread serverThread = new Thread(server::serve);
            serverThread.setDaemon(true);
            serverThread.start();
            // the tunnel's own root, as a user names it
            File roots = new File(home, "tunnel-roots.der");
            Files.write(roots.toPath(), PKI.ca.getEncoded());
            // tunnel.roots.file names a DER file holding PKI.ca, the issuer of the tunnel
            // certificate.
            System.setProperty("tunnel.roots.file", roots.getPath());
            // Maps localhost, by the hex of its bytes, to the tunnel server's address.
            System.setProperty("tunnel." + Hex.toHexString("localhost".getBytes()), "127.0.0.1:" + server.getPort());
            Kernel.CONTEXT.put("origin", "http://localhost");
            try {
                String id = loadKey("user", "user-key");
                // Destination 2 is not in the server's map, so creating that tunnel must fail.
                JsonObject unknownDestination = call("tunnel", "create_tunnel", "2", id);
                assertFalse(unknownDestination.get("success").getAsBoolean());
                // A working tunnel answers with a local host and port to connect to.
                JsonObject address = call("tunnel", "create_tunnel", "1", id);
                assertEquals("127.0.0.1", address.get("host").getAsString(), address.toString());
                try (Socket s = new Socket("127.0.0.1", address.get("port").getAsInt())) {
                    s.getOutputStream().write("ping through the tunnel".getBytes(StandardCharsets.UTF_8));
                    // 23 is the length of the sent text, so readNBytes returns once the whole echo
                    // has arrived.
                    assertEquals("ping through the tunnel", new String(s.getInputStream().readNBytes(23), StandardCharsets.UTF_8));
                }
            } finally {
                // Cleared so that later tests do not pick up this roots file. The localhost
                // property and the origin stay set.
                System.clearProperty("tunnel.roots.file");
                server.close();
            }
        }
    }

    @Test
    void unknownIdAndKeyOfTheWrongTypeRefused() throws Exception {
        // An id no session holds is refused with one reason. A trust-store id, the wrong type for
        // signing, is refused with another.
        assertEquals("Ключ по идентификатору не найден",
                call("pkcs7", "create_pkcs7", b64(DOC), "no-such-id", "").get("reason").getAsString());
        assertEquals("Несоответствующий ключу идентификатор",
                call("pkcs7", "create_pkcs7", b64(DOC), trustStoreId, "").get("reason").getAsString());
    }
}
