/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common;

import java.security.cert.X509Certificate;

public interface PeerCertificateVerifier {

    /** Throws when the peer's certificate, with these DNS names, is not acceptable. */
    void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception;
}
