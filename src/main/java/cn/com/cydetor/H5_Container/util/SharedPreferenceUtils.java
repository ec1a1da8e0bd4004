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
	
	public SharedPreferenceUtils(Context context) {
		sharedPreferences = context.getSharedPreferences(NAME, 0);
	}
	
	public void setTokenID(String tokenID) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_TOKEN_ID, tokenID);
		editor.commit();
	}

	public String getTokenID() {
		return sharedPreferences.getString(KEY_TOKEN_ID, "");
	}

}
