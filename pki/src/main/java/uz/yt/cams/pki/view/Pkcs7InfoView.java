package uz.yt.cams.pki.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A PKCS#7 document as strings: its embedded document in Base64, if any, and its signers in order.
 */
public class Pkcs7InfoView {

    private String documentBase64;
    /**
     * Signers keep the order of the add calls. Duplicates and null entries are accepted.
     */
    private final List<Pkcs7SignerInfoView> signers = new ArrayList<>();

    public void setDocumentBase64(String documentBase64) {
        this.documentBase64 = documentBase64;
    }

    public void add(Pkcs7SignerInfoView signer) {
        signers.add(signer);
    }
}
