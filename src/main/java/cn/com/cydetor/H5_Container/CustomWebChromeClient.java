/*
 * Routes each JavaScript prompt from the page to the bridge client first, and falls back to the
 * platform's default handling only when the bridge declines it. The file-chooser hook for old
 * platform versions is an empty method here.
 */
package cn.com.cydetor.H5_Container;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import gnnt.MEBS.JSBridge.core.JSEventWebClient;

/**
 * 把页面的JSBridge调用交给JSEventWebClient处理的WebChromeClient
 */
public class CustomWebChromeClient extends WebChromeClient {

    private JSEventWebClient mJSEventWebClient;

    public CustomWebChromeClient(JSEventWebClient jsEventWebClient) {
        this.mJSEventWebClient = jsEventWebClient;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The order matters: the default handler runs only if the bridge returns false, so a
        // bridge call the bridge handled never opens a prompt dialog.
        return mJSEventWebClient.onJsPrompt(view, url, message, defaultValue, result)
                || super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * 页面选择文件（Android 5.0以下）
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
    }
}
