/*
 * Reads and opens the binary envelope written by DocumentEncrypter. getEnvelopInfo parses a header
 * of seven big-endian ints (magic, version, then the lengths of sender certificate, recipient
 * serial, seed, ciphertext and checksum), followed by those five byte blocks. openEnvelop rebuilds
 * the sender's symmetric key through key agreement between this private key and the sender's
 * public key, hashing the seed and then the shared secret. It then decrypts and compares a digest
 * of the plaintext with the stored checksum.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.Arrays;

import uz.yt.cams.pki.dto.EnvelopInfo;
import uz.yt.cams.pki.exception.DecryptionException;
import uz.yt.cams.pki.exception.EnvelopFormatException;
import uz.yt.pkix.DefaultAlgParams;

public class DocumentDecrypter extends MessageDecrypter {
    private final static String DIGEST_ALG = DefaultAlgParams.getDefaultDigestAlg();
    /**
     * Must equal the value DocumentEncrypter writes, since each class keeps its own copy.
     */
    private final static int ENVELOP_MAGIC = 0xdeadc0de;
    private final static int ENVELOP_VERSION = 2;
    protected Provider provider;
    protected PrivateKey privateKey;

    public DocumentDecrypter(Provider provider, PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }

    public static EnvelopInfo getEnvelopInfo(byte[] envelop) throws EnvelopFormatException {
        try {

            ByteArrayInputStream bis = new ByteArrayInputStream(envelop);
            DataInputStream dis = new DataInputStream(bis);
            int magic = dis.readInt();
            int version = dis.readInt();
            if (magic != ENVELOP_MAGIC) {
                throw new Exception("Неверный формат зашифрованных данных");
            }

            if (version != ENVELOP_VERSION) {
                throw new Exception("Неверная версия формата зашифрованных данных");
            }

            int certSize = dis.readInt();
            int snSize = dis.readInt();
            int seedSize = dis.readInt();
            int encryptedSize = dis.readInt();
            int checksumSize = dis.readInt();
            // The lengths are summed as long so that large values cannot wrap around int and slip
            // past the check. For example, a 1000-byte envelope leaves 972 bytes after the 28-byte
            // header, so lengths summing to 973 are rejected, while extra trailing bytes are
            // allowed.
            if (certSize < 0 || snSize < 0 || seedSize < 0 || encryptedSize < 0 || checksumSize < 0
                    || (long) certSize + snSize + seedSize + encryptedSize + checksumSize > dis.available()) {
                throw new Exception("Неверный формат зашифрованных данных");
            }
            byte[] certificate = new byte[certSize];
            dis.read(certificate);
            byte[] sn = new byte[snSize];
            dis.read(sn);
            byte[] seed = new byte[seedSize];
            dis.read(seed);
            byte[] encrypted = new byte[encryptedSize];
            dis.read(encrypted);
            byte[] checksum = new byte[checksumSize];
            dis.read(checksum);
            X509CertificateHolder cert = new X509CertificateHolder(certificate);
            // The serial number arrives as hexadecimal text, the form DocumentEncrypter writes
            // with toString(16).
            String snHex = new String(sn);
            BigInteger serialNumber = new BigInteger(snHex, 16);
            return new EnvelopInfo(version, cert, serialNumber, seed, encrypted, checksum);
        } catch (Throwable t) {
            // Any failure, such as truncated input or a certificate or serial that will not parse,
            // becomes an EnvelopFormatException carrying the cause's message.
            throw new EnvelopFormatException(t.getMessage(), t);
        }
    }

    public byte[] openEnvelop(EnvelopInfo encryptedInfo) throws DecryptionException {
        try {
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(encryptedInfo.getSenderCertificate());

            KeyAgreement kb = null;

            // Both keys must name the same algorithm; otherwise kb stays null and a
            // DecryptionException is raised below.
            if (privateKey.getAlgorithm().equals(cert.getPublicKey().getAlgorithm())) {
                kb = KeyAgreement.getInstance(DefaultAlgParams.getDefaultKeyExchangeAlg(privateKey.getAlgorithm()), provider);
            }

            if (kb == null) {
                throw new DecryptionException("Несоответствующий закрытый или открытый ключ");
            }
            kb.init(privateKey);
            // Key agreement is symmetric: this private key with the sender's public key yields the
            // same secret that createEnvelop got from the sender's private key with the
            // recipient's public key.
            kb.doPhase(cert.getPublicKey(), true);

            byte[] key_a = kb.generateSecret();
            MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);

            // Seed first, then secret, the same order as the encrypter; any other order gives a
            // different key.
            digest.update(encryptedInfo.getSeed());
            digest.update(key_a);
            byte[] cryptKeyB = digest.digest();
            byte[] message = gostDecryptPKCS7Padding(encryptedInfo.getEncrypted(), cryptKeyB);
            // Resetting lets the same digest object be reused, so the checksum covers only the
            // decrypted message.
            digest.reset();
            digest.update(message);
            byte[] computedChecksum = digest.digest();
            // A mismatch means a wrong key or altered data, and the message is not returned.
            if (!Arrays.areEqual(encryptedInfo.getChecksum(), computedChecksum)) {
                throw new Exception("Данные повреждены");
            }
            return message;
        } catch (Throwable t) {
            throw new DecryptionException(t.getMessage(), t);
        }
    }
}
