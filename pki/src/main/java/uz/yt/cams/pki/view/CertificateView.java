/*
 * Mutable text form of one certificate: serial, subject, issuer and validity bounds as strings,
 * plus nested public-key and signature views. The setters store exactly what they receive, with no
 * parsing, format checks or null checks.
 */
package uz.yt.cams.pki.view;

/**
 * A certificate as strings.
 */
public class CertificateView {

    private String serialNumber;
    private String subjectName;
    private String validFrom;
    private String validTo;
    private String issuerName;
    /**
     * The nested views are kept by reference, so later changes to a passed object show through
     * here.
     */
    private PublicKeyInfoView publicKey;
    private SignatureInfoView signature;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setPublicKey(PublicKeyInfoView publicKey) {
        this.publicKey = publicKey;
    }

    public void setSignature(SignatureInfoView signature) {
        this.signature = signature;
    }
}
