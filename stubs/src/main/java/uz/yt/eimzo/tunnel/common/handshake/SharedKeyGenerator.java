/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.security.cert.X509Certificate;

import uz.yt.cipher.dto.KeyExchange;
import uz.yt.eimzo.tunnel.common.Context;

public interface SharedKeyGenerator {

    /** The key shared with the peer whose certificate is given. */
    byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception;

    /** The certificate of the key that generate uses, sent to the peer. */
    X509Certificate getCertificate(Context context, X509Certificate peerCertificate) throws Exception;
}
