/*
 * Stand-in for the maker's crypto provider, which can't be had here. The maker's own algorithms
 * are not available: configure only names Bouncy Castle's GOST R 34.11-2012 256-bit digest
 * under the digest name that TsaClient and the API-key check ask for.
 */
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class YTProvider {

    public static final String OZDST_1106_2009_2_A = "OZDST-1106-2009-2-A";

    public static void configure(BouncyCastleProvider provider) {
        provider.addAlgorithm("Alg.Alias.MessageDigest." + OZDST_1106_2009_2_A, "GOST3411-2012-256");
    }
}
