/*
 * Result of a PKCS#7 creation call, holding three strings fixed at construction and read back
 * through plain getters. Unlike the list responses, it assigns no success flag itself and instead
 * extends a different base class.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCreatePkcs7Response extends JsonSuccessfulResponse {

    private String pkcs7_64;
    private String signer_serial_number;
    private String signature_hex;

    /**
     * No argument is checked, so null values are stored and returned unchanged.
     */
    public JsonCreatePkcs7Response(String pkcs7_64, String signer_serial_number, String signature_hex) {
        this.pkcs7_64 = pkcs7_64;
        this.signer_serial_number = signer_serial_number;
        this.signature_hex = signature_hex;

    }

    public String getPkcs7_64() {
        return pkcs7_64;
    }

    public String getSigner_serial_number() {
        return signer_serial_number;
    }

    public String getSignature_hex() {
        return signature_hex;
    }
}
