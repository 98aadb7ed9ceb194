/*
 * Mutable text form of one signer of a PKCS#7 document, mirroring the signer results that PkiTest
 * reads: the carried chain, the trusted root it reached, digest and signature, signing time,
 * revocation and OCSP timing, policy identifiers and an optional time-stamp view. The setters
 * store values as given, without checks. Boolean flags start false, so a flag that nobody set
 * reads as not verified.
 */
package uz.yt.cams.pki.view;

import java.util.List;

/**
 * One signer of a PKCS#7 document as strings.
 */
public class Pkcs7SignerInfoView {

    /**
     * An array rather than a single view, because a signer carries its chain; in PkiTest the
     * matching result holds two entries, the signer's certificate and the CA's.
     */
    private CertificateView[] certificate;
    /**
     * Distinct from the chain check in certificateVerified; PkiTest sees it turn false once the
     * status source reports a revocation before the signing time.
     */
    private boolean certificateValidAtSigningTime;
    private boolean certificateVerified;
    private CertificateView trustedCertificate;
    private String digest;
    /**
     * The failure as text, for example a signature stripped of its certificates yields "Signer
     * certificate is not attached" in the matching result.
     */
    private String exception;
    private RevokedStatusInfoView revokedStatusInfo;
    private String signature;
    private SignerIdView signerId;
    private String signingTime;
    private String OCSPResponse;
    private String statusUpdatedAt;
    private String statusNextUpdateAt;
    private boolean verified;
    /**
     * Stored by reference, not copied, so later changes to the caller's list show through.
     */
    private List<String> policyIdentifiers;
    /**
     * Null unless set; the nested view carries the time-stamp token's own chain and status.
     */
    private TimeStampInfoView timeStampInfo;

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

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setRevokedStatusInfo(RevokedStatusInfoView revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignerId(SignerIdView signerId) {
        this.signerId = signerId;
    }

    public void setSigningTime(String signingTime) {
        this.signingTime = signingTime;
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

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setPolicyIdentifiers(List<String> policyIdentifiers) {
        this.policyIdentifiers = policyIdentifiers;
    }

    public void setTimeStampInfo(TimeStampInfoView timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
    }
}
