/*
 * Hosts one full-screen WebView that loads a remote web app and links it to the device: update
 * checks, external apps, file upload, image saving, sharing and a script bridge. onCreate starts
 * an update check first, and the page is only loaded from the update callback: it either offers an
 * APK download, which is installed only after a signature match, or calls openMainUrl. The
 * WebViewClient sends special URLs to other apps or reloads them with changes, and keeps a
 * load-error flag that onPageFinished turns into error-layout visibility. File-chooser callbacks
 * are stored until onActivityResult answers them, and broadcasts or new intents with a "url" extra
 * load into the same WebView.
 */
package cn.com.cydetor.H5_Container;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.cydetor.H5_Container.gesture.GesturePlugin;
import cn.com.cydetor.H5_Container.util.DownloadTask;
import cn.com.cydetor.H5_Container.util.ImageDownloaUtil;
import cn.com.cydetor.H5_Container.util.ImageViewUtils;
import cn.com.cydetor.H5_Container.util.ReadDeviceID;
import cn.com.cydetor.H5_Container.util.ScrollSwipeRefreshLayout;
import cn.com.cydetor.H5_Container.util.SharedPreferenceUtils;
import cn.com.cydetor.H5_Container.util.UpdateTask;

import com.umeng.message.PushAgent;

import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.JSBridge.core.JSEventWebClient;
import gnnt.MEBS.h5.yigou.R;
import gnnt.MEBS.shareSDK.ShareSDK;
import gnnt.MEBS.shareSDK.entity.Platform;
import gnnt.MEBS.shareSDK.entity.WeiXin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URL lists NOT_REFRESH_URL and NOT_TEL_URL are used unqualified below and resolve through the
 * Config interface.
 */
public class MainActivity extends AppCompatActivity implements Config {
    private ScrollSwipeRefreshLayout mRefreshLayout;
    private EditText mEdtUrl;
    private ShareSDK mShareSDK;
    private LinearLayout mErrorLayout;
    private WebView mWebView;
    private ImageView mImgWelcome;
    private Handler mHandler;
    /**
     * Camera output path set by createCameraIntent; onActivityResult falls back to this file when
     * the chooser result carries no data URI. Each new camera intent overwrites it.
     */
    private String mPhotoFilePath = "";
    private Toast mToast;
    private DownloadTask mDownloadTask;
    /**
     * Kept from the update callback so the download callback can later read apkUrl, force and
     * hostUrl for install, retry and cancel.
     */
    private UpdateTask.UpdateResponse mUpdateResponse;
    private UpdateTask mUpdateTask;
    private IntentFilter mIntentFilter;
    private NotificationReceiver mNotificationReceiver;
    private SharedPreferenceUtils mPreferenceUtils;

    /**
     * Pending upload callbacks: the single-Uri form is set by openFileChooser and the array form
     * by onShowFileChooser; onActivityResult answers whichever is set and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageArray;
    /**
     * Reset in onPageStarted, set by the error callbacks, and read in onPageFinished to show or
     * hide the error layout.
     */
    private boolean mIsLoadError = false;

