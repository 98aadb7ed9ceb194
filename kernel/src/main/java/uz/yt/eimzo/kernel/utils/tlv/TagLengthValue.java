package uz.yt.eimzo.kernel.utils.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Tag-length-value encoding: one tag byte, the length in ASN.1 BER definite form, the value.
 */
public class TagLengthValue {

    public static byte[] encode(byte tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        // Lengths 0 to 127 take one byte: tag 5 with value {1, 2} gives 05 02 01 02.
        if (length < 0x80) {
            out.write(length);
        } else {
            int octets = 0;
            // Counts the bytes the length needs: 300 is 0x012C, so two.
            for (int l = length; l > 0; l >>>= 8) {
                octets++;
            }
            // Long form: high bit plus the byte count, 0x82 for 300.
            out.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) {
                // Big-endian; write keeps only the low 8 bits, giving 01 2C.
                out.write(length >>> (8 * i));
            }
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The parts one after another under one tag. */
    public static byte[] encodeVector(byte tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.write(part, 0, part.length);
        }
        return encode(tag, value.toByteArray());
    }
}
