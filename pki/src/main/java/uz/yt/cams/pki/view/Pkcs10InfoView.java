/*
 * Mutable text form of a PKCS#10 request: its subject name, nested signature and public-key views,
 * and whether the request checked out; the flag stays false until setVerified(true).
 */
package uz.yt.cams.pki.view;

/**
 * A PKCS#10 request as strings.
 */
public class Pkcs10InfoView {

    private String subjectName;
    private SignatureInfoView signature;
    private PublicKeyInfoView publicKey;
    private boolean verified;

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setSignature(SignatureInfoView signature) {
        this.signature = signature;
    }

    public void setPublicKey(PublicKeyInfoView publicKey) {
        this.publicKey = publicKey;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
