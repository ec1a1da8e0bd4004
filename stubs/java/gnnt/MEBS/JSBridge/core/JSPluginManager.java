package gnnt.MEBS.JSBridge.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JS bridge library: the plugins, by name.
 */
public class JSPluginManager {

    private final Map<String, JSPlugin> mPlugins = new HashMap<String, JSPlugin>();

    public void registerPlugin(JSPlugin plugin) {
        mPlugins.put(plugin.getName(), plugin);
    }

    public JSPlugin getPlugin(String name) {
        return mPlugins.get(name);
    }
}
