/*
 * Logging wrapper over android.util.Log: debug and verbose output depend on the constant ENABLE
 * flag, which getLogStatus exposes, while warnings and errors are always written.
 */
package com.company.sdk.webview.util;

import android.util.Log;

/**
 * 容器日志；调用方先用 getLogStatus() 判断是否输出调试日志，w/e 始终输出
 */
public class CLog {

	// 是否打开调试日志
	private static final boolean ENABLE = true;

	public static boolean getLogStatus() {
		return ENABLE;
	}

	public static void d(String tag, String msg) {
		if (ENABLE) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (ENABLE) {
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
