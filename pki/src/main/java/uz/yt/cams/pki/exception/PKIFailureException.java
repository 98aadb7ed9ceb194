package uz.yt.cams.pki.exception;

public class PKIFailureException extends Exception {

    /**
     * PKIFailureInfo value.
     *
     * @see org.bouncycastle.asn1.cmp.PKIFailureInfo
     */
    private final int pkiFailureInfo;

    /**
     * PKI status.
     */
    private final String status;

    /**
     * No message reaches super, so getMessage() returns null and the details live only in the two
     * fields.
     */
    public PKIFailureException(int pkiFailureInfo, String status) {
        this.pkiFailureInfo = pkiFailureInfo;
        this.status = status;
    }

    /**
     * Getter.
     *
     * @return PKIFailureInfo value
     * @see org.bouncycastle.asn1.cmp.PKIFailureInfo
     */
    public int getPkiFailureInfo() {
        return pkiFailureInfo;
    }

    /**
     * Getter.
     *
     * @return PKI status
     */
    public String getStatus() {
        return status;
    }
}
