package uz.yt.cams.pki.view;

/**
 * A signature: its algorithm and its value in hex.
 */
public class SignatureInfoView {

    private final String algorithm;
    private final String signature;

    /**
     * No check ties the algorithm name to the signature value.
     */
    public SignatureInfoView(String algorithm, String signature) {
        this.algorithm = algorithm;
        this.signature = signature;
    }
}
