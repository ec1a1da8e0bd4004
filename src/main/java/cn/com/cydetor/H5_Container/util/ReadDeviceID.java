/*
 * Reads the platform's ANDROID_ID for the device and this package's own versionCode.
 */
package cn.com.cydetor.H5_Container.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * 读取设备ID和本地版本号
 */
public class ReadDeviceID {

    public static String getReadDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getLocalVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is returned as the version when the package lookup fails.
            return 0;
        }
    }
}
