/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher): a stream mode and its IV.
 */
package uz.yt.cipher.dto;

public class StreamModeInfo {

    private final Mode mode;
    private final byte[] iv;

    public StreamModeInfo(Mode mode, byte[] iv) {
        this.mode = mode;
        this.iv = iv;
    }

    public Mode getMode() {
        return mode;
    }

    public byte[] getIv() {
        return iv;
    }
}
