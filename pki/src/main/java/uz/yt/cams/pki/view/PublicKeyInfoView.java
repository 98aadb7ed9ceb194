package uz.yt.cams.pki.view;

/**
 * A public key: its algorithm and its encoding in Base64.
 */
public class PublicKeyInfoView {

    private final String algorithm;
    private final String publicKey;

    /**
     * Both strings are stored as given and are not decoded or checked.
     */
    public PublicKeyInfoView(String algorithm, String publicKey) {
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }
}
