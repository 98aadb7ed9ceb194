/*
 * Offers load_truststore: it turns a comma-separated list of Base64 root certificates into a
 * DefaultRootCertificateProvider, stores it in a new session of type TRUST_STORE and returns the
 * session's id and type.
 */
package uz.yt.eimzo.kernel.plugin.truststore;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.provider.DefaultRootCertificateProvider;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;

/**
 * Trust stores of root certificates, for verifying certificate chains.
 */
public class TrustStorePlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(TrustStorePlugin.class.getName());

    public TrustStorePlugin() {
        super("truststore", "Плагин для работы с хранилищами доверенных сертификатов");
    }

    @Func(name = "load_truststore", desc = "Загрузить корневые сертификаты и получить идентификатор хранилища доверенных сертификатов")
    public JsonResponse loadTrustStore(
            @Arg(name = "certificates_64", desc = "Корневые сертификаты в кодировке BASE64, разделенные запятой") String certificates_64) {
        try {
            // Example: "A, B" splits into "A" and " B", and trim removes the space, giving two
            // roots in the given order. A null argument throws here and ends in the catch.
            String[] parts = certificates_64.split(",");
            X509Certificate[] roots = new X509Certificate[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // Each part is decoded and converted with the plugin's provider; one bad part
                // fails the whole call, so no store holds only some of the roots.
                roots[i] = CommonUtils.convert(Base64.decode(parts[i].trim()), provider);
            }
            SessionData data = new SessionData();
            data.put("$TYPE", SessionManager.Type.TRUST_STORE.name());
            data.put("$$TRUSTED_CERTIFICATE_PROVIDER", new DefaultRootCertificateProvider(roots));
            return new JsonIdTypeResponse(sessionManager.setSessionData(data), (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            // Every failure, errors included, is reported with the exception's simple class name
            // and message.
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения сертификата: " + t.getMessage());
        }
    }
}
