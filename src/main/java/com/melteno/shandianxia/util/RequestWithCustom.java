package com.melteno.shandianxia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 网页发起的请求: sends the given headers, posts params form-encoded, and delivers the body as a
 * String.
 */
public class RequestWithCustom<T> extends Request<String> {

	private final Map<String, Object> mParams;
	private final Map<String, String> mHeaders;
	private final Response.Listener<String> mListener;

	public RequestWithCustom(Context context, int method, String url, Map<String, Object> params,
			Map<String, String> headers, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mParams = params;
		mHeaders = headers;
		mListener = listener;
	}

	@Override
	public Map<String, String> getHeaders() {
		return mHeaders == null ? new HashMap<String, String>() : mHeaders;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		if (mParams != null) {
			for (Map.Entry<String, Object> entry : mParams.entrySet()) {
				params.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return params;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String body;
		try {
			body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			body = new String(response.data);
		}
		return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	/**
	 * 网页的 User-Agent: the web view's own, followed by the markers CommonRequest sends.
	 */
	public static String constructUserAgent(Context context) {
		SharedPreferences sp = new SharedPerferenceHelper(context).getJsSharedPreferences();
		String version = Common.getAppVersion(context);
		return WebSettings.getDefaultUserAgent(context) + " udid(" + sp.getString("udid", "") + ") "
				+ "app-version(" + version + ") "
				+ "deviceInfo(" + sp.getString("deviceInfo", "") + ") ";
	}
}
