/*
 * Drives MainActivity's entry points from outside the page: a broadcast or a new intent carrying a
 * url, a JavaScript prompt routed through the bridge to the Gesture plugin, and a share link whose
 * Base64 JSON payload opens a share window. Each test first opens the site with launchSite and
 * then calls the WebView's clients directly. It then checks what the shadow WebView loaded, or
 * which activity or dialog was started.
 */
package cn.com.cydetor.H5_Container;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import gnnt.MEBS.shareSDK.ShareSDK;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

import versionserver.VersionServer;

/**
 * Entry points: URL from push, the JS bridge with the Gesture plugin, share to WeChat.
 */
public class EntryTest extends ActivityTest {

    @Test
    public void urlFromPushBroadcastOrNewIntentLoads() {
        launchSite();
        activity.sendBroadcast(new Intent("gnnt.MEBS.h5.yigou.openurl").putExtra("url", "http://127.0.0.1/push"));
        // The broadcast is handled on the main looper, so the looper must be idled before the load
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/push", web().getLastLoadedUrl());
        // A broadcast without a url extra loads nothing new, and the last URL stays the pushed
        // one.
        activity.sendBroadcast(new Intent("gnnt.MEBS.h5.yigou.openurl"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/push", web().getLastLoadedUrl());

        // The assertion right after newIntent shows that this path loads without extra idling.
        controller.newIntent(new Intent().putExtra("url", "http://127.0.0.1/notice"));
        assertEquals("http://127.0.0.1/notice", web().getLastLoadedUrl());
    }

    private boolean prompt(String message) {
        WebChromeClient chrome = web().getWebChromeClient();
        // The receiver does nothing; the result object only has to exist to satisfy onJsPrompt's
        // signature.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        // Returns whether the chrome client consumed the prompt. A bridge message is JSON naming
        // the plugin, the action and the callbackId.
        return chrome.onJsPrompt(webView(), webView().getUrl(), message, "", result);
    }

    private void gestureCheckAnswers(int resultCode, String answer) {
        assertTrue(prompt("{\"plugin\":\"Gesture\",\"action\":\"check\",\"callbackId\":\"7\"}"));
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        // 1001 is GesturePlugin.REQUEST_CODE, and the started intent is the platform's
        // confirm-credential screen.
        assertEquals(1001, check.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, check.intent.getAction());
        // The delivered result has to reach the plugin, which answers the page by loading a
        // javascript: call carrying the callbackId and the JSON answer.
        shadowOf(activity).receiveResult(check.intent, resultCode, null);
        assertEquals("javascript:JSBridge.onResult(\"7\"," + answer + ")", web().getLastLoadedUrl());
    }

    @Test
    public void bridgeCallRunsTheGestureCheckAndAnswersThePage() {
        launchSite();
        ShadowKeyguardManager keyguard =
                shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE));
        // Both flags are set so that the shadow reports a secure lock whichever of the two it
        // consults.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        gestureCheckAnswers(Activity.RESULT_OK, "{\"confirmed\":true}");
        gestureCheckAnswers(Activity.RESULT_CANCELED, "{\"confirmed\":false}");

        // With no secure lock, the plugin answers false at once and starts nothing; callbackId 8
        // tells this answer apart from the earlier ones.
        keyguard.setIsKeyguardSecure(false);
        keyguard.setIsDeviceSecure(false);
        assertTrue(prompt("{\"plugin\":\"Gesture\",\"action\":\"check\",\"callbackId\":\"8\"}"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("javascript:JSBridge.onResult(\"8\",{\"confirmed\":false})", web().getLastLoadedUrl());

        // Plain text is not a bridge call, so the bridge and then the default handler both decline
        // it.
        assertFalse(prompt("Your name?"));
    }

    private String shareLink(String content) {
        // NO_WRAP keeps the Base64 payload free of line breaks, which would otherwise break the
        // query string.
        return "http://127.0.0.1/goods/1?handle=share&content="
                + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void shareLinkOpensTheWeChatWindowWithTheContent() {
        launchSite();
        // The share link is consumed (true) instead of being loaded. The test then checks the
        // window for the payload's title and two share targets, and checks the share object for
        // the link, the description and a downloaded thumbnail.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), shareLink("{\"title\":\"好货\","
                + "\"content\":\"快来看看\",\"imgUrl\":\"" + VersionServer.url("/picture.png") + "\","
                + "\"linkUrl\":\"http://127.0.0.1/goods/1\"}")));
        // The window appears only after background work, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("好货", shadowOf(window).getTitle());
        assertArrayEquals(new CharSequence[]{"微信朋友圈", "微信好友"}, shadowOf(window).getItems());
        ShareSDK share = ReflectionHelpers.getField(activity, "mShareSDK");
        assertEquals("http://127.0.0.1/goods/1", share.getUrl());
        assertEquals("快来看看", share.getDescription());
        assertNotNull(share.getThumbImage());
        // Picks the second target to exercise the click path; nothing further is asserted about
        // it.
        shadowOf(window).clickOnItem(1);

        // The reset keeps the earlier window from satisfying the null check below.
        ShadowAlertDialog.reset();
        // An unparseable payload is still consumed, but no window is opened.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), shareLink("not json")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
