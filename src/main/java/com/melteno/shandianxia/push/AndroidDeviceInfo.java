package com.melteno.shandianxia.push;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.melteno.shandianxia.util.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息. It travels inside the User-Agent header, so toJsonString() gives one ASCII line.
 */
public class AndroidDeviceInfo {

	private final JSONObject mInfo = new JSONObject();

	public static AndroidDeviceInfo getAndroidDeviceInfo(Context context) {
		AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		try {
			deviceInfo.mInfo.put("model", Build.MODEL);
			deviceInfo.mInfo.put("brand", Build.BRAND);
			deviceInfo.mInfo.put("osVersion", Build.VERSION.RELEASE);
			deviceInfo.mInfo.put("sdkInt", Build.VERSION.SDK_INT);
			deviceInfo.mInfo.put("screen", dm.widthPixels + "x" + dm.heightPixels);
			deviceInfo.mInfo.put("appVersion", Common.getAppVersion(context));
			deviceInfo.mInfo.put("network", Common.isWifiActive(context) ? "wifi" : "mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceInfo;
	}

	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		for (char c : mInfo.toString().toCharArray()) {
			// 非 ASCII 字符转义, 以便放进请求头
			if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
