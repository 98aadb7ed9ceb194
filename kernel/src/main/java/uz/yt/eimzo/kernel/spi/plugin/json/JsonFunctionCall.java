/*
 * Filled by Gson from a call's JSON; fields absent from the JSON stay null.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

import com.google.gson.annotations.SerializedName;

/**
 * A call as a page sends it: {"plugin": ..., "plugin_version": ..., "name": ..., "version": ...,
 * "arguments": [...]}.
 */
public class JsonFunctionCall {

    private String plugin;
    /**
     * The JSON key has an underscore while the field does not, so this annotation links them.
     */
    @SerializedName("plugin_version")
    private String pluginVersion;
    private String name;
    private String version;
    /**
     * Every argument arrives as a string, in call order.
     */
    private String[] arguments;

    public String getPlugin() {
        return plugin;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String[] getArguments() {
        return arguments;
    }
}
