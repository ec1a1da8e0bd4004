/*
 * Fetches version information from a URL on a background thread and passes the parsed result to a
 * CallBack. doInBackground reads the whole body and parses it as JSON; it takes versionName,
 * versionNum, force and apkUrl from the "android" object and hostUrl from the top level. Failures
 * are recorded as negative return codes in UpdateResponse. onPostExecute sends negative codes to
 * onError and all other codes to onSuccess, while a cancellation drops the callback. mIsFinish
 * records whether the task has ended.
 */
package cn.com.cydetor.H5_Container.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求最新版本信息的异步任务
 *
 */
public class UpdateTask extends
		AsyncTask<String, Void, UpdateTask.UpdateResponse> {

	/**
	 * 请求结果的回调接口
	 */
	public interface CallBack {
		public void onSuccess(UpdateResponse response);

		public void onError(int errorCode);
	}

	/**
	 * 返回值回调的CallBack实现类
	 */
	private CallBack mCallBack;

	/**
	 * The callback may be null, in which case results are silently dropped.
	 */
	public UpdateTask(CallBack callBack) {
		this.mCallBack = callBack;
	}

	private boolean mIsFinish;

	/**
	 * 服务器返回的数据结构
	 */
	public static class UpdateResponse {

		/**
		 * 成功
		 */
		public final static int CODE_SUCCESS = 0;

		/**
		 * 网络请求失败
		 */
		public final static int CODE_ERROR_HTTP = -1;

		/**
		 * JSON格式错误
		 */
		public final static int CODE_ERROR_JSON = -2;

		/**
		 * 请求参数错误或其他错误
		 */
		public final static int CODE_ERROR_OTHER = -3;

		/**
		 * 请求结果代码
		 */
		public int returnCode;

		/**
		 * 版本名称
		 */
		public String versionName;

		/**
		 * 版本号
		 */
		public int versionNum;

		/**
		 * 是否强制更新
		 */
		public boolean force;

		/**
		 * 下载地址
		 */
		public String apkUrl;

		/**
		 * H5地址
		 */
		public String hostUrl;

		/**
		 * Fields other than returnCode keep their defaults until parsing fills them.
		 */
		public UpdateResponse(int returnCode) {
			this.returnCode = returnCode;
		}
	}

	@Override
	protected UpdateResponse doInBackground(String... params) {

		// 请求结果数据对象
		UpdateResponse response;

		// Without a URL the task returns CODE_ERROR_OTHER and makes no network request.
		if (params == null || params.length == 0) {
			response = new UpdateResponse(UpdateResponse.CODE_ERROR_OTHER);
			return response;
		} else {
			// The code starts as success, and each catch block below overwrites it.
			response = new UpdateResponse(UpdateResponse.CODE_SUCCESS);
		}

		String url = params[0];
		HttpURLConnection conn = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;

		try {
			URL requestUrl = new URL(url);
			conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setRequestMethod("GET");
			// Only a read timeout of 5 seconds is set; connecting uses the platform default.
			conn.setReadTimeout(5 * 1000);
			is = new BufferedInputStream(conn.getInputStream());
			baos = new ByteArrayOutputStream();
			int len = -1;
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}

			// The byte-to-text conversion uses the platform default charset, which is UTF-8 on
			// Android.
			String responseJson = new String(baos.toByteArray());
			JSONObject jsonObject = new JSONObject(responseJson);
			// 获取版本信息
			JSONObject jsonObjectMsg = jsonObject.getJSONObject("android");
			if (jsonObjectMsg == null) {
				throw new JSONException("版本信息JSON格式不正确，未包含android字段");
			}
			// A missing or mistyped field throws JSONException, which gives CODE_ERROR_JSON, while
			// fields assigned earlier keep their values; the expected shape is
			// {"android":{"versionName":..,"versionNum":..,"force":..,"apkUrl":..},"hostUrl":..}.
			response.versionName = jsonObjectMsg.getString("versionName");
			response.versionNum = jsonObjectMsg.getInt("versionNum");
			response.force = jsonObjectMsg.getBoolean("force");
			response.apkUrl = jsonObjectMsg.getString("apkUrl");
			// 获取HostUrl
			response.hostUrl = new JSONObject(responseJson)
					.getString("hostUrl");

			return response;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// MalformedURLException is a subclass of IOException and maps to the same
			// CODE_ERROR_HTTP code.
			response.returnCode = UpdateResponse.CODE_ERROR_HTTP;
		} catch (IOException e) {
			e.printStackTrace();
			response.returnCode = UpdateResponse.CODE_ERROR_HTTP;
		} catch (JSONException e) {
			e.printStackTrace();
			response.returnCode = UpdateResponse.CODE_ERROR_JSON;
		} catch (Exception e) {
			e.printStackTrace();
			response.returnCode = UpdateResponse.CODE_ERROR_OTHER;
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
				if (baos != null) {
					baos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mIsFinish = false;
	}

	/**
	 * 请求结果后，调用回调函数处理
	 */
	@Override
	protected void onPostExecute(UpdateResponse response) {
		mIsFinish = true;
		if (mCallBack != null) {
			// For example, a code of -2 calls onError(-2), and CODE_SUCCESS (0) calls onSuccess
			// with the filled response.
			if (response.returnCode < 0) {
				mCallBack.onError(response.returnCode);
			} else {
				mCallBack.onSuccess(response);
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.mIsFinish = true;
		// After a cancel AsyncTask skips onPostExecute, and clearing the callback ensures it is
		// never reached.
		mCallBack = null;
	}

	public boolean isIsFinish() {
		return mIsFinish;
	}

}
