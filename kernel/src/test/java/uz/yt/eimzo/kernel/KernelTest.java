/*
 * Exercises, through Kernel's JSON calls, the plugins that need no key file or card: disk listing,
 * the random seed, certificate info and verification against an issuer, key-pair generation with
 * PKCS#10 requests, PKCS#7 info for attached and detached signatures, the ID-card reader list, and
 * call routing with argument checks. Two tests bypass the plugins: one pins the TagLengthValue
 * byte layout, the other checks OfflineCertificateStatusProvider against a CRL built by
 * Kernel.crl. Certificates come from one TestPki, and no test relies on another having run, so
 * order does not matter.
 */
package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.*;
import static uz.yt.eimzo.kernel.Kernel.call;
import static uz.yt.eimzo.kernel.Kernel.process;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.TestPki;
import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;
import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

class KernelTest {

    static final TestPki PKI = new TestPki("CN=Kernel Root");
    /**
     * Cyrillic text in UTF-8, so document comparisons run on multi-byte content rather than ASCII.
     */
    static final byte[] DOC = "документ".getBytes(StandardCharsets.UTF_8);

    static String b64(X509Certificate c) throws Exception {
        return Base64.toBase64String(c.getEncoded());
    }

    @Test
    void certkeyListsDisks() throws Exception {
        JsonObject r = call("certkey", "list_disks");
        assertTrue(r.get("success").getAsBoolean());
        // Only the home folder is checked, because the file-system roots differ between machines.
        assertTrue(r.get("disks").toString().contains(System.getProperty("user.home")));
    }

    @Test
    void randseedGivesAPackedSeed() throws Exception {
        JsonObject r = call("randseed", "get", "netconf");
        assertTrue(r.get("success").getAsBoolean(), r.toString());
        // The seed comes back as Base64, and its first decoded byte must be -16 (0xF0). Any
        // purpose other than netconf must be refused.
        assertEquals((byte) -16, Base64.decode(r.get("seed").getAsString())[0]);
        assertFalse(call("randseed", "get", "other").get("success").getAsBoolean());
    }

    @Test
    void x509CertificateInfoAndVerification() throws Exception {
        X509Certificate user = PKI.issue("CN=Info User,O=Test", TestPki.keyPair().getPublic(), null, null);
        JsonObject info = call("x509", "get_certificate_info", b64(user)).getAsJsonObject("certificateInfo");
        assertEquals(user.getSerialNumber().toString(16), info.get("serialNumber").getAsString());
        // The issuer name is the subject of TestPki's CA certificate.
        assertEquals("CN=Test CA", info.get("issuerName").getAsString());
        assertTrue(call("x509", "verify_certificate", b64(user), b64(PKI.ca)).get("success").getAsBoolean());
        // Checking against the root instead of the issuing CA must fail the signature check. The
        // failure is reported by the exception's simple class name.
        JsonObject wrong = call("x509", "verify_certificate", b64(user), b64(PKI.root));
        assertFalse(wrong.get("success").getAsBoolean());
        assertEquals("SignatureException", wrong.get("exception").getAsString());
    }

