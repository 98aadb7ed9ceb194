/*
 * Writes an encrypted envelope for one recipient. createEnvelop agrees a shared secret between the
 * sender's private key and the recipient's public key, then hashes a fresh 32-byte random seed
 * followed by that secret into the symmetric key. It encrypts the document with the inherited
 * gostEncryptPKCS7Padding and digests the plaintext as a checksum. The output is magic, version
 * and five int lengths, then sender certificate, recipient serial in hex, seed, ciphertext and
 * checksum, the layout DocumentDecrypter.getEnvelopInfo reads.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import uz.yt.pkix.DefaultAlgParams;

public class DocumentEncrypter extends MessageEncrypter {
    private final static String DIGEST_ALG = DefaultAlgParams.getDefaultDigestAlg();
    private final static int ENVELOP_MAGIC = 0xdeadc0de;
    private final static int ENVELOP_VERSION = 2;
    protected Provider provider;
    protected X509Certificate certificate;
    protected PrivateKey privateKey;

    public DocumentEncrypter(Provider provider, X509Certificate certificate, PrivateKey privateKey) {
        this.provider = provider;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public byte[] createEnvelop(X509Certificate recipient, byte[] document) throws NoSuchAlgorithmException,
            InvalidKeyException, CertificateEncodingException,
            IOException {
        KeyAgreement ka = null;

        // Key agreement needs both keys of the same algorithm; otherwise ka stays null and an
        // InvalidKeyException is thrown.
        if (privateKey.getAlgorithm().equals(recipient.getPublicKey().getAlgorithm())) {
            ka = KeyAgreement.getInstance(DefaultAlgParams.getDefaultKeyExchangeAlg(privateKey.getAlgorithm()), provider);
        }

        if (ka == null) {
            throw new InvalidKeyException("Несоответствующий закрытый или открытый ключ");
        }

        ka.init(privateKey);
        ka.doPhase(recipient.getPublicKey(), true);
        byte[] key_b = ka.generateSecret();
        SecureRandom random = new SecureRandom();
        // The random seed gives each envelope a different key even for the same key pair, and it
        // is stored in clear so the recipient can rebuild the key.
        byte[] seed = random.generateSeed(32);
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);

        digest.update(seed);
        digest.update(key_b);
        byte[] cryptKeyA = digest.digest();
        digest.reset();
        digest.update(document);
        // The checksum covers the plaintext, so the recipient can only check it after decrypting.
        byte[] checksum = digest.digest();
        byte[] encrypted = gostEncryptPKCS7Padding(document, cryptKeyA);
        byte[] senderCert = certificate.getEncoded();
        // The serial is written as hex text; for example, serial 255 becomes "ff", two bytes.
        byte[] recipSN = recipient.getSerialNumber().toString(16).getBytes();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(ENVELOP_MAGIC);
        dos.writeInt(ENVELOP_VERSION);
        // Lengths come before the data so the reader can size each block, and their order must
        // match the reader's.
        dos.writeInt(senderCert.length);
        dos.writeInt(recipSN.length);
        dos.writeInt(seed.length);
        dos.writeInt(encrypted.length);
        dos.writeInt(checksum.length);
        dos.write(senderCert, 0, senderCert.length);
        dos.write(recipSN, 0, recipSN.length);
        dos.write(seed, 0, seed.length);
        dos.write(encrypted, 0, encrypted.length);
        dos.write(checksum, 0, checksum.length);
        dos.flush();
        return bos.toByteArray();
    }
}
