/*
 * Success response that lists KeyInfo certificate entries. The constructor sets the inherited
 * success flag to true and stores the caller's list by reference. The getter returns that same
 * list, so changes made through either side show in both.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListPfxCertificatesResponse extends JsonResponse {
    private final List<KeyInfo> certificates;

    public JsonListPfxCertificatesResponse(List<KeyInfo> certificates) {
        this.success = true;
        this.certificates = certificates;
    }

    public List<KeyInfo> getCertificates() {
        return this.certificates;
    }

}
