/*
 * Stand-in for the maker's S-box parameters: Bouncy Castle's class under this name.
 */
package uz.yt.crypt.params;

import org.bouncycastle.crypto.CipherParameters;

public class ParametersWithSBox extends org.bouncycastle.crypto.params.ParametersWithSBox {

    public ParametersWithSBox(CipherParameters parameters, byte[] sBox) {
        super(parameters, sBox);
    }
}
