/*
 * Stand-in for the maker's key parameter: Bouncy Castle's class under this name.
 */
package uz.yt.crypt.params;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {

    public KeyParameter(byte[] key) {
        super(key);
    }
}
