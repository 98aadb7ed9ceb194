/*
 * WebSocket endpoint that answers JSON function calls with JSON text. onOpen copies the handshake
 * request from the endpoint config into the session, so that onMessage can pass its headers to
 * handle. handle serves version, apidoc and apikey without looking at the origin. Any other call
 * needs an Origin header whose host was verified by an API key or, in permission mode, approved by
 * the user; the message is then offered to each plugin in turn. Verified keys and user answers are
 * kept in static maps shared by all sessions.
 */
package uz.yt.eimzo.websocket.server.endpoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.gui.controller.PermissionFrameController;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonVersionResponse;
import uz.yt.eimzo.websocket.server.Application;
import uz.yt.pkix.DefaultAlgParams;

@ServerEndpoint(value = "/cryptapi", configurator = Config.class)
public class ServiceProviderEndpoint {

    private static final Logger LOG = Logger.getLogger(ServiceProviderEndpoint.class.getName());

    private static final ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * Any -SNAPSHOT suffix is removed from the bundle value, so 2.3-SNAPSHOT becomes 2.3.
     */
    public static final String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");

    /**
     * Maps each domain to the API key that passed verifyDomain. verifiedOrigin checks hosts
     * against this map, and the apikey call skips a second signature check when the same key is
     * already stored.
     */
    private static final Map<String, String> VERIFIED_ORIGINS = new HashMap<>();
    /**
     * Caches the user's allow or deny answer for each full origin string, so the permission dialog
     * is not shown again once an answer is stored.
     */
    private static final Map<String, Boolean> USER_ALLOWED_ORIGINS = new HashMap<String, Boolean>();

    @OnMessage
    public String onMessage(String message, Session session) {
        // onOpen stored the request under REQUEST; its headers carry the origin that handle
        // checks.
        HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get("REQUEST");
        LOG.log(Level.INFO, "message from {0}", session.getId());
        return handle(message, request.getHeaders());
    }

    @OnOpen
    public void onOpen(Session userSession, EndpointConfig endpointConfig) {
        // Extract it from endpointConfig
        userSession.getUserProperties().put("REQUEST", endpointConfig.getUserProperties().get("REQUEST"));

        LOG.log(Level.INFO, "open Id: {0}, ProtocolVersion: {1}, QueryString: {2}", new Object[]{
            userSession.getId(), userSession.getProtocolVersion(), userSession.getQueryString()});
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        LOG.log(Level.INFO, "onClose Id: {0}, ProtocolVersion: {1}, QueryString: {2}, CloseCode: {3}, ReasonPhrase: {4}", new Object[]{
            session.getId(), session.getProtocolVersion(), session.getQueryString(),
            reason.getCloseCode(), reason.getReasonPhrase()
        });
    }

