/*
 * Successful reply carrying a Pkcs7InfoView, which Gson writes as the nested pkcs7Info object.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetPkcs7InfoResponse extends JsonSuccessfulResponse {

    private final Pkcs7InfoView pkcs7Info;

    public JsonGetPkcs7InfoResponse(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }
}
