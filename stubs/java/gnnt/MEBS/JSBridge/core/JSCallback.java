package gnnt.MEBS.JSBridge.core;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Stand-in for the JS bridge library: hands a plugin's answer back to the page that called it.
 */
public class JSCallback {

    private final WebView mWebView;
    private final String mCallbackId;

    public JSCallback(WebView webView, String callbackId) {
        mWebView = webView;
        mCallbackId = callbackId;
    }

    /**
     * Runs JSBridge.onResult(callbackId, result) in the page; result is JSON.
     */
    public void send(String result) {
        mWebView.loadUrl("javascript:JSBridge.onResult(" + JSONObject.quote(mCallbackId) + "," + result + ")");
    }
}
