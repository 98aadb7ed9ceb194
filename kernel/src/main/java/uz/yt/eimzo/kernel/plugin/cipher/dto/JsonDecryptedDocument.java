/*
 * Success response that carries decrypted data in data_64 and the sender's certificate details;
 * the empty constructor leaves both fields null.
 */
package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.cams.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonDecryptedDocument extends JsonSuccessfulResponse {
    String data_64;
    CertificateView sender_certificate_info;

    public JsonDecryptedDocument(){

    }

    public JsonDecryptedDocument(String data_64, CertificateView sender_certificate_info){
        this.data_64 = data_64;
        this.sender_certificate_info = sender_certificate_info;
    }
}
