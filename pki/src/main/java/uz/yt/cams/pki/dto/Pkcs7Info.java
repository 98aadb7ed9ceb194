package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The signers of one PKCS#7 document in the order they were read, its embedded document if it is
 * attached, and every certificate it carries.
 */
public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {

    private final List<Pkcs7SignerInfo> signers = new ArrayList<>();
    private final List<X509Certificate> certificates = new ArrayList<>();
    /**
     * Null means the document was not attached, and the converter then leaves it out of the view.
     */
    private byte[] document;

    public void add(Pkcs7SignerInfo signerInfo) {
        signers.add(signerInfo);
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() {
        return signers.iterator();
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    /**
     * This returns the live list, so changes made through it change this object.
     */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void addCertificates(X509Certificate certificate) {
        certificates.add(certificate);
    }
}
