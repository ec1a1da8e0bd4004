/*
 * Fetches images over HTTP, decodes them into bitmaps whose size is bounded, and caches bitmaps as
 * PNG files. getStreamFromNetwork opens the connection through createConnection, which sets fixed
 * timeouts. parseNetWorkStreamToBitmap reads the image twice, first for its dimensions and then
 * for its pixels, and relies on resetStream to rewind the stream or fetch the URL again.
 * parseFileStreamToBitmap decodes from a file descriptor instead. saveBitmapToFile names the cache
 * file with getImageNameByUrl. Failures are logged and come back as null, not as exceptions.
 */
package cn.com.cydetor.H5_Container.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaUtil {
    public static final String TAG = "ImageLoader";
    /**
     * The decode bound passed to ImageResizer; larger images are subsampled toward 600x600.
     */
    private static final int MAX_WIDTH = 600;
    private static final int MAX_HEIGHT = 600;
    /**
     * Both timeouts are in milliseconds: 5 seconds to connect and 20 seconds per read.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;

    /**
     * uri地址中，允许的字符
     */
    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * 解析网络图片流为Bitmap对象
     *
     * @param inputStream
     * @param imageUrl
     * @return
     */
    public static Bitmap parseNetWorkStreamToBitmap(InputStream inputStream, String imageUrl) {
        InputStream is;
        Bitmap resultBitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, but it
            // consumes stream bytes, so the stream must be rewound or opened again before the real
            // decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            is = resetStream(inputStream, imageUrl);
            // The sample size comes from the dimensions the first pass recorded in options.
            options.inSampleSize = ImageResizer.calculateInSampleSize(options, MAX_WIDTH,
                    MAX_HEIGHT);
            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            resultBitmap = BitmapFactory.decodeStream(is, null, options);
            // Only a stream fetched again is closed here; the caller's own stream stays open for
            // the caller to close.
            if (is != null && is != inputStream) {
                is.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "解析流失败:" + e.getMessage());
        }
        return resultBitmap;
    }

    /**
     * 解析本地文件流为Bitmap对象
     *
     * @param fis
     * @return
     */
    public static Bitmap parseFileStreamToBitmap(FileInputStream fis) {
        Bitmap resultBitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Decoding from the descriptor lets the file be read for both bounds and pixels
            // without resetting a stream.
            resultBitmap = ImageResizer.decodeSampledBitmapFromDescriptor(fis.getFD(), MAX_WIDTH,
                    MAX_HEIGHT, options);
        } catch (Exception e) {
            Log.w(TAG, "解析流失败:" + e.getMessage());
        }
        return resultBitmap;
    }


    /**
     * 从网络获取图片
     */
    public static InputStream getStreamFromNetwork(String imageUrl) {
        // Returns null when the connection cannot be created or its stream cannot be read; the
        // caller owns and must close a returned stream.
        HttpURLConnection urlConnection = createConnection(imageUrl);
        if (urlConnection != null) {
            InputStream is = null;
            try {
                is = urlConnection.getInputStream();
            } catch (Exception e) {
                Log.w(TAG, "读取流失败:" + e.getMessage());
            }
            return is;
        }
        return null;
    }

    /**
     * 缓存图片到本地
     *
     * @param bitmap
     * @param url
     * @param localCachePath
     * @return
     */
    public static String saveBitmapToFile(Bitmap bitmap, String url, String localCachePath) {
        String filePath = null;
        FileOutputStream fos = null;
        if (bitmap != null) {
            String fileName = getImageNameByUrl(url);
            File localCacheFile = new File(localCachePath);
            // A null or empty URL gives no file name, and the method returns null without writing
            // anything.
            if (TextUtils.isEmpty(fileName)) {
                return null;
            }
            // Goes on if the directory already exists or was just created.
            if (localCacheFile.exists() || localCacheFile.mkdirs()) {
                try {
                    File saveImage = new File(localCacheFile, fileName);
                    if (saveImage.exists()) {
                        saveImage.delete();
                    }
                    fos = new FileOutputStream(saveImage);
                    // PNG is lossless, so Android ignores the quality value of 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    // The path is set only after a successful write, so a null return means
                    // nothing was cached.
                    filePath = saveImage.getPath();
                    Log.i(TAG, "缓存图片到本地:" + url);
                } catch (IOException e) {
                    Log.w(TAG, "缓存图片到本地失败:" + url + "--" + e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {

                        }
                    }
                }
            } else {
                Log.w(TAG, "创建缓存目录失败:" + url + "--");
            }
        }
        return filePath;
    }

    /**
     * reset输入流
     *
     * @param in
     * @param imageUrl
     * @return
     * @throws IOException
     */
    protected static InputStream resetStream(InputStream in, String imageUrl) throws IOException {
        // reset succeeds only if the caller marked the stream before the bounds decode and the
        // mark still covers what was read; otherwise the code falls through to fetch the URL
        // again.
        if (in.markSupported()) {
            try {
                in.reset();
                return in;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The stream that cannot be rewound is closed before a new connection is opened, and
            // errors on closing are ignored.
            in.close();
        } catch (Exception e) {

        }
        return getStreamFromNetwork(imageUrl);
    }

    /**
     * 创建请求连接
     *
     * @param imageUrl
     * @return
     */
    protected static HttpURLConnection createConnection(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            // Uri.encode percent-encodes everything except letters, digits, its own safe set and
            // the listed characters, so slashes and "://" survive and a space becomes %20. Because
            // '%' is listed, existing escapes are not encoded twice.
            String encodedUrl = Uri.encode(imageUrl, ALLOWED_URI_CHARS);
            connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
        } catch (Exception e) {
            Log.w(TAG, "创建请求连接失败:" + imageUrl + "--" + e.getMessage());
        }
        return connection;
    }

    /**
     * 解析Url获取文件名
     *
     * @param url
     * @return
     */
    protected static String getImageNameByUrl(String url) {
        String imageName = null;
        if (!TextUtils.isEmpty(url)) {
            imageName = url.substring(url.lastIndexOf("/") + 1);
        }
        return imageName;
    }


}
