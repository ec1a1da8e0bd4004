package com.umeng.message;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push service's agent (the push service itself can't be had here): onAppStart only logs the start.
 * URLs that push would deliver reach the app as the broadcast gnnt.MEBS.h5.yigou.openurl.
 */
public class PushAgent {

    private static PushAgent sInstance;
    private final Context mContext;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    public void onAppStart() {
        Log.i("PushAgent", "onAppStart " + mContext.getPackageName());
    }
}
