/*
 * Extends HybridWebView with public error codes and key names for HTML, mimetype and charset data,
 * and accepts WebListener callbacks without acting on them. It declares Handler.Callback but does
 * not override handleMessage, so the parent's main-thread message handling applies unchanged.
 */
package com.company.sdk.webview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.company.sdk.webview.connect.WebListener;

import java.util.Map;

/**
 * 这个类用于提供一些H5容器与客户端内容交互的方法
 */
public class HybridPlusWebView extends HybridWebView implements WebListener,
		Handler.Callback {

	private static final String TAG = "HybridPlusWebView";

	/** HTTPS证书错误 */
	public static final String HTTPSVERIFYERROR = "httpsverifyerror";

	/** HTTPS证书无效 */
	public static final int HTTPS_CERT_INVALID = -601;
	/** HTTPS证书过期 */
	public static final int HTTPS_CERT_EXPIRED = -602;

	/**
	 * 不支持的网页资源格式
	 */
	public static final int UNSUPPORTED_MIMETYPE = -400;

	/**
	 * 网页html编码格式
	 */
	public static final String MIMETYPE = "mimetype";
	public static final String CHARSET = "charset";
	/**
	 * 网页html内容
	 */
	public static final String HTML_CONTENT = "html_content";

	/**
	 * 重定向数据标示——用于客户端内部数据交换
	 */
	public static final String WEBVIEW_MIMETYPE = "webview_mimetype";

	private final int HTML_FINISH = 200;

	/**
	 * Each constructor delegates to HybridWebView, whose init sets up settings, clients and the
	 * main-thread handler before marking the view alive.
	 */
	public HybridPlusWebView(Context context) {
		super(context);
	}

	public HybridPlusWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HybridPlusWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void callback(byte[] data, Map<String, String> headers, int token) {

	}
}
