package uz.yt.cams.pki.view;

/**
 * A signer id: the issuer name and the serial number in hex.
 */
public class SignerIdView {

    private final String issuer;
    private final String serialNumber;

    /**
     * Issuer and serial are stored as given, and null is accepted.
     */
    public SignerIdView(String issuer, String serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }
}
