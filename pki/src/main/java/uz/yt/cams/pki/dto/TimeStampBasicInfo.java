/*
 * Mutable record of a time-stamp token's fields: signer id, policy OID, time, hash algorithm,
 * serial number, TSA name, message-imprint algorithm and digest, plus a verification flag and any
 * exception. Most fields are protected, so TimeStampInfo can reach them directly.
 * ModelViewConverter reads signer id, policy, time, hash algorithm, serial and imprint fields
 * without null checks, so these must be set before conversion.
 */
package uz.yt.cams.pki.dto;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerId;

public class TimeStampBasicInfo {

    /**
     * Created with the object and never null. The getter returns the live list, so adding through
     * it changes this object. Appends keep insertion order and accept duplicates.
     */
    private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    protected SignerId signerId;
    protected ASN1ObjectIdentifier tsaPolicy;
    protected Date time;
    protected AlgorithmIdentifier hashAlgorithm;
    protected BigInteger serialNumber;
    protected String tsa;
    protected ASN1ObjectIdentifier messageImprintAlgOID;
    protected byte[] messageImprintDigest;
    /**
     * False until set, and the exception stays null unless a failure is recorded.
     */
    private boolean verified = false;
    private Exception exception;

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void addCertificates(X509Certificate certificate) {
        this.certificates.add(certificate);
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public void setSignerId(SignerId signerId) {
        this.signerId = signerId;
    }

    public ASN1ObjectIdentifier getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(ASN1ObjectIdentifier tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getTsa() {
        return tsa;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public ASN1ObjectIdentifier getMessageImprintAlgOID() {
        return messageImprintAlgOID;
    }

    public void setMessageImprintAlgOID(ASN1ObjectIdentifier messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public byte[] getMessageImprintDigest() {
        return messageImprintDigest;
    }

    public void setMessageImprintDigest(byte[] messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
