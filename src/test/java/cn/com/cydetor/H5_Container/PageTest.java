/*
 * Covers what MainActivity does inside the page: routing of special links, the error view and its
 * retry, pull to refresh, the address bar, back navigation and lifecycle forwarding, saving a
 * long-pressed image, file upload from a picker or camera, and the image download helpers. Tests
 * call the WebView's client objects directly and read results from the shadow WebView, the
 * activity's started intents, toasts and dialogs. forgetLastLoad clears the recorded URL so that
 * an assertion proves a new load happened instead of seeing an earlier one. Media is a small
 * content provider that resolves content Uris to file paths for the upload test.
 */
package cn.com.cydetor.H5_Container;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import cn.com.cydetor.H5_Container.util.ImageDownloaUtil;
import cn.com.cydetor.H5_Container.util.ScrollSwipeRefreshLayout;
import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.h5.yigou.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import versionserver.VersionServer;

/**
 * In-page jobs: link routing, load error, pull to refresh, address bar, back, save picture, file upload, image helpers.
 */
public class PageTest extends ActivityTest {

    private void forgetLastLoad() {
        // lastUrl is a private field of Robolectric's ShadowWebView, so this helper depends on
        // that field's name.
        ReflectionHelpers.setField(web(), "lastUrl", null);
    }

    @Test
    public void linksAreRouted() {
        launchSite();
        WebViewClient client = web().getWebViewClient();
        ShadowActivity shadowActivity = shadowOf(activity);

        // A tel: link is handed to the dialer as an ACTION_VIEW intent and kept out of the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "tel:10086"));
        Intent tel = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:10086", tel.getDataString());

        // An intent: URL is parsed and started as a browsable VIEW intent whose data uses the
        // declared scheme; the #Intent fragment does not appear in the data string.
        assertTrue(client.shouldOverrideUrlLoading(webView(),
                "intent://platformapi/startApp?appId=1#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end"));
        Intent alipay = shadowActivity.getNextStartedActivity();
        assertEquals("alipays://platformapi/startApp?appId=1", alipay.getDataString());
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A selector naming this app's own component is removed before the intent starts, so
        // getSelector comes back null.
        assertTrue(client.shouldOverrideUrlLoading(webView(),
                "intent://platformapi/startApp#Intent;scheme=alipays;SEL;component=gnnt.MEBS.h5.yigou/.Inner;end"));
        assertNull(shadowActivity.getNextStartedActivity().getSelector());

        // A pay page is loaded by the WebView itself with an explicit Referer header, instead of
        // being left to default loading.
        String pay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(client.shouldOverrideUrlLoading(webView(), pay));
        assertEquals(pay, web().getLastLoadedUrl());
        assertEquals("http://mall.shop.example/", web().getLastAdditionalHttpHeaders().get("Referer"));

        // The site's own custom scheme is rewritten to http, keeping the host and path.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "mall.shop.example://127.0.0.1/goods"));
        assertEquals("http://127.0.0.1/goods", web().getLastLoadedUrl());

        // The chat scheme needs the chat app: while its package is absent, only a toast appears
        // and no activity starts.
        String qq = "mqqwpa://im/chat?chat_type=wpa&uin=10000";
        assertTrue(client.shouldOverrideUrlLoading(webView(), qq));
        assertEquals("请先安装QQ应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity.getNextStartedActivity());
        PackageInfo qqApp = new PackageInfo();
        qqApp.packageName = "com.tencent.mobileqq";
        // Once the package is installed, a link with handle=jumpQQ is opened outside the WebView
        // with the link itself as data.
        shadowOf(activity.getPackageManager()).installPackage(qqApp);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "http://127.0.0.1/kf?handle=jumpQQ"));
        assertEquals("http://127.0.0.1/kf?handle=jumpQQ", shadowActivity.getNextStartedActivity().getDataString());

