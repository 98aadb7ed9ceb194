/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer. Besides the
 * caller's roots, it trusts the certificates (PEM or DER) in the file that the system property
 * tunnel.roots.file names, so that a tunnel can be made with one's own PKI: the root embedded in
 * TunnelPlugin is the maker's and verifies nothing here.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The roots a tunnel server's certificate must be signed by.
 */
public class X509TrustedCertificateProvider {

    private final List<X509Certificate> roots;

    public X509TrustedCertificateProvider(List<X509Certificate> roots) {
        this.roots = roots;
    }

    public List<X509Certificate> getRoots() throws CertificateException {
        String file = System.getProperty("tunnel.roots.file");
        if (file == null) {
            return roots;
        }
        List<X509Certificate> all = new ArrayList<>(roots);
        try (InputStream in = new FileInputStream(file)) {
            for (Certificate root : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                all.add((X509Certificate) root);
            }
        } catch (IOException e) {
            throw new CertificateException("Can't read the tunnel roots in " + file, e);
        }
        return all;
    }
}
