/*
 * Builds every plugin once, in its constructor: for each listed class it asks the handler for an
 * instance, then hands it the same provider, session manager, notifier and context provider before
 * keeping it. All plugins therefore share one session store and one set of services, and
 * getPlugins serves the finished list.
 */
package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.plugin.certkey.CertKeyPlugin;
import uz.yt.eimzo.kernel.plugin.cipher.CipherPlugin;
import uz.yt.eimzo.kernel.plugin.crl.CrlPlugin;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs10.Pkcs10Plugin;
import uz.yt.eimzo.kernel.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.kernel.plugin.randseed.RandSeedPlugin;
import uz.yt.eimzo.kernel.plugin.truststore.TrustStorePlugin;
import uz.yt.eimzo.kernel.plugin.tunnel.TunnelPlugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;

/**
 * Creates the kernel's plugins through the handler and injects the services into each. This list
 * is the one place where plugins are registered.
 */
public class PluginManager {

    /**
     * List order is the order plugins are created in and the order getPlugins returns them in;
     * eleven classes are listed, and Arrays.asList makes the list fixed-size.
     */
    private static final List<Class<? extends AbstractPlugin>> PLUGIN_CLASSES = Arrays.asList(
            CertKeyPlugin.class,
            Pkcs7Plugin.class,
            Pkcs10Plugin.class,
            X509Plugin.class,
            CipherPlugin.class,
            IDCardPlugin.class,
            RandSeedPlugin.class,
            TunnelPlugin.class,
            PfxPlugin.class,
            TrustStorePlugin.class,
            CrlPlugin.class);

    private final List<Plugin> plugins = new ArrayList<>();

    public PluginManager(Provider provider, SessionManager sessionManager, Notifier notifier, PluginHandler handler,
            ContextProvider contextProvider) throws InstantiationException, IllegalAccessException {
        for (Class<? extends AbstractPlugin> pluginClass : PLUGIN_CLASSES) {
            // If the handler throws for any class the constructor fails, so no manager exists with
            // only some of the plugins.
            Plugin plugin = handler.createInstance(pluginClass);
            plugin.setProvider(provider);
            plugin.setSessionManager(sessionManager);
            plugin.setNotifier(notifier);
            plugin.setContextProvider(contextProvider);
            plugins.add(plugin);
        }
    }

    public List<Plugin> getPlugins() {
        // The caller gets a read-only view; the list is filled only in the constructor.
        return Collections.unmodifiableList(plugins);
    }
}
