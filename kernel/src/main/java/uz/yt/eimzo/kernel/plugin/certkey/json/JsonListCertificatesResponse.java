/*
 * Successful reply whose certificates list Gson writes under the certificates key; the element
 * type is left open as List<?>.
 */
package uz.yt.eimzo.kernel.plugin.certkey.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListCertificatesResponse extends JsonSuccessfulResponse {

    private final List<?> certificates;

    public JsonListCertificatesResponse(List<?> certificates) {
        this.certificates = certificates;
    }
}
