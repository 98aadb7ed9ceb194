/*
 * The caller chooses how instances are made; the checked exceptions pass straight out of
 * PluginManager's constructor.
 */
package uz.yt.eimzo.kernel.spi.plugin.manager;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;

/**
 * Creates plugin instances for the PluginManager.
 */
public interface PluginHandler {

    Plugin createInstance(Class<? extends AbstractPlugin> pluginClass) throws InstantiationException, IllegalAccessException;
}
