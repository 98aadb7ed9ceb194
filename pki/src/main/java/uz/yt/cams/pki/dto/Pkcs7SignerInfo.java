/*
 * Holds one signer's results as plain mutable state: only signerId is fixed by the constructor,
 * and every other field is filled in later through its setter by the code that verifies the
 * signer. Getters and setters pass arrays, lists and dates by reference without copying, so a
 * caller that changes a returned array or list changes the stored one.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.SignerId;

/**
 * What the verifiers found about one signer: its signature and digest, its certificate chain
 * (the signer's certificate first), the checks passed and the certificate status.
 */
public class Pkcs7SignerInfo {

    /**
     * Set once by the constructor; as a CMS SignerId it names the signer by issuer and serial or
     * by key identifier.
     */
    private final SignerId signerId;
    private byte[] signature;
    private byte[] digest;
    private Date signingTime;
    private AttributeTable unsignedAttributes;
    /**
     * Holds the whole chain with the signer's own certificate at index 0; it is null until
     * setCertificate is called.
     */
    private X509Certificate[] certificate;
    private X509Certificate trustedCertificate;
    /**
     * All three flags start false, so a signer whose checks never ran reads as not verified.
     */
    private boolean verified = false;
    private boolean certificateVerified = false;
    private boolean certificateValidAtSigningTime = false;
    /**
     * Stays null until set, which a caller can tell apart from an empty list.
     */
    private List<String> policyIdentifiers;
    private TimeStampInfo timeStampInfo;
    /**
     * Raw response bytes as the setter stored them; nothing in this class parses them.
     */
    private byte[] OCSPResponse;
    /**
     * Both status dates stay null until a status check sets them.
     */
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private RevokedStatusInfo revokedStatusInfo;
    /**
     * Only stores an exception for a caller to read; nothing in this class throws it.
     */
    private Exception exception;

    public Pkcs7SignerInfo(SignerId signerId) {
        this.signerId = signerId;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    /**
     * Signature value bytes are returned as stored, without copying.
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public AttributeTable getUnsignedAttributes() {
        return unsignedAttributes;
    }

    public void setUnsignedAttributes(AttributeTable unsignedAttributes) {
        this.unsignedAttributes = unsignedAttributes;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change this object.
     */
    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public List<String> getPolicyIdentifiers() {
        return policyIdentifiers;
    }

    public void setPolicyIdentifiers(List<String> policyIdentifiers) {
        this.policyIdentifiers = policyIdentifiers;
    }

    public TimeStampInfo getTimeStampInfo() {
        return timeStampInfo;
    }

    public void setTimeStampInfo(TimeStampInfo timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
    }

    public byte[] getOCSPResponse() {
        return OCSPResponse;
    }

    public void setOCSPResponse(byte[] OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