        // Ordinary http links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView(), "http://127.0.0.1/other"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsAndRetryReloadsAndGoodLoadHides() {
        launchSite();
        WebViewClient client = web().getWebViewClient();
        String url = webView().getUrl();
        View error = activity.findViewById(R.id.layout_error);
        // The error is reported between page start and finish, as a real WebView does, and
        // onPageFinished then shows the error layout; -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onPageStarted(webView(), url, null);
        client.onReceivedError(webView(), -2, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(webView(), url);
        assertEquals(View.VISIBLE, error.getVisibility());

        // The error layout's second child is the retry control, and clicking it reloads the same
        // URL.
        forgetLastLoad();
        ((ViewGroup) error).getChildAt(1).performClick();
        assertEquals(url, web().getLastLoadedUrl());
        // A start and a finish with no error in between hide the error layout again.
        client.onPageStarted(webView(), url, null);
        client.onPageFinished(webView(), url);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void pullToRefreshOutsidePayPagesAtTheTopReloads() {
        launchSite();
        ScrollSwipeRefreshLayout refresh = (ScrollSwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        // Refresh stays disabled until a page finishes, and it is switched off again on pages
        // listed in Config.NOT_REFRESH_URL.
        assertFalse(refresh.isEnabled());
        web().getWebViewClient().onPageFinished(webView(), "http://127.0.0.1/goods");
        assertTrue(refresh.isEnabled());
        web().getWebViewClient().onPageFinished(webView(), "https://wx.tenpay.com/pay");
        assertFalse(refresh.isEnabled());

        // canChildScrollUp follows the WebView's scroll position, so the refresh layout takes the
        // pull gesture only when the page is at the top.
        assertFalse(refresh.canChildScrollUp());
        webView().scrollTo(0, 10);
        assertTrue(refresh.canChildScrollUp());

        String url = webView().getUrl();
        forgetLastLoad();
        // The listener is read from SwipeRefreshLayout's private mListener field to trigger a
        // refresh directly; a refresh reloads the current URL.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(url, web().getLastLoadedUrl());
        // Progress below 100 keeps the spinner showing, and 100 stops it.
        web().getWebChromeClient().onProgressChanged(webView(), 40);
        assertTrue(refresh.isRefreshing());
        web().getWebChromeClient().onProgressChanged(webView(), 100);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void addressBarLoadsWithHttpAndIgnoresEmpty() {
        launchSite();
        EditText edtUrl = (EditText) activity.findViewById(R.id.edt_url);
        edtUrl.setText("127.0.0.1/goods");
        edtUrl.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://127.0.0.1/goods", web().getLastLoadedUrl());

        forgetLastLoad();
        // Empty text loads nothing.
        edtUrl.setText("");
        edtUrl.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseLeavesAndLifecycleReachesTheWebView() {
        launchSite();
        // With history available, back goes back once and the activity stays; without history,
        // back finishes the activity.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The shadow is captured before the lifecycle calls so that every check reads the same
        // WebView.
        ShadowWebView shadowWebView = web();
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowWebView.wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        // Destroy also unregisters the Gesture plugin from the bridge's plugin manager.
        assertNull(JSBridge.getInstance().getJSPluginManager().getPlugin("Gesture"));
    }

    private void longPressAndConfirm(String imageUrl) {
        // The hit test result is what the long-click listener inspects to decide whether an image
        // was pressed and which URL to save.
        web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        web().getOnLongClickListener().onLongClick(webView());
        // The positive button confirms the save; the dialog is found by its exact message.
        click(dialogSaying("是否保存图片"), android.content.DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the saved file with ImageDecoder
    public void savePictureNeedsPermissionAndSavesBase64AndDownloadedImages() throws Exception {
        launchSite();
        // A data URL is built from a picture file on disk, so this save needs no network.
        String png = "data:image/png;base64," + Base64.encodeToString(
                Files.readAllBytes(new File("stubs/server/files/picture.png").toPath()), Base64.NO_WRAP);
        longPressAndConfirm(png);
        // Without the storage permission nothing is saved, and a toast asks for the permission.
        assertEquals("没有写入相册的权限，请在设置中打开权限！", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saved files land in the jwyg folder under the external cache directory, and the file
        // count grows by one per successful save.
        File album = new File(activity.getExternalCacheDir(), "jwyg");
        longPressAndConfirm(png);
        // The data URL is decoded on the spot, so the toast is there without waiting.
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, album.list().length);

        // The toast is reset before each network save so that waitFor sees only the new toast.
        ShadowToast.reset();
        // An http image is downloaded in the background, hence the wait before checking.
        longPressAndConfirm(VersionServer.url("/picture.png"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(2, album.list().length);

        ShadowToast.reset();
        // A JSON file is not an image, so decoding fails and the failure toast appears.
        longPressAndConfirm(VersionServer.url("/version.json"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The media store: a picture's content:// Uri and its file path.
     */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns follow whatever projection is asked for, and the single row carries the
            // path.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The id comes from the first selection argument when there is one, otherwise from the
            // Uri's last segment. Either way, a Uri ending in 7 or args {"7"} maps to
            // /sdcard/DCIM/7.jpg.
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + (args != null ? args[0] : uri.getLastPathSegment()) + ".jpg"});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with a file Uri for the given path under EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are not used by the tests and do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Uri chooseFile(int resultCode, Intent data, List<Uri[]> answers, byte[] shot) throws Exception {
        WebChromeClient chrome = web().getWebChromeClient();
        // The callback records each answer, including null, so the caller can read the latest one.
        assertTrue(chrome.onShowFileChooser(webView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        }, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera intent is read as the first initial intent of the chooser's wrapped intent;
        // its EXTRA_OUTPUT names the file the photo should go to.
        Intent camera = (Intent) ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing shot to that file stands in for the camera's photo, and an empty array leaves an
        // empty file.
        Files.write(new File(output.getPath()).toPath(), shot);
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        Uri[] answer = answers.get(answers.size() - 1);
        // Returns the first Uri of the latest answer, or null when the page was told that no file
        // was chosen.
        return answer == null ? null : answer[0];
    }

    @Test
    public void fileUploadGivesThePickedOrShotFileOrNull() throws Exception {
        launchSite();
        // Registers Media under the authority "media" so that content Uris with that authority
        // resolve through it.
        Robolectric.setupContentProvider(Media.class, "media");
        List<Uri[]> answers = new ArrayList<Uri[]>();
        // The older openFileChooser(ValueCallback<Uri>, String) is called reflectively, and its
        // single Uri is wrapped into an array so that both paths share answers.
        ReflectionHelpers.callInstanceMethod(web().getWebChromeClient(), "openFileChooser",
                ClassParameter.from(ValueCallback.class, new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri value) {
                        answers.add(value == null ? null : new Uri[]{value});
                    }
                }), ClassParameter.from(String.class, "application/pdf"));
        ShadowActivity.IntentForResult pdf = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling hands the page null.
        shadowOf(activity).receiveResult(pdf.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.remove(0));
        Uri picked = Uri.fromFile(new File("/sdcard/DCIM/a.jpg"));
        byte[] none = new byte[0];
        assertEquals(picked, chooseFile(Activity.RESULT_OK, new Intent().setData(picked), answers, none));
        // A media content Uri is resolved through Media's query to a file path.
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/7.jpg")), chooseFile(Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")), answers, none));
        // Registering a documents provider with authority "downloads" makes that Uri count as a
        // document, which is then resolved to a path as well.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "downloads";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/8.jpg")), chooseFile(Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://downloads/document/8")), answers, none));
        // With OK but no data, the camera file is returned; its length of 3 shows it is the file
        // written above.
        Uri shot = chooseFile(Activity.RESULT_OK, null, answers, new byte[]{1, 2, 3});
        assertEquals(3, new File(shot.getPath()).length());
        assertNull(chooseFile(Activity.RESULT_CANCELED, null, answers, none));
        // The pdf answer was removed earlier, and five chooser answers remain: picked, media,
        // downloads, camera and cancel.
        assertEquals(5, answers.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes twice from one file descriptor, as a device does
    public void imageHelpersSampleALargePictureAndCacheIt() throws Exception {
        // No launch is needed here, because the helpers are static and fetch the picture straight
        // from the server.
        String url = VersionServer.url("/picture.png");
        Bitmap bitmap = ImageDownloaUtil.parseNetWorkStreamToBitmap(ImageDownloaUtil.getStreamFromNetwork(url), url);
        // The 800x600 picture decodes at full size.
        assertEquals(800, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
        File dir = Files.createTempDirectory("cache").toFile();
        String path = ImageDownloaUtil.saveBitmapToFile(bitmap, url, dir.getPath());
        // The cache file is named after the URL's last path segment.
        assertEquals(new File(dir, "picture.png").getPath(), path);
        assertTrue(new File(path).length() > 0);
        Bitmap fromFile = ImageDownloaUtil.parseFileStreamToBitmap(new FileInputStream("stubs/server/files/picture.png"));
        assertEquals(800, fromFile.getWidth());
        assertEquals(600, fromFile.getHeight());
    }
}
