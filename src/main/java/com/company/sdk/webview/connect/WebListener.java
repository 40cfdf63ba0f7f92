/*
 * Receives response bytes and headers; the token, one of the four constants below, identifies
 * which request produced them.
 */
package com.company.sdk.webview.connect;

import java.util.Map;

public interface WebListener {

	public static final int TOKEN_WAP_MODULE = 0x0004;

	public static final int TOKEN_WAP_MODULE_SILENT = 0x0005;

	public static final int TOKEN_CHECK_UPDATE = 0x0006;

	public static final int TOKEN_DO_UPDATE = 0x0007;

	/**
	 * 数据回调接口
	 */
	void callback(byte[] data, Map<String, String> headers, int token);
}
