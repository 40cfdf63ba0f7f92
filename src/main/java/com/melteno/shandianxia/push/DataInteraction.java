package com.melteno.shandianxia.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.main.OneApplication;
import com.melteno.shandianxia.toolkit.SetHeaders;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.melteno.shandianxia.util.LogUtils;
import com.melteno.shandianxia.util.RequestWithCustom;

import java.util.HashMap;
import java.util.Map;

/**
 * 和消息中心的交互: login() tells the message centre (appcheck) this device and the push keys,
 * sendInfo(mobile) tells it (msgack) which mobile uses this device, so that pushes reach the user.
 */
public class DataInteraction {
	private static final String TAG = "DataInteraction";
	private static DataInteraction INSTANCE;

	private Context mContext;

	public static synchronized DataInteraction getInstance(Context context) {
		if (INSTANCE == null)
			INSTANCE = new DataInteraction();
		INSTANCE.mContext = context.getApplicationContext();
		return INSTANCE;
	}

	/**
	 * 登记本设备: udid, 推送的 appKey/appSecret, 版本和设备信息
	 */
	public void login() {
		SharedPreferences sp = new SharedPerferenceHelper(mContext).getJsSharedPreferences();
		Map<String, Object> params = deviceParams();
		params.put("appSecret", sp.getString("appSecret", ""));
		params.put("versionCode", Common.getAppVersionCode(mContext));
		params.put("deviceInfo", sp.getString("deviceInfo", ""));
		post(OneApplication.baseUrl_appcheck, params);
	}

	/**
	 * 登记使用本设备的手机号
	 */
	public void sendInfo(String mobile) {
		Map<String, Object> params = deviceParams();
		params.put("mobile", mobile);
		post(OneApplication.baseUrl_msgack, params);
	}

	private Map<String, Object> deviceParams() {
		SharedPreferences sp = new SharedPerferenceHelper(mContext).getJsSharedPreferences();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("udid", new DeviceUDIDFactory(mContext).getUdid());
		params.put("appKey", sp.getString("appKey", ""));
		params.put("platform", "android");
		return params;
	}

	private void post(final String url, Map<String, Object> params) {
		RequestWithCustom<String> req = new RequestWithCustom<String>(mContext, Request.Method.POST, url, params,
				SetHeaders.getInstance(mContext).setHeaders(), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.d(TAG, url + " : " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.e(TAG, url + " : " + error);
					}
				});
		AppController.getInstance().addToRequestQueue(req, mContext);
	}
}
