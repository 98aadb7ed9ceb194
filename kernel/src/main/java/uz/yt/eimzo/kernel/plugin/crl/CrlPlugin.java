/*
 * Exposes one function, open_crl: it turns a Base64 CRL into an OfflineCertificateStatusProvider,
 * stores that in a new session and returns the session's id and type. Any failure along the way is
 * reported as a JsonRuntimeException rather than thrown.
 */
package uz.yt.eimzo.kernel.plugin.crl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

/**
 * Certificate revocation lists, for checking certificate status offline.
 */
public class CrlPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CrlPlugin.class.getName());

    public CrlPlugin() {
        super("crl", "Плагин для работы со списками отозванных сертификатов (CRL)");
    }

    @Func(name = "open_crl", desc = "Открыть CRL и получить его идентификатор")
    public JsonResponse openCrl(@Arg(name = "crl_64", desc = "CRL в кодировке BASE64") String crl_64) {
        try {
            // Base64 is decoded and the CRL parsed with the plugin's provider; a bad encoding or
            // unparsable bytes end in the catch below.
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", provider)
                    .generateCRL(new ByteArrayInputStream(Base64.decode(crl_64)));
            SessionData data = new SessionData();
            data.put("$TYPE", SessionManager.Type.CRL.name());
            data.put("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER", new OfflineCertificateStatusProvider(provider, crl));
            // The type returned is read back from the data just filled, so it always equals CRL's
            // name.
            return new JsonIdTypeResponse(sessionManager.setSessionData(data), (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            // Catching Throwable also turns errors such as a failed cast into a reply, named by
            // the exception's simple class name.
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения CRL: " + t.getMessage());
        }
    }
}
