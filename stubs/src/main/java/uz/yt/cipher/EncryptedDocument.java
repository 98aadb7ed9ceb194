/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher): a document as DocumentCipher
 * read it.
 */
package uz.yt.cipher;

import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Participants;

public class EncryptedDocument {

    private final Participants participants;
    private final CipherInfo cipherInfo;
    private final byte[] encrypted;

    public EncryptedDocument(Participants participants, CipherInfo cipherInfo, byte[] encrypted) {
        this.participants = participants;
        this.cipherInfo = cipherInfo;
        this.encrypted = encrypted;
    }

    public Participants getParticipants() {
        return participants;
    }

    public CipherInfo getCipherInfo() {
        return cipherInfo;
    }

    public byte[] getEncrypted() {
        return encrypted;
    }
}
