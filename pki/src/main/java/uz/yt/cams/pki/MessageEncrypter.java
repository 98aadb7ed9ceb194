/*
 * Encrypts a byte array with GOST 28147 block by block, each block on its own with no chaining,
 * after appending padding that MessageDecrypter strips.
 */
package uz.yt.cams.pki;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

public class MessageEncrypter {
    private static final byte[] SBOX = GOST28147Engine.getSBox("D-A");

    public byte[] gostEncryptPKCS7Padding(byte[] in, byte[] key) {
        GOST28147Engine cipher = new GOST28147Engine();

        int bs = cipher.getBlockSize();

        KeyParameter keyParameter = new KeyParameter(key);
        cipher.init(true, new ParametersWithSBox(keyParameter, SBOX));
        // Always adds between 1 and bs bytes, valued 1, 2, up to padSize; if bs is 8, a 13-byte
        // input gets 1, 2, 3 and becomes 16 bytes, and a 16-byte input gets a full extra block.
        int padSize = bs - (in.length % bs);
        byte[] in_buf = new byte[in.length + padSize];
        System.arraycopy(in, 0, in_buf, 0, in.length);
        for (int i = 0; i < padSize; i++) {
            in_buf[in.length + i] = (byte) (i + 1);
        }
        byte[] out_buf = new byte[in_buf.length];

        for (int i = 0; i < in_buf.length / bs; i++) {
            cipher.processBlock(in_buf, i * bs, out_buf, i * bs);
        }

        return out_buf;
    }
}
