/*
 * Base class for the Robolectric activity tests. Each test gets a fresh VersionServer, which
 * serveVersion fills with a version.json answer before launch seeds the shared preferences and
 * builds MainActivity. launchSite combines these steps for the common up-to-date case and waits
 * for the first page load. waitFor, click and dialogSaying drive the main looper so that posted
 * work and background results get processed before assertions.
 */
package cn.com.cydetor.H5_Container;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.cydetor.H5_Container.util.SharedPreferenceUtils;
import gnnt.MEBS.h5.yigou.R;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import versionserver.VersionServer;

/**
 * Launches MainActivity as the app starts, against the version server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {
    /**
     * This is the host URL handed out in version.json, so tests can match what the WebView loads
     * against it.
     */
    static final String HOST_URL = VersionServer.url("/mall-front-mobile/index.html");

    VersionServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server = new VersionServer();
    }

    @After
    public void stopServer() {
        // This runs after every test, so a test that replaces server must store the new one in
        // this field to have it stopped.
        server.stop();
    }

    /**
     * The versionName is fixed at "2.0". An empty apkUrl means there is no download address, and
     * the answer only affects a launch that comes after this call.
     */
    void serveVersion(int versionNum, boolean force, String apkUrl) {
        server.put("/version.json", ("{\"android\":{\"versionName\":\"2.0\",\"versionNum\":" + versionNum
                + ",\"force\":" + force + ",\"apkUrl\":\"" + apkUrl + "\"},\"hostUrl\":\"" + HOST_URL + "\"}")
                .getBytes());
    }

    MainActivity launch() {
        // commit writes synchronously, so the version URL and the token are stored before the
        // activity reads them during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPreferenceUtils.NAME, 0).edit()
                .putString(SharedPreferenceUtils.KEY_VERSION_URL, VersionServer.url("/version.json"))
                .putString(SharedPreferenceUtils.KEY_TOKEN_ID, "tok").commit();
        // setup runs create, start, resume and visible, so the activity is on screen when launch
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Launches with an up-to-date version and waits for the site to load.
     */
    MainActivity launchSite() {
        // versionNum 1 counts as up to date, so no update dialog appears and the site opens.
        serveVersion(1, false, VersionServer.url("/app.apk"));
        launch();
        waitFor(() -> web().getLastLoadedUrl() != null);
        return activity;
    }

    WebView webView() {
        return (WebView) activity.findViewById(R.id.webView);
    }

    ShadowWebView web() {
        return shadowOf(webView());
    }

    static void waitFor(Callable<Boolean> condition) {
        try {
            // This allows at most 500 rounds of idling the main looper and sleeping 20 ms, roughly
            // ten seconds, before the final check fails with "timed out".
            for (int i = 0; i < 500 && !condition.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("timed out", condition.call());
        } catch (Exception e) {
            // Exceptions thrown by the condition are wrapped here; the assertTrue failure is an
            // Error and passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the click posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialogSaying(String text) {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog whose message matches exactly counts; the latest dialog is
            // fetched again after the wait.
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
