/*
 * Debug logging under one fixed tag; DEBUG is false and nothing here sets it, so d and e log
 * nothing.
 */
package com.melteno.shandianxia.util;

import android.util.Log;

/**
 * 用于Debug log输出的简单封装
 * 
 * TODO 需要改进, 参考LogUtils；
 */
public class L {
	private final static String TAG = "simply";
	private static boolean DEBUG = false;

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}
}
