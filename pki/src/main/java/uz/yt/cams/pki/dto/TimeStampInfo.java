/*
 * Extends the basic time-stamp record with a certificate array, OCSP status data, revocation
 * details, a trusted certificate and three verification flags. Each flag starts false and each
 * other added field starts null. The converter reads the certificate array below, not the
 * inherited certificates list.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

public class TimeStampInfo extends TimeStampBasicInfo {

    /**
     * May stay null; the converter then leaves the view's certificate field null.
     */
    private X509Certificate[] certificate;
    private byte[] OCSPResponse;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    /**
     * Digest, certificate and validity-at-signing-time results are independent flags; each is
     * false until set.
     */
    private boolean digestVerified = false;
    private boolean certificateVerified = false;
    /**
     * Optional; the converter adds a trusted-certificate view only when this is non-null.
     */
    private X509Certificate trustedCertificate;
    private boolean certificateValidAtSigningTime = false;
    private RevokedStatusInfo revokedStatusInfo;

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public boolean isDigestVerified() {
        return digestVerified;
    }

    public void setDigestVerified(boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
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

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }
}
