package gnnt.MEBS.JSBridge.core;

import org.json.JSONObject;

/**
 * Stand-in for the JS bridge library: the base of a plugin that pages call by name.
 */
public abstract class JSPlugin {

    public abstract String getName();

    /**
     * Runs a page's call; the answer goes back through the callback.
     */
    public abstract void execute(String action, JSONObject args, JSCallback callback);
}
