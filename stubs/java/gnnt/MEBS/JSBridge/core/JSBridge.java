package gnnt.MEBS.JSBridge.core;

import android.app.Activity;

/**
 * Stand-in for the JS bridge library: holds the activity the plugins work from and the plugin manager.
 */
public class JSBridge {

    private static JSBridge sInstance;
    private final JSPluginManager mPluginManager = new JSPluginManager();
    private Activity mActivity;

    public static synchronized JSBridge getInstance() {
        if (sInstance == null) {
            sInstance = new JSBridge();
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public JSPluginManager getJSPluginManager() {
        return mPluginManager;
    }
}
