/*
 * Runs the ID-card jobs, in @Order, on the virtual card behind the idcard plugin's reader. The
 * steps are: a PKCS#10 request from the card's key, personalization with a certificate issued for
 * that request, a PKCS#7 signature, reading back the chain, encryption both ways with a key-file
 * party, and a tunnel failure after a saved PIN. State passes between steps through static fields:
 * cardId from setUp, request from step 1, cardCert from step 2. Each step depends on those before
 * it, so running one alone fails.
 */
package uz.yt.eimzo.kernel.plugin.idcard;

import static org.junit.jupiter.api.Assertions.*;
import static uz.yt.eimzo.kernel.Kernel.call;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;

import uz.yt.cams.pki.TestPki;
import uz.yt.eimzo.kernel.Kernel;
import uz.yt.eimzo.tunnel.server.TunnelServer;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DocumentCipher;
import uz.yt.cipher.EncryptedDocument;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;

/**
 * The ID-card jobs on the stand-in reader's virtual card, in order: the card lives as long as the
 * JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IDCardTest {

    static final String PIN = "1234";
    static final byte[] DOC = "документ".getBytes(StandardCharsets.UTF_8);
    static final TestPki PKI = new TestPki("CN=Card Root");
    /**
     * A JKS trust store holding only PKI.root, written to the working folder in setUp and deleted
     * in tearDown.
     */
    static final File TEST_TRUSTSTORE = new File(System.getProperty("user.dir"), "test-truststore.jks");
    static String cardId;
    static JcaPKCS10CertificationRequest request;
    static X509Certificate cardCert;

    @BeforeAll
    static void setUp() throws Exception {
        // One load_key session id, reused by every step.
        cardId = call("idcard", "load_key").get("id").getAsString();
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("root", PKI.root);
        try (OutputStream os = new FileOutputStream(TEST_TRUSTSTORE)) {
            jks.store(os, "12345678".toCharArray());
        }
    }

    @AfterAll
    static void tearDown() {
        TEST_TRUSTSTORE.delete();
    }

    static String b64(X509Certificate c) throws Exception {
        return Base64.toBase64String(c.getEncoded());
    }

    @Test
    @Order(1)
    void pkcs10MadeOnTheErasedCard() throws Exception {
        // A second load_key only checks the session type; its id is not used.
        assertEquals("IDCARD_EIMZO_KEY_STORE", call("idcard", "load_key").get("type").getAsString());
        // The card makes the request from the session id, the subject and one policy OID.
        JsonObject r = call("pkcs10", "create_pkcs10", cardId, "CN=Card Holder,O=Test", "1.2.3.4");
        request = new JcaPKCS10CertificationRequest(Base64.decode(r.get("pkcs10_64").getAsString()));
        // The signature must verify with the public key inside the request, which is the key the
        // card holds.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestPki.BC).build(request.getPublicKey())));
        assertEquals(1, request.getAttributes().length);
    }

    @Test
    @Order(2)
    void personalizeWithTheIssuedCertificate() throws Exception {
        // The certificate binds the public key from the request, so only this certificate matches
        // the card.
        cardCert = PKI.issue("CN=Card Holder,O=Test", request.getPublicKey(), null, null);
        // A PIN containing a non-digit must be refused with the reason that states the
        // 1-to-8-digit rule.
        assertEquals("PIN-код ID-карты должен состоять из цифр длинной от 1 до 8 (включительно)",
                call("idcard", "personalize", "12a4", b64(cardCert), b64(PKI.ca), b64(PKI.root)).get("reason").getAsString());
        X509Certificate other = PKI.issue("CN=Other", TestPki.keyPair().getPublic(), null, null);
        // A certificate for a different key must fail personalization.
        assertFalse(call("idcard", "personalize", PIN, b64(other), b64(PKI.ca), b64(PKI.root)).get("success").getAsBoolean());
        assertTrue(call("idcard", "personalize", PIN, b64(cardCert), b64(PKI.ca), b64(PKI.root)).get("success").getAsBoolean());
        // as a first signing with the PIN dialog would leave it
        IDCardPlugin.savePINCode(Hex.toHexString(cardCert.getSerialNumber().toByteArray()), PIN);
    }

    @Test
    @Order(3)
    void pkcs7SignedOnTheCard() throws Exception {
        // Signing uses the PIN saved in step 2, keyed by the hex of the serial's two's-complement
        // bytes.
        JsonObject r = call("pkcs7", "create_pkcs7", Base64.toBase64String(DOC), cardId, "");
        // The signer serial must come back in lowercase hex, as BigInteger.toString(16) gives it.
        assertEquals(cardCert.getSerialNumber().toString(16), r.get("signer_serial_number").getAsString(), r.toString());
        CMSSignedData signed = new CMSSignedData(Base64.decode(r.get("pkcs7_64").getAsString()));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The signature must verify with the issued certificate, and the signed content must be
        // the document, which shows the signature was attached.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(cardCert)));
        assertArrayEquals(DOC, (byte[]) signed.getSignedContent().getContent());
    }

    @Test
    @Order(4)
    void certificateChainFromTheCard() throws Exception {
        // The chain read from the card must hold the three certificates written by personalize, in
        // the order given: card, CA, root.
        var chain = call("x509", "get_certificate_chain", cardId).getAsJsonArray("certificates");
        assertEquals(List.of(b64(cardCert), b64(PKI.ca), b64(PKI.root)),
                List.of(chain.get(0).getAsString(), chain.get(1).getAsString(), chain.get(2).getAsString()));
    }

    @Test
    @Order(5)
    void cipherBetweenTheCardAndAKeyFile() throws Exception {
        KeyPair fileKey = TestPki.keyPair();
        X509Certificate fileCert = PKI.issue("CN=Key File", fileKey.getPublic(), null, null);
        DocumentCipher cipher = new DocumentCipher(TestPki.BC);

        // The card encrypts for the key-file certificate, with the CA passed as the chain.
        JsonObject encrypted = call("cipher", "encrypt_document", Base64.toBase64String(DOC), cardId, b64(fileCert), b64(PKI.ca), "", "");
        EncryptedDocument fromCard = cipher.read(Base64.decode(encrypted.get("encrypted_64").getAsString()));
        assertEquals(cardCert, fromCard.getParticipants().getSender());
        // The key-file side rebuilds the shared key from its own private key and the card
        // certificate, using ECDH_SHA256_X, and must recover the document.
        assertArrayEquals(DOC, cipher.decrypt(CipherUtil.makeSharedSecretKey(fileKey.getPrivate(), cardCert, KeyExchange.ECDH_SHA256_X), fromCard));

        // In the other direction, the key file encrypts for the card with GOST28147 in GCFB mode
        // and the same key exchange, and the card must decrypt it back to the document.
        byte[] forCard = cipher.encrypt(new Content(DOC), new Participants(fileCert, cardCert, KeyExchange.ECDH_SHA256_X, List.of(PKI.ca)),
                new CipherInfo(CipherEngine.GOST28147_D_A, new StreamModeInfo(Mode.GCFB, new byte[32])),
                CipherUtil.makeSharedSecretKey(fileKey.getPrivate(), cardCert, KeyExchange.ECDH_SHA256_X));
        JsonObject decrypted = call("cipher", "decrypt_document", Base64.toBase64String(forCard), cardId);
        assertEquals(Base64.toBase64String(DOC), decrypted.get("data_64").getAsString(), decrypted.toString());
    }

    @Test
    @Order(6)
    void failureAfterTheSavedPINIsAnsweredToThePage() throws Exception {
        KeyPair serverKey = TestPki.keyPair();
        // A tunnel server on a free port with no destinations, whose certificate the tunnel plugin
        // must refuse.
        TunnelServer server = new TunnelServer(0, serverKey.getPrivate(),
                PKI.issue("CN=Untrusted Tunnel", serverKey.getPublic(), null, null), Map.of());
        Thread serverThread = new Thread(server::serve);
        serverThread.setDaemon(true);
        serverThread.start();
        // The property named tunnel plus the hex of the bytes of localhost points that host at
        // this server's port.
        System.setProperty("tunnel." + Hex.toHexString("localhost".getBytes()), "127.0.0.1:" + server.getPort());
        // origin in the context names the page's host.
        Kernel.CONTEXT.put("origin", "http://localhost");
        try {
            // The card opens with the PIN saved in step 2, and the call then fails on the server
            // certificate. The test checks that the CertificateException reaches the page under
            // its name.
            JsonObject r = call("tunnel", "create_tunnel", "1", cardId);
            assertEquals("CertificateException", r.get("exception").getAsString(), r.toString());
        } finally {
            // The server is closed even when the assertion fails. Its thread is a daemon, so it
            // will not keep the JVM alive.
            server.close();
        }
    }
}
