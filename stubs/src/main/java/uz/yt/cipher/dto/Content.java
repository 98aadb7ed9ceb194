/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher): the plaintext to encrypt.
 */
package uz.yt.cipher.dto;

public class Content {

    private final byte[] data;

    public Content(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
