/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The roots a tunnel server's certificate must be signed by.
 */
public class X509TrustedCertificateProvider {

    private final List<X509Certificate> roots;

    public X509TrustedCertificateProvider(List<X509Certificate> roots) {
        this.roots = roots;
    }

    public List<X509Certificate> getRoots() {
        return roots;
    }
}
