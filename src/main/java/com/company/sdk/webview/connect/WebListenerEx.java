/*
 * Variant of WebListener whose callback also carries a LockObject; ResDownloader reports its
 * downloads with TOKEN_DOWN_RES.
 */
package com.company.sdk.webview.connect;

import com.company.sdk.webview.thread.LockObject;

import java.util.Map;

public interface WebListenerEx {

	/**
	 * 标识是否下载资源
	 */
	public static final int TOKEN_DOWN_RES = 0x0001;

	public static final String VERSION = "version";

	/**
	 * 数据回调接口
	 */
	void callback(byte[] data, Map<String, String> headers, int token,
			LockObject lock);
}
