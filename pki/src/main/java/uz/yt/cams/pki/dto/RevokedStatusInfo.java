package uz.yt.cams.pki.dto;

import java.util.Date;

/**
 * When a certificate was revoked and, if the status source gave one, why.
 */
public class RevokedStatusInfo {

    /**
     * The time is fixed at construction. The reason is set later and stays null when none was
     * given.
     */
    private final Date revocationTime;
    private String crlReason;

    public RevokedStatusInfo(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public String getCrlReason() {
        return crlReason;
    }

    public void setCrlReason(String crlReason) {
        this.crlReason = crlReason;
    }
}
