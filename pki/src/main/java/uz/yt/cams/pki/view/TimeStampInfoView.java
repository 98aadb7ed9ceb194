/*
 * Adds to the token view the same chain, trust, revocation and OCSP timing fields that
 * Pkcs7SignerInfoView carries for a signer, here for the time-stamp authority's certificate, plus
 * a digestVerified flag. PkiTest checks the matching result for a verified token, digest and
 * certificate after stamping. The setters store values as given.
 */
package uz.yt.cams.pki.view;

/**
 * A time-stamp token with its certificate chain and status, as strings.
 */
public class TimeStampInfoView extends TimeStampBasicInfoView {

    /**
     * The token signer's chain, kept as an array just like the signer view's.
     */
    private CertificateView[] certificate;
    private boolean certificateValidAtSigningTime;
    private boolean certificateVerified;
    private CertificateView trustedCertificate;
    /**
     * Kept apart from the inherited verified flag; PkiTest asserts the two separately on the
     * matching result, so one can hold without the other.
     */
    private boolean digestVerified;
    private RevokedStatusInfoView revokedStatusInfo;
    private String OCSPResponse;
    private String statusUpdatedAt;
    private String statusNextUpdateAt;

    public void setCertificate(CertificateView[] certificate) {
        this.certificate = certificate;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public void setTrustedCertificate(CertificateView trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public void setDigestVerified(boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

    public void setRevokedStatusInfo(RevokedStatusInfoView revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public void setOCSPResponse(String OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
    }

    public void setStatusUpdatedAt(String statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public void setStatusNextUpdateAt(String statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }
}
