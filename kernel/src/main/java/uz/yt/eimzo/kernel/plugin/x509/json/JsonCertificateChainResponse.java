/*
 * Successful reply whose certificates array Gson writes as a JSON list of strings, in array order.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateChainResponse extends JsonSuccessfulResponse {

    /** Base64 DER certificates, the key's own first. */
    private final String[] certificates;

    public JsonCertificateChainResponse(String[] certificates) {
        this.certificates = certificates;
    }
}
