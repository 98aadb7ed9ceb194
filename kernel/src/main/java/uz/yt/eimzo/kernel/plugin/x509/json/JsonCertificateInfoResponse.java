/*
 * Successful reply carrying one CertificateView, which Gson writes as the nested certificateInfo
 * object of the response.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.cams.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {

    private final CertificateView certificateInfo;

    public JsonCertificateInfoResponse(CertificateView certificateInfo) {
        this.certificateInfo = certificateInfo;
    }
}
