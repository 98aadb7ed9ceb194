/*
 * Stand-in for the maker's key-utility library (uz.yt.cams.common), which can't be had here:
 * the private key and certificate chain of one key-store entry.
 */
package uz.yt.cams.common.dto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificateKeyInfo {

    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public CertificateKeyInfo(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public X509Certificate getCertificate() {
        return certificateChain[0];
    }
}
