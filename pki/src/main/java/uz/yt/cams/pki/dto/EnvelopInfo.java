/*
 * Immutable holder for the parts of an envelope: a version number, the sender's certificate
 * holder, the recipient's serial number, a seed, the encrypted payload and a checksum. The arrays
 * are stored and returned by reference, so a caller who changes one changes what this object
 * reports. The class has no equals or hashCode of its own, so two instances are equal only if they
 * are the same object.
 */
package uz.yt.cams.pki.dto;

import java.math.BigInteger;

import org.bouncycastle.cert.X509CertificateHolder;

public class EnvelopInfo {

    private final int version;
    private final X509CertificateHolder senderCertificate;
    private final BigInteger recipientSerialNumber;
    private final byte[] seed;
    private final byte[] encrypted;
    private final byte[] checksum;

    public EnvelopInfo(int version, X509CertificateHolder senderCertificate, BigInteger recipientSerialNumber, byte[] seed, byte[] encrypted, byte[] checksum) {
        this.version = version;
        this.senderCertificate = senderCertificate;
        this.recipientSerialNumber = recipientSerialNumber;
        this.seed = seed;
        this.encrypted = encrypted;
        this.checksum = checksum;
    }

    public int getVersion() {
        return version;
    }

    public X509CertificateHolder getSenderCertificate() {
        return senderCertificate;
    }

    public BigInteger getRecipientSerialNumber() {
        return recipientSerialNumber;
    }

    public byte[] getSeed() {
        return seed;
    }

    public byte[] getEncrypted() {
        return encrypted;
    }

    public byte[] getChecksum() {
        return checksum;
    }
}