    @Test
    void pkcs10FromAGeneratedKeyPair() throws Exception {
        // The key pair stays in a session, and later calls pass its id in place of the key.
        JsonObject kp = call("pkcs10", "generate_keypair", "EC", "");
        assertEquals("KEY_PAIR", kp.get("type").getAsString());
        String id = kp.get("id").getAsString();

        String plain = call("pkcs10", "create_pkcs10", id, "CN=Request,O=Test", "").get("pkcs10_64").getAsString();
        // With no policy OIDs the request has no attributes. A comma-separated OID list adds
        // exactly one attribute, and a malformed OID such as 1.2.x fails the call.
        assertEquals(0, new PKCS10CertificationRequest(Base64.decode(plain)).getAttributes().length);
        String withPolicy = call("pkcs10", "create_pkcs10", id, "CN=Request,O=Test", "1.2.3.4, 1.2.3.5").get("pkcs10_64").getAsString();
        assertEquals(1, new PKCS10CertificationRequest(Base64.decode(withPolicy)).getAttributes().length);
        assertFalse(call("pkcs10", "create_pkcs10", id, "CN=Request", "1.2.x").get("success").getAsBoolean());

        java.io.StringWriter pem = new java.io.StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            w.writeObject(new PKCS10CertificationRequest(Base64.decode(withPolicy)));
        }
        // PEM text and bare Base64 must both be accepted. Each must come back as the same Base64
        // DER, with a verified signature and an unchanged subject.
        for (String input : new String[]{pem.toString(), withPolicy}) {
            JsonObject info = call("pkcs10", "get_pkcs10_info", input);
            assertEquals(withPolicy, info.get("pkcs10_64").getAsString());
            assertTrue(info.getAsJsonObject("info").get("verified").getAsBoolean());
            assertEquals("CN=Request,O=Test", info.getAsJsonObject("info").get("subjectName").getAsString());
        }
        assertFalse(call("pkcs10", "get_pkcs10_info", "not a request").get("success").getAsBoolean());
    }

    @Test
    void pkcs7InfoOfAttachedAndDetachedDocuments() throws Exception {
        KeyPair key = TestPki.keyPair();
        X509Certificate user = PKI.issue("CN=Signer", key.getPublic(), null, null);
        DocumentSigner signer = new DocumentSigner(TestPki.BC, new X509Certificate[]{user, PKI.ca}, key.getPrivate());
        // true embeds the document, and the info must return it as Base64. The signer is
        // identified by serial number in lowercase hex, as BigInteger.toString(16) gives it.
        JsonObject attached = call("pkcs7", "get_pkcs7_attached_info", Base64.toBase64String(signer.getPkcs7(DOC, true)), "")
                .getAsJsonObject("pkcs7Info");
        assertEquals(Base64.toBase64String(DOC), attached.get("documentBase64").getAsString());
        JsonObject signerView = attached.getAsJsonArray("signers").get(0).getAsJsonObject();
        assertTrue(signerView.get("verified").getAsBoolean());
        assertEquals(user.getSerialNumber().toString(16), signerView.getAsJsonObject("signerId").get("serialNumber").getAsString());

        // For a detached signature the document goes first, before the PKCS#7.
        JsonObject detached = call("pkcs7", "get_pkcs7_detached_info", Base64.toBase64String(DOC),
                Base64.toBase64String(signer.getPkcs7(DOC, false)), "").getAsJsonObject("pkcs7Info");
        assertTrue(detached.getAsJsonArray("signers").get(0).getAsJsonObject().get("verified").getAsBoolean());
    }

    @Test
    void idcardListsTheStandInReader() throws Exception {
        JsonObject r = call("idcard", "list_readers");
        // The first reader listed must be named Virtual ID-card reader 0.
        assertEquals("Virtual ID-card reader 0", r.getAsJsonArray("readers").get(0).getAsString());
    }

    @Test
    void routingOfCalls() throws Exception {
        // A null from process means no function matched, either because the name is unknown or
        // because a known name got too many arguments.
        assertNull(process("x509", "no_such_function"));
        assertNull(process("x509", "get_certificate_info", "a", "b"));
        // A blank argument does reach the function, and it is refused with a reason naming
        // argument #0.
        JsonObject blank = call("x509", "get_certificate_info", " ");
        assertFalse(blank.get("success").getAsBoolean());
        assertEquals("Обнаружен недействительный аргумент #0", blank.get("reason").getAsString());
        // an optional argument sent as null is not given
        assertEquals("KEY_PAIR", call("pkcs10", "generate_keypair", "EC", null).get("type").getAsString());
        // The API doc is text that lists function names in quotes. randseed has none and returns
        // null.
        String apiDoc = Kernel.plugin("x509").getApiDoc();
        assertTrue(apiDoc.contains("\"get_certificate_info\"") && apiDoc.contains("\"verify_certificate\""));
        assertNull(Kernel.plugin("randseed").getApiDoc());
    }

    @Test
    void tagLengthValueEncodesShortAndLongLengths() {
        // Short form: tag 5, then the length 2 in one byte, then the two value bytes.
        assertArrayEquals(new byte[]{5, 2, 1, 2}, TagLengthValue.encode((byte) 5, new byte[]{1, 2}));
        byte[] longValue = TagLengthValue.encode((byte) 1, new byte[300]);
        // 300 is 0x012C and needs two length bytes, so the header is 0x82 followed by 1 and 44,
        // and the total is 1 + 3 + 300 = 304 bytes.
        assertArrayEquals(new byte[]{1, (byte) 0x82, 1, 44}, java.util.Arrays.copyOf(longValue, 4));
        assertEquals(304, longValue.length);
        // The two 3-byte parts are concatenated into six value bytes under tag 0xF0, so the length
        // byte is 6.
        assertArrayEquals(new byte[]{(byte) 0xF0, 6, 1, 1, 9, 2, 1, 8},
                TagLengthValue.encodeVector((byte) -16, new byte[]{1, 1, 9}, new byte[]{2, 1, 8}));
    }

    @Test
    void offlineStatusFromACrl() throws Exception {
        X509Certificate good = PKI.issue("CN=Good", TestPki.keyPair().getPublic(), null, null);
        X509Certificate bad = PKI.issue("CN=Bad", TestPki.keyPair().getPublic(), null, null);
        // The revocation is one minute in the past. It is compared below in whole seconds, because
        // CRL dates carry no milliseconds.
        Date at = new Date(System.currentTimeMillis() - 60_000L);
        OfflineCertificateStatusProvider status = new OfflineCertificateStatusProvider(TestPki.BC,
                Kernel.crl(PKI.ca, PKI.caKey.getPrivate(), bad.getSerialNumber(), at));
        CertificateIdInfo goodId = new CertificateIdInfo(PKI.ca, good);
        CertificateIdInfo badId = new CertificateIdInfo(PKI.ca, bad);
        // This pairs good with the root as issuer, but the root did not sign the CRL. The status
        // must therefore come out not valid, with an exception recorded.
        CertificateIdInfo otherIssuer = new CertificateIdInfo(PKI.root, good);
        // One check call fills all three ids. A valid status carries the CRL's next-update time.
        status.check(java.util.Arrays.asList(goodId, badId, otherIssuer));
        assertTrue(goodId.isStatusValid());
        assertNotNull(goodId.getStatusNextUpdateAt());
        assertFalse(badId.isStatusValid());
        assertEquals(at.getTime() / 1000, badId.getRevokedStatusInfo().getRevocationTime().getTime() / 1000);
        assertEquals("CRLReason: keyCompromise", badId.getRevokedStatusInfo().getCrlReason());
        assertFalse(otherIssuer.isStatusValid());
        assertNotNull(otherIssuer.getException());
    }
}
