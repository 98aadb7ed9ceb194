/*
 * Sent by open_crl, load_key and load_truststore with the id SessionManager.setSessionData
 * returned and the $TYPE value stored in that session.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * The id of a new session and its type.
 */
public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private final String id;
    private final String type;

    public JsonIdTypeResponse(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