    private WebViewClient mWebViewClient = new WebViewClient() {
        // Returning true means the URL was handled here and the WebView does not load it; false
        // lets the WebView load it normally. The checks run in order and the first match wins.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the activity is finishing, nothing is started and the WebView keeps its default
            // handling.
            if (MainActivity.this.isFinishing())
                return false;

            final Uri uri = Uri.parse(url);
            String refer = "";

            // refer stays "" unless the URL text contains "refer"; "" never equals the custom
            // prefix, so a payment URL without that parameter takes the Referer reload branch
            // below.
            if (url.contains("refer")) {
                refer = uri.getQueryParameter("refer");
            }

            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("smsto:")) {
                // Mail, map, phone and SMS schemes are handed to the system as a plain ACTION_VIEW
                // intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.contains("platformapi/startApp")) {//手机支付宝支付功能跳转
                // The exact-case "platformapi/startApp" match runs on every API level and goes
                // through startAlipayActivity.
                startAlipayActivity(url);
                return true;
            } else if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startapp")) {
                // Above API 23 a lowercase "startapp" anywhere alongside "platformapi" also
                // matches; on API 23 or lower such a URL falls through to the later checks.
                startAlipayActivity(url);
                return true;
            } else if (url.startsWith("mqqwpa://im/chat")) {
                // jumpQQ checks that the target package is installed before launching; the URL is
                // consumed either way.
                jumpQQ(url);
                return true;
            } else if (url.startsWith("weixin://wap/pay?")) {
                //微信支付跳转
                Intent intent1 = new Intent();
                // This app-specific pay scheme has no web fallback, so it is passed to the system
                // and never loaded in the WebView.
                intent1.setAction(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse(url));
                startActivity(intent1);
                return true;
            } else if (url.contains("https://wx.tenpay.com") && !TextUtils.equals(refer, "mall.shop.example://")) {//微信Wap支付，带上Referer重新加载
                // The page is reloaded with an explicit Referer header. When refer already equals
                // the custom prefix, the URL skips this branch and is checked by the ones below.
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://mall.shop.example/");
                view.loadUrl(url, extraHeaders);
                return true;
            } else if (url.contains("mall.shop.example://") && !url.contains("redirect_url")) {//自定义协议转换成http后加载
                view.loadUrl(url.replace("mall.shop.example://", "http://"));
                return true;
            } else {
                // Other URLs are inspected for the handle and content query parameters; URLs with
                // neither recognised handle return false and load normally.
                String handle = uri.getQueryParameter("handle");
                String content = uri.getQueryParameter("content");
                if ("jumpQQ".equals(handle)) {
                    jumpQQ(url);
                    return true;
                } else if ("share".equals(handle)) {
                    String str = "";
                    if (!TextUtils.isEmpty(content)) {
                        // getQueryParameter decodes '+' as a space, so spaces are turned back into
                        // '+' before Base64 decoding; for example "ab c=" is restored to "ab+c=".
                        str = new String(Base64.decode(content.replace(" ", "+"), Base64.DEFAULT));

                    }

                    // The decoded JSON must hold title, content, imgUrl and linkUrl; if any is
                    // missing, getString throws, the exception is only printed, and no share
                    // starts.
                    if (!TextUtils.isEmpty(str)) {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            String title = jsonObject.getString("title");
                            String shareContent = jsonObject.getString("content");
                            String imgUrl = jsonObject.getString("imgUrl");
                            String linkUrl = jsonObject.getString("linkUrl");
                            share(title, shareContent, linkUrl, imgUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A share URL is always consumed, even when decoding or parsing failed, so the
                    // WebView never navigates to it.
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared at the start of every navigation so that an error from the previous page
            // does not mark the new one as failed.
            mIsLoadError = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pull-to-refresh is re-evaluated for every finished page because the block list is
            // matched against the URL.
            forbiddenRefresh(url);

            if (mIsLoadError) {
                mErrorLayout.setVisibility(View.VISIBLE);
            } else {
                mErrorLayout.setVisibility(View.GONE);
            }
        }

        @SuppressWarnings("deprecation") @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy callback marks any reported error as a page failure, without comparing
            // URLs.
            mIsLoadError = true;
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failure for the URL the WebView is currently showing sets the flag, so a
            // failed image or script inside a page does not show the error layout.
            String failingUrl = mWebView.getUrl();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && request.getUrl() != null
                    && TextUtils.equals(failingUrl, request.getUrl().toString())) {
                mIsLoadError = true;
            }
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String failingUrl = mWebView.getUrl();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && request.getUrl() != null
                    && TextUtils.equals(failingUrl, request.getUrl().toString())) {
                mIsLoadError = true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the request, with no prompt to the user.
            handler.cancel();
        }
    };


    /**
     * Besides file choosing, this client drives the refresh spinner from load progress.
     */
    private WebChromeClient mWebChromeClient = new CustomWebChromeClient(new JSEventWebClient()) {
        // The page's accept types are ignored: the type is fixed to images, and the chooser offers
        // a camera capture as an initial intent plus a gallery picker as EXTRA_INTENT. Request
        // code 1 is matched in onActivityResult.
        @Override
        // For Android 5.0
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Stored before the chooser starts; returning true tells the WebView that this
            // callback will be answered later.
            mUploadMessageArray = filePathCallback;

            String acceptType = "image/*";
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            Intent chooserIntent = null;

            if (acceptType.contains("image")) {
                chooserIntent = createChooserIntent(createCameraIntent());
            } else if (acceptType.contains("video")) {
                chooserIntent = createChooserIntent(createCamcorderIntent());
            }

            // The content picker becomes the chooser's main target, and the camera intent is
            // listed next to it.
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.select_picture)), 1);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (acceptType == null || "".equals(acceptType))
                acceptType = "image/*";
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            // This default chooser with no initial intents is kept only when the type names
            // neither image nor video.
            Intent chooserIntent = createChooserIntent();

            if (acceptType.contains("image")) {
                chooserIntent = createChooserIntent(createCameraIntent());
            } else if (acceptType.contains("video")) {
                chooserIntent = createChooserIntent(createCamcorderIntent());
            }

            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.select_picture)), 1);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // The capture hint is ignored; the behaviour is the same as the two-argument form.
            this.openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the spinner stops; any lower value starts it unless it is already showing, so
            // pull-to-refresh and page loads share one indicator.
            if (newProgress == 100) {
                mRefreshLayout.setRefreshing(false);
            } else {
                if (!mRefreshLayout.isRefreshing())
                    mRefreshLayout.setRefreshing(true);
            }
            super.onProgressChanged(view, newProgress);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and the WebView are set up before the update check starts, because
        // the update callback loads the main URL into mWebView.
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        mPreferenceUtils = new SharedPreferenceUtils(this);
        setContentView(R.layout.activity_main);
        initView();
        ImageViewUtils.initImageLoader(this);

        mHandler = new Handler();
        // The check result arrives through mUpdateCallBack, which either shows an update dialog or
        // calls openMainUrl. No page loads until then.
        mUpdateTask = new UpdateTask(mUpdateCallBack);
        mUpdateTask.execute(mPreferenceUtils.getVersionUrl());
        // The bridge is set up with this activity, and the gesture plugin is registered under the
        // name that onActivityResult later looks up.
        JSBridge.getInstance().init(this);
        JSBridge.getInstance().getJSPluginManager().registerPlugin(new GesturePlugin());
        // Registered here and unregistered in onDestroy.
        initBroadcastReceiver();
    }

    @SuppressLint("JavascriptInterface") private void initView() {
        mRefreshLayout = findViewById(R.id.swipeRefresh);
        mErrorLayout = findViewById(R.id.layout_error);
        mWebView = findViewById(R.id.webView);
        mEdtUrl = findViewById(R.id.edt_url);
        mImgWelcome = findViewById(R.id.img_welcome);
        // One reusable toast, so repeated messages replace the current text instead of queueing
        // new toasts.
        mToast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);

        mRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // The spinner's resting position is 100 pixels from the top, scaled with the spinner.
        mRefreshLayout.setProgressViewEndTarget(true, 100);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull reloads whatever URL the WebView currently shows.
                mWebView.loadUrl(mWebView.getUrl());
            }
        });

        // Disabled until the first page finishes; forbiddenRefresh then enables or disables it per
        // URL.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setViewGroup(mWebView);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A zoom of 100 keeps page text at its CSS size whatever the system font scale is.
            settings.setTextZoom(100);
        }
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes.
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);//设置缓冲大小为8M
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        mEdtUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = mEdtUrl.getText().toString();
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                if (!url.contains("http://") && !url.contains("https://")) {
                    url = "http://" + url;
                }
                mWebView.loadUrl(url);
                return true;
            }
        });

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits offer saving. Returning false leaves the WebView's own
                // long-press handling in place.
                WebView.HitTestResult result = mWebView.getHitTestResult();
                if (result != null && result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    showSavePictureDialog(result);
                }
                return false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is reused for a new intent, its "url" extra loads into the existing
        // WebView instead of starting a new page stack.
        openNewUrl(intent);
    }

    private void initBroadcastReceiver() {
        // Broadcasts with this action are handled by NotificationReceiver, which loads their "url"
        // extra.
        mIntentFilter = new IntentFilter("gnnt.MEBS.h5.yigou.openurl");
        mNotificationReceiver = new NotificationReceiver();
        registerReceiver(mNotificationReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause stops this WebView's work. pauseTimers pauses JavaScript timers for every
        // WebView in the process, so onResume must resume them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
        mWebView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
        mWebView.resumeTimers();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, and only leaves the activity when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initBroadcastReceiver; the receiver must not outlive the activity.
        unregisterReceiver(mNotificationReceiver);
        JSBridge.destroy();
        // Removes a pending welcome fade so it cannot run against a destroyed activity.
        mHandler.removeCallbacks(mWelcomeFinishRunnable);
        mWebView.loadUrl("about:blank");
        mWebView.removeAllViews();
        // Teardown exceptions are ignored so that the task cancels below still run.
        try {
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.destroy();
        } catch (Exception e) {
        }

        // Both tasks are cancelled with interruption; their callbacks reference this activity.
        if (mUpdateTask != null && !mUpdateTask.isCancelled()) {
            mUpdateTask.cancel(true);
        }

        if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
            mDownloadTask.cancel(true);
        }
    }

    /**
     * Pull-to-refresh is disabled when the URL contains any entry of NOT_REFRESH_URL and enabled
     * otherwise; the first match stops the scan.
     */
    private void forbiddenRefresh(String url) {
        boolean isForbidden = false;
        for (String str : NOT_REFRESH_URL) {
            if (url.contains(str)) {
                isForbidden = true;
                break;
            }
        }

        if (isForbidden)
            mRefreshLayout.setEnabled(false);
        else
            mRefreshLayout.setEnabled(true);
    }

    /**
     * Returns true as soon as the URL contains any entry of NOT_TEL_URL, and false for an empty
     * list.
     */
    private boolean iscontainForbiddenTel(String url) {
        boolean iscontainForbiddenTel = false;
        for (String str : NOT_TEL_URL) {
            if (url.contains(str)) {
                iscontainForbiddenTel = true;
                break;
            }
        }
        return iscontainForbiddenTel;
    }


    /**
     * Posted three seconds after openMainUrl; fades the welcome image from opaque to transparent.
     */
    Runnable mWelcomeFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.isFinishing())
                return;

            // 1.0 to 0.0 alpha over 500 ms.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is only removed from layout after the fade ends, so the page is not
                    // revealed before the animation finishes.
                    mImgWelcome.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mImgWelcome.startAnimation(alphaAnimation);
        }
    };

    /**
     * Turns an intent-scheme URL into an Intent and starts it. Parse errors and missing activities
     * are printed and swallowed.
     */
    private void startAlipayActivity(String uri) {
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector, with BROWSABLE added, means the parsed intent
            // can only resolve through intent filters and cannot name a particular component.
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startWechatActivity(String url) {
        final Uri uri = Uri.parse(url);
        // Read without the containment check used in shouldOverrideUrlLoading, so refer may be
        // null here. TextUtils.equals(null, prefix) is false, so the Referer branch still applies;
        // URLs matching no branch are ignored.
        String refer = uri.getQueryParameter("refer");
        if (url.startsWith("weixin://wap/pay?")) {
            //微信支付跳转
            Intent intent1 = new Intent();
            intent1.setAction(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse(url));
            startActivity(intent1);
        } else if (url.contains("https://wx.tenpay.com") && !TextUtils.equals(refer, "mall.shop.example://")) {//微信Wap支付，带上Referer重新加载
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", "http://mall.shop.example/");
            mWebView.loadUrl(url, extraHeaders);
            return;
        } else if (url.contains("mall.shop.example://") && !url.contains("redirect_url")) {//自定义协议转换成http后加载
            String replaceUrl = url.replace("mall.shop.example://", "http://");
            mWebView.loadUrl(replaceUrl);
        }
    }

    private void jumpQQ(String url) {
        // The launch only happens when the package is installed; otherwise the shared toast
        // explains why nothing opened.
        boolean isHasApp = checkApkExist(MainActivity.this, "com.tencent.mobileqq");
        if (isHasApp) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent1);
        } else {
            mToast.setText("请先安装QQ应用");
            mToast.show();
        }
    }

    public boolean checkApkExist(Context context, String pkgName) {
        // A null or empty name and an unknown package both give false.
        if (pkgName == null || "".equals(pkgName)) return false;
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return info != null;
    }

    /**
     * Shares a link to WeChat on a background thread.
     */
    private void share(final String title, final String content, final String linkUrl, final String imgUrl) {

        // Each call builds a new ShareSDK and replaces mShareSDK; the whole setup runs off the
        // main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                List<Platform> platforms = new ArrayList<Platform>();
                // The two platform entries share one app id and differ only in the second
                // constructor argument, 1 and 0.
                WeiXin weixin1 = new WeiXin("YOUR_WECHAT_APP_ID", 1);
                WeiXin weixin2 = new WeiXin("YOUR_WECHAT_APP_ID", 0);
                platforms.add(weixin1);
                platforms.add(weixin2);

                mShareSDK = new ShareSDK(platforms);
                mShareSDK.setDefaultThumbRes(R.drawable.ic_logo_jwyg);
                mShareSDK.setUrl(linkUrl);
                mShareSDK.setTitle(title);
                mShareSDK.setDescription(content);
                mShareSDK.setImgUrl(imgUrl);
                // The thumbnail is loaded from imgUrl; setDefaultThumbRes above supplies the
                // drawable passed to the SDK.
                mShareSDK.setThumbImage(ImageViewUtils.getBitmap(imgUrl));
                mShareSDK.show(MainActivity.this); // 调起分享窗

            }
        }).start();
    }

    /**
     * An intent without a "url" extra, or with an empty one, leaves the page unchanged.
     */
    private void openNewUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Called only from the update flow, so it loads the first page and starts the welcome fade.
     */
    public void openMainUrl(String url) {
        // The welcome image fades three seconds after the load starts, whatever the load progress
        // is.
        mHandler.postDelayed(mWelcomeFinishRunnable, 3000);
        // "?" is appended unconditionally, so hostUrl must not already have a query; for example
        // "h/p" becomes "h/p?kline=0&deviceId=D&token=T".
        url += "?kline=0&deviceId=" + ReadDeviceID.getReadDeviceID(this) + "&token=" + mPreferenceUtils
                .getTokenID();
        mWebView.loadUrl(url);
        // The log keeps everything before the last "&token=" and masks the value; the example
        // above logs "h/p?kline=0&deviceId=D&token=***".
        Log.d("url", url.substring(0, url.lastIndexOf("&token=")) + "&token=***");
    }

    /**
     * Reloads the current URL; the error layout hides again in onPageFinished if that load
     * succeeds.
     */
    public void onRetryClick(View v) {
        mWebView.loadUrl(mWebView.getUrl());
    }

    @SuppressLint("NewApi")
    public static String uri2filePath(Uri uri, final Activity activity) {
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(activity, uri)) {
            if (DocumentsContract.isDocumentUri(activity, uri)) {
                // Document IDs have the form "type:id"; "image:42" gives id "42", which is then
                // looked up by _ID in external images.
                String wholeID = DocumentsContract.getDocumentId(uri);
                String id = wholeID.substring(wholeID.indexOf(':') + 1);
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = activity.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);
                int columnIndex = cursor.getColumnIndex(column[0]);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } else {
            // Non-document URIs are queried directly; getColumnIndexOrThrow throws if the provider
            // lacks the DATA column.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
            int actual_image_column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(actual_image_column_index);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The given intents appear as extra entries next to the chooser's main target, which callers
     * add afterwards as EXTRA_INTENT.
     */
    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_file));
        return chooser;
    }

    /**
     * Side effect: sets mPhotoFilePath, which onActivityResult reads when the chooser returns no
     * data.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
                File.separator + "e-photos");
        cameraDataDir.mkdirs();
        // Example: DCIM/e-photos/<current millis>.png; the millisecond stamp gives each capture a
        // new name.
        mPhotoFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoFilePath)));
        return cameraIntent;
    }

    private Intent createCamcorderIntent() {
        Intent camcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality value of 1 asks the recorder for high quality.
        camcorderIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        return camcorderIntent;
    }

    /**
     * True only when the top activity of the most recent task belongs to this app's package.
     */
    public boolean isForeground(Context context) {

        ActivityManager acm = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = acm.getRunningTasks(1);

        return taskList != null && !taskList.isEmpty() &&
                taskList.get(0).topActivity.getPackageName()
                        .equals(context.getPackageName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the file chooser started from the chrome client.
        if (requestCode == 1) {
            // With no pending callback there is no one to answer, so the result is dropped.
            if (null == mUploadMessage && null == mUploadMessageArray) {
                return;
            }

            Uri result = null;

            // A cancelled or failed pick leaves result null so the camera file can be tried.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            boolean checkPhotoAlbum = false;
            // The camera intent writes to mPhotoFilePath without returning data, so a non-empty
            // file there counts as the result.
            if (result == null) {
                File fileRecorded = new File(mPhotoFilePath);
                if (fileRecorded.isFile() && fileRecorded.length() > 0) {
                    result = Uri.fromFile(fileRecorded);
                    checkPhotoAlbum = true;
                }
            } else {
                checkPhotoAlbum = true;
            }

            // Content URIs are rewritten as file URIs via uri2filePath; a camera file is already a
            // file URI and skips this.
            if (checkPhotoAlbum && result.toString().startsWith("content")) {
                String filePath = uri2filePath(result, MainActivity.this);
                File file = new File(filePath);
                result = Uri.fromFile(file);
            }

            // Each callback is cleared after use. Leaving one set would make the next chooser
            // result go to a stale callback.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

            // The array callback must get null on cancel rather than an array holding null.
            if (mUploadMessageArray != null) {
                if (result == null) {
                    mUploadMessageArray.onReceiveValue(null);
                } else {
                    mUploadMessageArray.onReceiveValue(new Uri[] { result });
                }
                mUploadMessageArray = null;
            }
        } else if (requestCode == GesturePlugin.REQUEST_CODE) {
            GesturePlugin plugin = (GesturePlugin) JSBridge.getInstance().getJSPluginManager().getPlugin("Gesture");
            if (plugin != null) {
                plugin.handleActivityResult(resultCode, intent);
            }
        }
    }

    /**
     * Handles the open-URL broadcast registered in initBroadcastReceiver.
     */
    private class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty or missing "url" extra loads nothing, but the task is still brought forward
            // below.
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url);
            }

            // When the app is in the background, its task is moved to the front together with the
            // home screen.
            if (!isForeground(MainActivity.this)) {
                ActivityManager activityManager = (ActivityManager) MainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(MainActivity.this.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    private void showSavePictureDialog(final WebView.HitTestResult result) {
        // For an image hit, getExtra holds the image URL or a data URI; with no extra, no dialog
        // is shown.
        if (!TextUtils.isEmpty(result.getExtra())) {
            new AlertDialog.Builder(MainActivity.this).setTitle("信息提示").setMessage("是否保存图片")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The permission is checked when the user confirms, not when the
                            // dialog opens.
                            if (ContextCompat.checkSelfPermission(getApplication(), android.Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(MainActivity.this, "没有写入相册的权限，请在设置中打开权限！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // PNG and JPEG data URIs are decoded locally once their prefix is
                            // removed; any other value goes to SaveImage for download.
                            if (result.getExtra().startsWith("data:image/png;base64,")) {
                                saveBase64Image(result.getExtra().replace("data:image/png;base64,", ""));
                            } else if (result.getExtra().startsWith("data:image/jpeg;base64,")) {
                                saveBase64Image(result.getExtra().replace("data:image/jpeg;base64,", ""));
                            } else {
                                new SaveImage().execute(result.getExtra());
                            }
                        }
                    }).setNegativeButton("取消", null)
                    .show();
        }
    }

    private void saveBase64Image(String imgData) {
        // The failure text stays unless the Base64 data decodes to a bitmap.
        String toastMsg = "图片保存失败";
        if (!TextUtils.isEmpty(imgData)) {
            if (TextUtils.isEmpty(getExternalCacheDir().getAbsolutePath())) {
                toastMsg = "图片保存失败，未找到外部存储卡";
            } else {
                try {
                    byte[] data = Base64.decode(imgData, Base64.DEFAULT);
                    Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Success depends only on decoding; the file write below reports errors only
                    // through printed stack traces.
                    if (result != null) {
                        toastMsg = "图片已保存到相册";
                    }
                    saveImageToFile(MainActivity.this, result, getExternalStorageDirectory(MainActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the bitmap as JPEG at quality 100 under appDir, registers it with MediaStore, then
     * broadcasts a media scan so gallery apps pick it up.
     */
    private void saveImageToFile(Context context, Bitmap bitmap, String appDir) {
        try {
            File dirFile = new File(appDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // Example name: jwyg_<current millis>.jpg, so saves within the same millisecond would
            // collide, which is why an existing file is deleted first.
            String fileName = "jwyg_" + System.currentTimeMillis() + ".jpg";
            File file = new File(appDir, fileName);
            if (file.exists())
                file.delete();
            if (bitmap != null) {
                FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            }

            String absolutePath = file.getAbsolutePath();

            try {
                // insertImage adds the file to the media store under the given title; a missing
                // file is printed and the scan broadcast still follows.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), absolutePath, fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // 通知外部媒体更新
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the external cache path plus "/jwyg/", or null when there is no external cache.
     */
    private String getExternalStorageDirectory(Context context) {
        if (context.getExternalCacheDir() == null) return null;
        if (context.getExternalCacheDir().getPath() == null) return null;
        return context.getExternalCacheDir() + "/jwyg/";
    }

    /**
     * True only when the archive parses, has at least one signature, has this app's package name,
     * and its signature set equals the installed app's set.
     */
    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Set comparison ignores order and duplicates; for example archive {A, B} against
            // installed {B, A} matches, but {A} against {A, B} does not.
            return ownInfo.signatures != null
                    && new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Async task class to save image
     */
    private class SaveImage extends AsyncTask<String, Void, String> {
        /**
         * Downloads the image in the background and returns the toast text; onPostExecute shows it
         * on the main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            String result;
            String url = params[0];
            // The availability check reuses the wording that saveBase64Image shows for a missing
            // external card.
            if (TextUtils.isEmpty(getExternalCacheDir().getAbsolutePath())) {
                result = "图片保存失败，未找到外部存储卡";
            } else {
                InputStream is = null;
                Bitmap bitmap = null;
                try {
                    is = ImageDownloaUtil.getStreamFromNetwork(url);
                    if (is != null) {
                        bitmap = ImageDownloaUtil.parseNetWorkStreamToBitmap(is, url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The stream is closed whether decoding succeeded or not, and close errors are
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }

                // A null bitmap covers both failed downloads and streams that do not decode.
                if (bitmap == null) {
                    result = "图片保存失败";
                } else {
                    saveImageToFile(MainActivity.this, bitmap, getExternalStorageDirectory(MainActivity.this));
                    result = "图片已保存到相册";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread, so it is safe to show the toast here.
            Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }

    public UpdateTask.CallBack mUpdateCallBack = new UpdateTask.CallBack() {
        // Stores the response for the download callback, then decides between showing an update
        // dialog and opening the main page.
        @Override
        public void onSuccess(final UpdateTask.UpdateResponse response) {
            mUpdateResponse = response;
            String info = MainActivity.this.getString(R.string.update_info, response.versionName);
            // A forced update replaces the message with one naming the update_next button text.
            if (response.force) {
                info = MainActivity.this.getString(R.string.update_force_info, response.versionName,
                        MainActivity.this.getString(R.string.update_next));
            }

            // The dialog appears only when the local version code is lower and an APK URL exists;
            // for example local 5 and remote 6 shows it, while local 6 and remote 6 loads the page
            // at once.
            if (ReadDeviceID.getLocalVersionCode(MainActivity.this) < response.versionNum
                    && !TextUtils.isEmpty(response.apkUrl)) {
                // Not cancelable, so the user must pick a button: download, or skip, which
                // finishes the activity when the update is forced.
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.dialog_title)
                        .setMessage(info)
                        .setPositiveButton(MainActivity.this.getString(R.string.ensure),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The download goes to the external cache path, or "" when
                                        // there is none.
                                        String path = getExternalCacheDir() != null
                                                ? getExternalCacheDir().getPath() : "";
                                        mDownloadTask = new DownloadTask(path, mDownloadCallBack);
                                        mDownloadTask.execute(response.apkUrl);
                                    }
                                })
                        .setNegativeButton(MainActivity.this.getString(R.string.update_next),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Skipping a forced update closes the activity instead of
                                        // loading the page.
                                        if (response.force) {
                                            finish();
                                        } else {
                                            openMainUrl(response.hostUrl);
                                        }
                                    }
                                })
                        .setCancelable(false)
                        .create().show();
            } else {
                openMainUrl(response.hostUrl);
            }
        }

        @Override
        public void onError(int code) {
            // On any error code, the user can retry or exit; the page is never loaded without a
            // successful check.
            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.dialog_title)
                    .setMessage(R.string.update_info_error)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new task is built for each retry, because an AsyncTask instance
                            // can execute only once.
                            mUpdateTask = new UpdateTask(mUpdateCallBack);
                            mUpdateTask.execute(mPreferenceUtils.getVersionUrl());
                        }
                    })
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    };

    /**
     * Shows download progress, then installs a verified APK or offers retry or cancel.
     */
    public DownloadTask.Callback mDownloadCallBack = new DownloadTask.Callback() {
        // Created in onPreExecute and reused by the progress and completion callbacks of the same
        // download; each new download replaces it.
        ProgressDialog mProgressDialog;

        @Override
        public void onPreExecute() {
            // Horizontal bar from 0 to 100, not cancelable, so the user waits for the result.
            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setMessage(MainActivity.this.getString(R.string.dowloading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }

        @Override
        public void onProgressUpdate(int progress) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setProgress(progress);
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            File apkFile = null;
            if (result) {
                // The file is expected in the external cache under the last path segment of
                // apkUrl; for example ".../app-v6.apk" gives "app-v6.apk".
                String url = mUpdateResponse.apkUrl;
                String apkName = url.substring(url.lastIndexOf("/") + 1);
                apkFile = new File(getExternalCacheDir(), apkName);
            }

            // The installer starts only after hasSameSignature confirms the package name and
            // signers; any mismatch goes to the error dialog.
            if (apkFile != null && hasSameSignature(apkFile)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                startActivity(intent);
                // The activity finishes once the installer is launched.
                finish();
            } else {
                // Failed or unverified downloads offer a retry with a new DownloadTask, or cancel.
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.dialog_title)
                        .setMessage(R.string.download_error)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String path = getExternalCacheDir() != null
                                        ? getExternalCacheDir().getPath() : "";
                                mDownloadTask = new DownloadTask(path, mDownloadCallBack);
                                mDownloadTask.execute(mUpdateResponse.apkUrl);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel obeys the force flag in the same way as the first update
                                // dialog.
                                if (mUpdateResponse.force) {
                                    finish();
                                } else {
                                    openMainUrl(mUpdateResponse.hostUrl);
                                }
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        }
    };

}
