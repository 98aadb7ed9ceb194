package uz.yt.cams.pki.view;

/**
 * When a certificate was revoked and why.
 */
public class RevokedStatusInfoView {

    private final String revocationTime;
    private final String crlReason;

    /**
     * Both values are kept as strings, with no parsing of the time or the reason.
     */
    public RevokedStatusInfoView(String revocationTime, String crlReason) {
        this.revocationTime = revocationTime;
        this.crlReason = crlReason;
    }
}
