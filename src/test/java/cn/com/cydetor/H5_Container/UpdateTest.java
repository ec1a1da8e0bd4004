/*
 * Tests start-up and the update flow against the served version answer. launch alone yields a
 * newer, non-forced version and the update dialog, so tests either click through that dialog or
 * call serveVersion first to set up other cases. Each path ends with the site loading, the
 * activity finishing or an installer being started, and downloads land as app.apk in the external
 * cache directory.
 */
package cn.com.cydetor.H5_Container;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;

import cn.com.cydetor.H5_Container.gesture.GesturePlugin;
import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.h5.yigou.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import versionserver.VersionServer;

/**
 * Start and the update flow (jobs 1 to 5).
 */
public class UpdateTest extends ActivityTest {

    private static final String APK = VersionServer.url("/app.apk");

    private String updateInfo() {
        // The dialog texts are formatted with "2.0", the versionName that serveVersion writes, so
        // dialogSaying can match them exactly.
        return activity.getString(R.string.update_info, "2.0");
    }

    private String forceInfo() {
        return activity.getString(R.string.update_force_info, "2.0", activity.getString(R.string.update_next));
    }

    @Test
    public void startShowsWelcomeStartsPushAndBridgeAndAsksTheVersionServer() {
        launch();
        // The main views exist right after setup, with the welcome image shown and the error
        // layout hidden.
        for (int id : new int[]{R.id.swipeRefresh, R.id.webView, R.id.edt_url, R.id.layout_error}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_welcome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
        // Push start-up is checked only through log lines tagged PushAgent.
        assertFalse(ShadowLog.getLogsForTag("PushAgent").isEmpty());
        assertTrue(JSBridge.getInstance().getJSPluginManager().getPlugin("Gesture") instanceof GesturePlugin);
        // Without serveVersion, the server's answer is newer than the app, so the update dialog
        // appears.
        dialogSaying(updateInfo());
    }

    @Test
    public void upToDateOpensTheSiteWithDeviceIdAndTokenAndHidesTheWelcome() {
        launchSite();
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The site URL gets kline=0, the device's ANDROID_ID and the token stored by launch
        // appended as query parameters.
        assertEquals(HOST_URL + "?kline=0&deviceId=" + deviceId + "&token=tok", web().getLastLoadedUrl());
        // The welcome image is still shown after 2900 ms of main-looper time and is hidden within
        // 3900 ms.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_welcome).getVisibility());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.img_welcome).getVisibility());
    }

    @Test
    public void newerVersionWithoutApkUrlOpensTheSite() {
        // A newer version with an empty apkUrl has nothing to download, so the site opens without
        // asking.
        serveVersion(2, false, "");
        launch();
        waitFor(() -> web().getLastLoadedUrl() != null);
        assertTrue(web().getLastLoadedUrl().startsWith(HOST_URL + "?kline=0"));
    }

    @Test
    public void newerVersionAsksAndNextOpensTheSite() {
        launch();
        // The negative button skips the update and opens the site.
        click(dialogSaying(updateInfo()), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(web().getLastLoadedUrl().startsWith(HOST_URL));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forcedVersionAsksAndNextFinishes() {
        serveVersion(2, true, APK);
        launch();
        // For a forced update, the same button ends the app and nothing is loaded.
        click(dialogSaying(forceInfo()), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void downloadOfAnotherApkFailsRetriesAndCancelOpensTheSite() {
        launch();
        // The positive button downloads the APK, and a progress dialog is the second dialog shown.
        // The file arrives complete, yet this APK ends in the download-error dialog, while the
        // signature test below shows the matching case that installs.
        click(dialogSaying(updateInfo()), DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = dialogSaying(activity.getString(R.string.download_error));
        File apk = new File(activity.getExternalCacheDir(), "app.apk");
        assertEquals(new File("stubs/server/files/app.apk").length(), apk.length());
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);

        // Deleting the file shows that retry downloads it again.
        apk.delete();
        click(error, DialogInterface.BUTTON_POSITIVE);
        error = dialogSaying(activity.getString(R.string.download_error));
        assertTrue(apk.isFile());
        // Cancel on a non-forced update opens the site.
        click(error, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(web().getLastLoadedUrl().startsWith(HOST_URL));
    }

    @Test
    public void forcedDownloadErrorCancelFinishes() {
        // A missing file makes the download fail, and cancelling a forced update then finishes the
        // activity.
        serveVersion(2, true, VersionServer.url("/missing.apk"));
        launch();
        click(dialogSaying(forceInfo()), DialogInterface.BUTTON_POSITIVE);
        click(dialogSaying(activity.getString(R.string.download_error)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkWithTheAppsSignatureStartsTheInstaller() throws Exception {
        launch();
        // The installed app and the downloaded archive are given the same package name and
        // signature, which is the case in which the installer is started.
        Signature signature = new Signature(new byte[]{1, 2, 3});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{signature};
        File apk = new File(activity.getExternalCacheDir(), "app.apk");
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        click(dialogSaying(updateInfo()), DialogInterface.BUTTON_POSITIVE);
        // The activity finishes after handing the APK to the installer, so the test waits for that
        // before reading the started intent.
        waitFor(() -> activity.isFinishing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void failedVersionCheckRetryAsksAgain() throws Exception {
        // Stopping the server makes the version request fail.
        server.stop();
        launch();
        AlertDialog error = dialogSaying(activity.getString(R.string.update_info_error));
        // The new server is stored in the field so the @After method stops it; retry then asks
        // again and gets the update dialog.
        server = new VersionServer();
        click(error, DialogInterface.BUTTON_POSITIVE);
        dialogSaying(updateInfo());
    }

    @Test
    public void badVersionAnswerOffersExit() {
        // A non-JSON answer is treated as a failed check, and the error dialog's negative button
        // exits.
        server.put("/version.json", "<html>not json</html>".getBytes());
        launch();
        click(dialogSaying(activity.getString(R.string.update_info_error)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
