/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher): the shared secret key of two
 * parties, ECDH between a private key and the peer's public key, then SHA-256 over the X
 * coordinate of the shared point. The ID-card stand-in derives the same key on its card.
 */
package uz.yt.cipher;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.cipher.dto.KeyExchange;

public class CipherUtil {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    public static byte[] makeSharedSecretKey(PrivateKey privateKey, X509Certificate peer, KeyExchange keyExchange) {
        if (keyExchange != KeyExchange.ECDH_SHA256_X) {
            throw new IllegalArgumentException("Unsupported key exchange: " + keyExchange);
        }
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", BC);
            agreement.init(privateKey);
            agreement.doPhase(peer.getPublicKey(), true);
            return MessageDigest.getInstance("SHA-256", BC).digest(agreement.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
