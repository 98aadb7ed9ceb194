/*
 * Successful reply with one field, pkcs10_64, which Gson writes under that key.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10Response extends JsonSuccessfulResponse {

    private final String pkcs10_64;

    public JsonPkcs10Response(String pkcs10_64) {
        this.pkcs10_64 = pkcs10_64;
    }
}
