package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

public class CertificateIdInfo {

    private final X509Certificate issuerCertificate;
    private final X509Certificate subjectCertificate;
    private Exception exception;
    /**
     * Held and returned by reference, not copied.
     */
    private byte[] OCSPResponse;
    /**
     * Stays false until a check sets it.
     */
    private boolean statusValid = false;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private RevokedStatusInfo revokedStatusInfo;

    public CertificateIdInfo(X509Certificate issuerCertificate, X509Certificate subjectCertificate) {
        this.issuerCertificate = issuerCertificate;
        this.subjectCertificate = subjectCertificate;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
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

    @Override
    public int hashCode() {
        // Seed 7 with multiplier 97; when both certificates are null, Objects.hashCode gives 0, so
        // the hash is 97*7 = 679 and then 97*679 = 65863.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.issuerCertificate);
        hash = 97 * hash + Objects.hashCode(this.subjectCertificate);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an instance never equals a subclass instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateIdInfo other = (CertificateIdInfo) obj;
        if (!Objects.equals(this.issuerCertificate, other.issuerCertificate)) {
            return false;
        }
        if (!Objects.equals(this.subjectCertificate, other.subjectCertificate)) {
            return false;
        }
        return true;
    }

}
