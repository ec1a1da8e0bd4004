/*
 * Downloads one URL to a file in a save directory on a background thread, reporting start,
 * percentage progress and success through a Callback. doInBackground streams the response in
 * 128-byte chunks into a file named after the URL's last path segment, and publishes progress only
 * when the server sends a content length. onProgressUpdate and onPostExecute pass these results to
 * the callback on the UI thread. mIsFinish is cleared in onPreExecute and set on completion or
 * cancellation, and isIsFinish exposes it. The two nested classes hand certificate and hostname
 * checks to the platform defaults.
 */
package cn.com.cydetor.H5_Container.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * APP下载异步任务
 *
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * The tag is the runtime class name, so a subclass logs under its own name.
     */
    private String tag = this.getClass().getName();

    /**
     * The callback may be null, because every hook checks it before calling.
     */
    public DownloadTask(String savePath, Callback callBack) {
        this.mCallBack = callBack;
        this.mSavePath = savePath;
    }

    private Callback mCallBack;

    /**
     * Written only in the lifecycle hooks, which run on the UI thread, and read through
     * isIsFinish.
     */
    private boolean mIsFinish;

    private String mSavePath;

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection httpURLConnection = null;
        File file = null;

        try {

            // Only the first parameter is used; calling execute with no arguments throws here, and
            // the catch below turns that into a false result.
            String urlpath = params[0];
            URL url = new URL(urlpath);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            if (url.getProtocol().toLowerCase().equals("https")) {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }

            //下载时还要计算相应的比例，需要依赖在总文件的长度
            int fileLength = httpURLConnection.getContentLength();
            // getContentLength returns -1 when the server sends no length, and the progress guard
            // in the loop then stays silent.
            inputStream = httpURLConnection.getInputStream();

            //从URL中取文件名
            String fileName = urlpath.substring(urlpath.lastIndexOf("/") + 1);

            file = new File(mSavePath, fileName);
            //如果文件存在，我们选择替换掉，做一个删除操作
            if (file.exists()) {
                // An existing file is removed first so the new download replaces it instead of
                // sitting beside it.
                file.delete();
            } else {
                //如果父路径不存在，我们做一个创建操作
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
            }

            outputStream = new FileOutputStream(file);
            byte[] b = new byte[128];
            int length;

            int total = 0;

            // isCancelled is checked before every read, so cancel stops the copy between chunks;
            // after a cancel AsyncTask runs onCancelled instead of onPostExecute.
            while (!isCancelled() && (length = inputStream.read(b)) != -1) {
                total += length;
                outputStream.write(b, 0, length);
                if (fileLength > 0) {
                    // Float division keeps fractions, so 512 of 2048 bytes gives (512/2048f)*100 =
                    // 25; integer division would give 0 until the last chunk.
                    publishProgress((int) ((total / (float) fileLength) * 100));
                }
            }

            result = true;

        } catch (Exception e) {
            result = false;
            Log.e(tag, "downloadFile fail,fail cause:" + e.getMessage());
            // Any failure deletes the partly written file, so no truncated download is left under
            // the final name.
            if (file != null) {
                file.delete();
            }

        } finally {
            // Each resource is closed in its own try, so a failed close does not skip the ones
            // after it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }

            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }

        return result;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        mIsFinish = true;
        if (mCallBack != null) {
            mCallBack.onPostExecute(result);
        }
    }

    @Override
    protected void onPreExecute() {
        mIsFinish = false;
        if (mCallBack != null) {
            mCallBack.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        //通过回调函数接口实现进度的回调显示
        if (mCallBack != null) {
            // Only the first value is read, since doInBackground always publishes a single
            // percentage.
            mCallBack.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.mIsFinish = true;
        // Clearing the callback stops any later hook from reaching the caller once the task is
        // cancelled.
        mCallBack = null;
    }

    /**
     * 下载结果回调接口
     */
    public interface Callback {
        void onPreExecute();

        void onProgressUpdate(int progress);

        void onPostExecute(Boolean isSuccess);
    }

    /**
     * 启用SSL时使用系统默认的证书校验
     */
    public static class TrustAnyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Each check builds the platform's default trust manager again and defers to it.
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // An empty issuer list is returned when no default trust manager can be built.
                return new X509Certificate[0];
            }
        }

        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached only when the factory returns no X509TrustManager at all.
            throw new CertificateException("No X509TrustManager available");
        }
    }

    public static class TrustAnyHostnameVerifier implements HostnameVerifier {
        /**
         * The platform's default verifier is captured once, when the class loads.
         */
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_VERIFIER.verify(hostname, session);
        }
    }

    public boolean isIsFinish() {
        return mIsFinish;
    }
}
