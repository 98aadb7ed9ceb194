/*
 * Builds one PluginManager per JVM from these parts: the BouncyCastle provider of TestPki, the
 * shared session manager, a three-argument callback that does nothing, a factory that makes each
 * plugin class by its no-argument constructor, and a context backed by the static CONTEXT map.
 * Tests find a plugin by name and send it a JSON object of plugin, name and arguments. call turns
 * the answer back into JSON through Gson. MANAGER and CONTEXT are static, so sessions and context
 * values set by one test class stay visible to every other class in the same JVM.
 */
package uz.yt.eimzo.kernel;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.cams.pki.TestPki;
import uz.yt.eimzo.kernel.factory.SessionManagerFactory;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;

/**
 * Test helper: the kernel's plugins made by PluginManager as the program's main makes them, and
 * calls to them as JSON.
 */
public class Kernel {

    public static final Gson GSON = new Gson();
    /**
     * Tests write entries such as origin here, and plugins read them through the ContextProvider
     * below.
     */
    public static final Map<String, String> CONTEXT = new HashMap<>();
    public static final PluginManager MANAGER;

    static {
        try {
            MANAGER = new PluginManager(TestPki.BC, SessionManagerFactory.getSessionManager(),
                    (caption, text, type) -> { }, pluginClass -> {
                        try {
                            return pluginClass.getDeclaredConstructor().newInstance();
                        } catch (ReflectiveOperationException e) {
                            // A reflection failure is reported as InstantiationException, with the
                            // cause's text as its message.
                            throw new InstantiationException(e.toString());
                        }
                    }, new ContextProvider() {
                        @Override
                        public String getContextValue(String key) {
                            return CONTEXT.get(key);
                        }

                        @Override
                        public void setContextValue(String key, String value) {
                            CONTEXT.put(key, value);
                        }
                    });
        } catch (Exception e) {
            // A failure while building the manager stops the class from loading, so every test
            // that touches Kernel errors instead of running without plugins.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Plugin plugin(String name) {
        // Returns the first plugin whose name matches exactly. An unknown name throws
        // NoSuchElementException from orElseThrow.
        return MANAGER.getPlugins().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The plugin's raw response to a call, null when it has no such function. */
    public static JsonResponse process(String plugin, String name, String... args) throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("plugin", plugin);
        call.addProperty("name", name);
        JsonArray arguments = new JsonArray();
        // Each argument becomes a JSON string. Gson adds a null element as JSON null, and the
        // routing test relies on this to leave an optional argument out.
        Arrays.stream(args).forEach(arguments::add);
        call.add("arguments", arguments);
        return plugin(plugin).process(call.toString());
    }

    /** The response as JSON, as the server sends it to the page. */
    public static JsonObject call(String plugin, String name, String... args) throws Exception {
        // Serializing and parsing again gives the same field names the page would see. A null
        // response becomes JSON null, and getAsJsonObject then throws, so calls expected to match
        // no function must use process instead.
        return JsonParser.parseString(GSON.toJson(process(plugin, name, args))).getAsJsonObject();
    }

    /** A CRL the issuer signs, listing one revoked serial number. */
    public static X509CRL crl(X509Certificate issuer, PrivateKey key, BigInteger revoked, Date at) throws Exception {
        // thisUpdate is the current time and nextUpdate is 86,400,000 ms (one day) later, so the
        // CRL stays current while tests run. The entry's revocation date is the caller's at, not
        // the current time.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuer).getSubject(), new Date());
        b.setNextUpdate(new Date(System.currentTimeMillis() + 86400_000L));
        b.addCRLEntry(revoked, at, CRLReason.keyCompromise);
        // The CRL is signed with SHA256withECDSA, so key must be an EC private key matching the
        // issuer.
        return new JcaX509CRLConverter().setProvider(TestPki.BC).getCRL(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(TestPki.BC).build(key)));
    }
}