    public String handle(String message, Map<String, List<String>> headers) {
        // A new Gson is built for each message; HTML escaping is off, so characters such as < and
        // & are written as they are.
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

        JsonFunctionCall call = gson.fromJson(message, JsonFunctionCall.class);

        // An empty message or one without a function name is answered, not dropped.
        if (call == null || call.getName() == null) {
            return gson.toJson(new JsonFailResponse("Функция не найдена"));
        }

        if (call.getName().equals("version")) {
            // The version is split at its first dot, so 2.3.1 gives the major part 2 and the minor
            // part 3.1.
            int doti = VERSION.indexOf(".");
            JsonVersionResponse ver = new JsonVersionResponse(
                                                    VERSION.substring(0, doti),
                                                    VERSION.substring(doti + 1));
            return gson.toJson(ver);
        }

        if (call.getName().equals("apidoc")) {
            StringBuilder sb = new StringBuilder();

            // Each plugin's api doc is inserted as raw JSON text, joined by commas inside
            // brackets. Plugins that return null are left out, and with none left the result is
            // [].
            sb.append("[");
            boolean first = true;
            for (Iterator<Plugin> it = Application.PLUGIN_MANAGER.getPlugins().iterator(); it.hasNext();) {
                Plugin plugin = it.next();
                String apiDoc = plugin.getApiDoc();
                if (apiDoc == null) {
                    continue;
                }
                if (!first) {
                    sb.append(",");
                }
                sb.append(apiDoc);
                first = false;
            }
            sb.append("]");

            return sb.toString();
        }

        if (call.getName().equals("apikey")) {
            // The arguments come as domain/key pairs, so fewer than two or an odd count is
            // rejected.
            if (call.getArguments() == null || call.getArguments().length < 2 || (call.getArguments().length % 2) != 0) {
                JsonFailResponse fail = new JsonFailResponse("Функция не найдена");
                return gson.toJson(fail);
            }
            // k is the start of the current pair: after i++ it becomes 2*i, so i=1 reads indexes 2
            // and 3.
            for (int i = 0, k = 0; i < call.getArguments().length / 2; i++, k = 2 * i) {
                String domain = call.getArguments()[k];
                String apikey = call.getArguments()[k + 1];

                // A domain already stored with this same key is accepted without a new signature
                // check. Otherwise verifyDomain must succeed, and the first failing pair ends the
                // call with an error naming that domain.
                if (!VERIFIED_ORIGINS.containsKey(domain) ||
                        VERIFIED_ORIGINS.get(domain) == null ||
                        !VERIFIED_ORIGINS.get(domain).equals(apikey)) {
                    if (!verifyDomain(domain, apikey)) {
                        JsonFailResponse fail = new JsonFailResponse("API-key для домена " + domain + " недействителен.");
                        return gson.toJson(fail);
                    }
                }
            }
            JsonSuccessfulResponse response = new JsonSuccessfulResponse();
            return gson.toJson(response);
        }

        // The header is looked up by the lowercase name origin, and only its first value is used.
        List<String> origins = headers.get("origin");

        if (origins == null || origins.isEmpty()) {
            JsonFailResponse fail = new JsonFailResponse("Не удалось идентифицировать домен.");
            return gson.toJson(fail);
        }

        // A host verified by an API key is enough; otherwise the user's permission is tried.
        if (!verifiedOrigin(origins.get(0)) && !userAllowed(origins.get(0))) {
            JsonFailResponse fail = new JsonFailResponse("API-key для домена недействителен.");
            return gson.toJson(fail);
        }

        // The caller's origin is placed in the application's context provider under the key origin
        // before any plugin runs.
        Application.CONTEXT_PROVIDER.setContextValue("origin", origins.get(0));

        for (Plugin plugin : Application.PLUGIN_MANAGER.getPlugins()) {
            Object result;

            try {
                // A plugin returns null for a call it does not handle, which moves the search on
                // to the next plugin. A FunctionException becomes a JSON error result and also
                // ends the search.
                result = plugin.process(message);
            } catch (FunctionException ex) {
                result = new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            }

            if (result != null) {
                return gson.toJson(result);
            }
        }

        JsonFailResponse response = new JsonFailResponse("Функция не найдена");
        return gson.toJson(response);
    }

    private boolean verifiedOrigin(String origin) {
        try {
            if (origin.equals("file://")) {
                origin = "null";
            }
            URI uri = URI.create(origin);
            // Only the host is compared, so scheme and port play no part. A malformed origin makes
            // URI.create throw and is refused.
            return VERIFIED_ORIGINS.containsKey(uri.getHost() == null ? "null" : uri.getHost());
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean userAllowed(String origin) {
        // try to ask if ASK_PERMISSION MODE
        if (Application.ASK_PERMISSION_MODE) {
            Boolean allow = USER_ALLOWED_ORIGINS.get(origin);
            // With no cached answer a permission dialog is shown for this origin. A null answer is
            // not cached, so the user can be asked again on a later message.
            if (allow == null) {
                PermissionFrameController controller = new PermissionFrameController();
                controller.getPermission(origin);
                allow = controller.isAllowed();
            }
            if (allow != null) {
                USER_ALLOWED_ORIGINS.put(origin, allow);
                return allow;
            }
        }

        return false;
    }

    /**
     * The domain's bytes, in the platform default charset, are hashed with the named digest from
     * Application.PROVIDER. apikey, as hex, must be a valid signature over that hash under the
     * public key of the embedded certificate. Invalid hex, a failed check or any provider error
     * gives false; success records the pair in VERIFIED_ORIGINS.
     */
    public static boolean verifyDomain(String domain, String apikey) {
        try {
            X509CertificateHolder cert = new X509CertificateHolder(Hex.decode("308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A"));
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(Application.PROVIDER).getCertificate(cert);

            MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", Application.PROVIDER);
            byte[] message = domain.getBytes();
            digest.update(message, 0, message.length);
            byte[] dig = digest.digest();

            // The signature algorithm is chosen from the certificate key's algorithm through
            // DefaultAlgParams.
            Signature ver = Signature.getInstance(DefaultAlgParams
                        .getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), Application.PROVIDER);
            ver.initVerify(certificate.getPublicKey());
            // The verifier is fed the digest bytes, not the domain, so the key is checked as a
            // signature over the hash value.
            ver.update(dig);
            boolean vr = ver.verify(Hex.decode(apikey));

            if (vr) {
                VERIFIED_ORIGINS.put(domain, apikey);
            }

            return vr;
        } catch (Throwable t) {
            return false;
        }
    }
}
