/*
 * Decodes an image at a reduced size in three steps: a bounds-only pass reads the dimensions,
 * calculateInSampleSize picks a power-of-two divisor, and a second pass decodes with that divisor.
 */
package cn.com.cydetor.H5_Container.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * 按目标尺寸采样解码图片
 */
public class ImageResizer {

    /**
     * 计算不小于目标尺寸的最大2的幂采样率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // The loop doubles while both halved dimensions still meet the target. For example,
        // 4000x3000 toward 800x600 goes 1, 2, 4 and stops at 4 because 3000/8 = 375 < 600, which
        // decodes to about 1000x750.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight,
                                                           BitmapFactory.Options options) {
        // The caller's options object is changed in place and ends with inJustDecodeBounds false
        // and the chosen inSampleSize.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}
