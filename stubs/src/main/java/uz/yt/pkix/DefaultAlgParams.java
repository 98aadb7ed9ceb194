/*
 * Stand-in for the maker's default algorithm table, with Bouncy Castle's standard algorithms:
 * ECDSA or RSA with SHA-256 signatures, SHA-256 digests and ECDH key agreement.
 */
package uz.yt.pkix;

public class DefaultAlgParams {

    public static String getDefaultSignatureAlg(String keyAlgorithm) {
        if ("RSA".equals(keyAlgorithm)) {
            return "SHA256withRSA";
        }
        if ("EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm)) {
            return "SHA256withECDSA";
        }
        throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlgorithm);
    }

    public static String getDefaultDigestAlg() {
        return "SHA-256";
    }

    public static String getDefaultKeyExchangeAlg(String keyAlgorithm) {
        if ("EC".equals(keyAlgorithm) || "ECDH".equals(keyAlgorithm)) {
            return "ECDH";
        }
        throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlgorithm);
    }
}
