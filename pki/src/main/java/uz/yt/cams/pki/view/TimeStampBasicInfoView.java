/*
 * Mutable text form of a time-stamp token's core data: the TSA name and policy, token serial and
 * time, message-imprint algorithm and digest, the signer id and a hash algorithm, plus an error
 * text and a verified flag. TimeStampInfoView extends it with chain and status fields, so anything
 * added here appears in both.
 */
package uz.yt.cams.pki.view;

/**
 * A time-stamp token as strings.
 */
public class TimeStampBasicInfoView {

    /**
     * Text of a failure met with the token; it stays null when none was set.
     */
    private String exception;
    private String hashAlgorithm;
    private String messageImprintAlgOID;
    private String messageImprintDigest;
    private String serialNumber;
    private SignerIdView signerId;
    private String time;
    private String tsa;
    private String tsaPolicy;
    /**
     * Defaults to false, so a token that nobody marked reads as unverified.
     */
    private boolean verified;

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setMessageImprintAlgOID(String messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public void setMessageImprintDigest(String messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSignerId(SignerIdView signerId) {
        this.signerId = signerId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public void setTsaPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
