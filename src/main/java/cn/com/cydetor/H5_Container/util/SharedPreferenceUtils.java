/*
 * Wraps a private SharedPreferences file that stores a token and reads a version-check URL. The
 * token is written with commit and read back with an empty-string default. The version URL has no
 * setter here and falls back to a fixed default when the key is absent.
 */
package cn.com.cydetor.H5_Container.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储配置类
 */
public class SharedPreferenceUtils {

	private SharedPreferences sharedPreferences;
	public static final String NAME = "jwyg";

	public static final String KEY_TOKEN_ID = "tokenID";

	public static final String KEY_VERSION_URL = "versionUrl";
	
	public SharedPreferenceUtils(Context context) {
		sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
	
	public void setTokenID(String tokenID) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_TOKEN_ID, tokenID);
		// commit writes to disk synchronously and blocks the calling thread until the write ends.
		editor.commit();
	}

	public String getTokenID() {
		// Returns an empty string, never null, when no token has been stored.
		return sharedPreferences.getString(KEY_TOKEN_ID, "");
	}

	public String getVersionUrl() {
		return sharedPreferences.getString(KEY_VERSION_URL, "http://203.0.113.10:16911/mall-front-mobile/version");
	}

}
