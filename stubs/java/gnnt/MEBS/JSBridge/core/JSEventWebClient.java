package gnnt.MEBS.JSBridge.core;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JS bridge library: takes a page's bridge call from prompt(), in the form
 * {"plugin":"Gesture","action":"check","args":{},"callbackId":"1"}, and runs it on the named plugin.
 */
public class JSEventWebClient {

    /**
     * @return true when the prompt was a bridge call and has been handled
     */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JSONObject call;
        try {
            call = new JSONObject(String.valueOf(message));
        } catch (JSONException e) {
            return false;
        }
        if (!call.has("plugin")) {
            return false;
        }
        result.confirm("");
        JSCallback callback = new JSCallback(view, call.optString("callbackId"));
        JSPlugin plugin = JSBridge.getInstance().getJSPluginManager().getPlugin(call.optString("plugin"));
        if (plugin == null) {
            callback.send("{\"error\":" + JSONObject.quote("no plugin " + call.optString("plugin")) + "}");
        } else {
            JSONObject args = call.optJSONObject("args");
            plugin.execute(call.optString("action"), args != null ? args : new JSONObject(), callback);
        }
        return true;
    }
}
