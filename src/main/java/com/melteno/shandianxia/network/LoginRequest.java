package com.melteno.shandianxia.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melteno.shandianxia.mode.data.LoginRes;
import com.melteno.shandianxia.util.L;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * 登录、注册类请求: posts a JSON body (GET when the body is null) and hands the parsed response to
 * the listener whatever its status; the callers check isStatus() themselves. A LoginRes gets the
 * Set-Cookie header as its cookies. Built with a Context, it sends the stored cookie as
 * CommonRequest does, so the server knows the logged-in courier.
 */
public class LoginRequest<T extends CommonResponse> extends Request<T> {
	private static final String PROTOCOL_CHARSET = "utf-8";

	private final String mBody;
	private final Class<T> mClass;
	private final Response.Listener<T> mListener;
	private Map<String, String> mHeaders = Collections.emptyMap();

	public LoginRequest(String url, String jsonBody, Class<T> clz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(jsonBody == null ? Method.GET : Method.POST, url, errorListener);
		mBody = jsonBody;
		mClass = clz;
		mListener = listener;
	}

	public LoginRequest(Context ct, String url, String jsonBody, Class<T> clz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		this(url, jsonBody, clz, listener, errorListener);
		mHeaders = Collections.singletonMap("cookie",
				PreferenceManager.getDefaultSharedPreferences(ct).getString("cookie", ""));
	}

	@Override
	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	@Override
	public String getBodyContentType() {
		return CommonRequest.CONTENT_TYPE_JSON;
	}

	@Override
	public byte[] getBody() {
		try {
			return mBody == null ? null : mBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			L.d("request url:" + getUrl());
			L.d("response :\r\n" + json);
			T data = (T) CommonFactory.fromJson(json, mClass);
			if (data == null) {
				return Response.error(new ParseError());
			}
			if (data instanceof LoginRes && response.headers != null) {
				String cookie = response.headers.get("Set-Cookie");
				if (cookie != null) {
					((LoginRes) data).setCookies(cookie);
				}
			}
			return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (RuntimeException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
