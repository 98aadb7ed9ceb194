/*
 * Reverses MessageEncrypter: decrypts GOST 28147 blocks one at a time with the same named S-box,
 * then checks and strips the trailing padding run 1, 2, up to the pad size.
 */
package uz.yt.cams.pki;

import java.security.UnrecoverableKeyException;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

public class MessageDecrypter {
    private static final byte[] SBOX = GOST28147Engine.getSBox("D-A");

    public byte[] gostDecryptPKCS7Padding(byte[] in, byte[] key) throws UnrecoverableKeyException {
        GOST28147Engine cipher = new GOST28147Engine();

        int bs = cipher.getBlockSize();

        // Ciphertext from the encrypter is always a whole number of blocks, padding included.
        if (in.length % bs != 0) {
            throw new UnrecoverableKeyException("invalid in data size");
        }

        KeyParameter keyParameter = new KeyParameter(key);
        cipher.init(false, new ParametersWithSBox(keyParameter, SBOX));

        byte[] out_buf = new byte[in.length];
        for (int i = 0; i < in.length / bs; i++) {
            cipher.processBlock(in, i * bs, out_buf, i * bs);
        }
        // The last plaintext byte gives the pad size, which must lie between 1 and the block size.
        int padSize = out_buf[out_buf.length - 1];
        if (padSize < 1 || padSize > bs) {
            throw new UnrecoverableKeyException("invalid padding size");
        }

        byte[] out = new byte[out_buf.length - padSize];

        // A single padding byte has no neighbour to compare, so the run check is skipped.
        if (padSize == 1) {
            System.arraycopy(out_buf, 0, out, 0, out.length);
            return out;
        }

        int p = out_buf.length;
        // Each padding byte must be one more than the byte before it; with padSize 3 in a 16-byte
        // buffer, positions 15 and 14, then 14 and 13, are compared, expecting 1, 2, 3.
        while (p > out_buf.length - padSize + 1) {
            p--;
            if (out_buf[p] - 1 != out_buf[p - 1]) {
                throw new UnrecoverableKeyException("invalid padding value");
            }
        }

        System.arraycopy(out_buf, 0, out, 0, out.length);

        return out;
    }
}
