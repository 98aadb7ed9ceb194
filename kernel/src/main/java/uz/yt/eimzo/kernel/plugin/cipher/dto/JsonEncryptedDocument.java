/*
 * Success response that holds encrypted data in encrypted_64 and the sender and recipient
 * certificate serial numbers; the constructor stores the three strings as given, and the empty one
 * leaves them null.
 */
package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEncryptedDocument extends JsonSuccessfulResponse {
    private String encrypted_64;
    private String sender_serial_number;
    private String recipient_serial_number;

    public JsonEncryptedDocument(){

    }

    public JsonEncryptedDocument(String encrypted_64, String sender_serial_number, String recipient_serial_number) {
        this.encrypted_64 = encrypted_64;
        this.sender_serial_number = sender_serial_number;
        this.recipient_serial_number = recipient_serial_number;
    }
}
