/*
 * Bridge plugin named "Gesture" that asks the system to confirm the device credential and answers
 * the page with a confirmed flag. execute answers false at once when no confirm intent can be
 * made. Otherwise it parks the callback and starts the confirm screen, and handleActivityResult
 * later answers that parked callback once and then clears it.
 */
package cn.com.cydetor.H5_Container.gesture;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import gnnt.MEBS.JSBridge.core.JSBridge;
import gnnt.MEBS.JSBridge.core.JSCallback;
import gnnt.MEBS.JSBridge.core.JSPlugin;

import org.json.JSONObject;

/**
 * 手势验证插件：调用系统锁屏验证，结果返回页面 {"confirmed":true|false}
 */
public class GesturePlugin extends JSPlugin {

    public static final int REQUEST_CODE = 1001;

    private JSCallback mCallback;

    @Override
    public String getName() {
        return "Gesture";
    }

    @Override
    public void execute(String action, JSONObject args, JSCallback callback) {
        Activity activity = JSBridge.getInstance().getActivity();
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = null;
        // The confirm-credential intent exists only from Lollipop on and only with a secure lock
        // screen, so in every other case intent stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyguardManager.isKeyguardSecure()) {
            intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        }

        if (intent == null) {//未设置安全锁屏
            answer(callback, false);
            return;
        }
        mCallback = callback;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void handleActivityResult(int resultCode, Intent intent) {
        if (mCallback != null) {
            answer(mCallback, resultCode == Activity.RESULT_OK);
            // The callback is cleared so that a repeated result cannot answer the same call twice.
            mCallback = null;
        }
    }

    private static void answer(JSCallback callback, boolean confirmed) {
        callback.send("{\"confirmed\":" + confirmed + "}");
    }
}
