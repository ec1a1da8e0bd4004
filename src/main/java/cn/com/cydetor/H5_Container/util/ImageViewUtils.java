/*
 * Wraps the Universal Image Loader singleton; initImageLoader has to run before getBitmap, because
 * the loader refuses to load without a configuration.
 */
package cn.com.cydetor.H5_Container.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载工具（Universal Image Loader）
 */
public class ImageViewUtils {

    public static void initImageLoader(Context context) {
        // The application context is used so that the singleton does not keep the caller's context
        // alive.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
    }

    /**
     * 同步加载图片，不能在主线程调用
     */
    public static Bitmap getBitmap(String url) {
        return ImageLoader.getInstance().loadImageSync(url);
    }
}
