package gnnt.MEBS.shareSDK.entity;

import android.app.Activity;

import gnnt.MEBS.shareSDK.ShareSDK;

/**
 * Stand-in for the share library: a place to share to.
 */
public abstract class Platform {

    public abstract String getName();

    /**
     * @return whether the share was handed on
     */
    public abstract boolean share(Activity activity, ShareSDK content);
}
