/*
 * Logging front end over android.util.Log that filters messages by a bit mask and sends each one
 * under a single app tag. Each level method checks its own bit in LOG_LEVEL, then the TRACE_INFO
 * bit. It formats the text as the bracketed caller tag, a tab and the message, and may append the
 * caller's class, method, file and line. debugWriteFile separately dumps a string to a file,
 * creating the log folder on external storage first.
 */
package com.melteno.shandianxia.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Log 的工具类
 */
public class LogUtils {

	private static final String LOG_TAG = LogUtils.class.getSimpleName();

	private static final int VERBOSE = 0x001;
	private static final int DEBUG = 0x002;
	private static final int INFO = 0x004;
	private static final int WARN = 0x008;
	private static final int ERROR = 0x010;
	private static final int TRACE_INFO = 0x1000;

	private static final String APP_TAG = "MKXJ";

	/**
	 * 0x10FF: 0xFF covers all five level bits (0x001 to 0x010), and TRACE_INFO adds caller
	 * locations.
	 */
	private static int LOG_LEVEL = 0xFF | TRACE_INFO;

	/**
	 * External storage root plus /.MKXJ/.logs; the dot prefixes make both directories hidden.
	 */
	private static final String LOG_PATH = new File(Environment
			.getExternalStorageDirectory().getAbsolutePath(),
			".MKXJ").getPath() + "/.logs";

	public static void i(String tag, String msg) {
		if ((LOG_LEVEL & INFO) == INFO) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.i(APP_TAG, getFormatMessage(tag, (msg + getTraceInfo())));
			} else {
				Log.i(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}

	public static void d(String tag, String msg) {
		if ((LOG_LEVEL & DEBUG) == DEBUG) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.d(APP_TAG, getFormatMessage(tag, (msg + getTraceInfo())));
			} else {
				Log.d(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}

	public static void v(String tag, String msg) {
		if ((LOG_LEVEL & VERBOSE) == VERBOSE) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.v(APP_TAG, getFormatMessage(tag, (msg + getTraceInfo())));
			} else {
				Log.v(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}

	public static void e(String tag, String msg) {
		if ((LOG_LEVEL & ERROR) == ERROR) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.e(APP_TAG, getFormatMessage(tag, (msg + getTraceInfo())));
			} else {
				Log.e(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}

	public static void w(String tag, String msg) {
		if ((LOG_LEVEL & WARN) == WARN) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.w(APP_TAG, getFormatMessage(tag, (msg + getTraceInfo())));
			} else {
				Log.w(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}

	/**
	 * Overwrites the file at filename, used exactly as given, with content encoded in the platform
	 * default charset. Any failure is logged at error level instead of being thrown.
	 */
	public static void debugWriteFile(String filename, String content) {
		File folder = new File(LOG_PATH);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		try {
			File file = new File(filename);
			file.createNewFile();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(file));
			bufferedOutputStream.write(content.getBytes());
			bufferedOutputStream.close();
		} catch (Exception e) {
			e(LOG_TAG, e.toString());
		}
	}

	private static String getTraceInfo() {
		StringBuffer sb = new StringBuffer();

		// Index 0 is getTraceInfo, 1 is the level method such as e, and 2 is the code that called
		// it, so this must stay exactly one call below the level methods.
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		int stacksLen = stacks.length;
		if (stacksLen <= 2) {
			return "";
		}

		sb.append("   {at ").append(stacks[2].getClassName()).append(".")
				.append(stacks[2].getMethodName()).append("(")
				.append(stacks[2].getFileName()).append(":")
				.append(stacks[2].getLineNumber()).append(")}");

		return sb.toString();
	}

	private static String getFormatMessage(String tag, String msg) {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("[").append(tag).append("]").append("\t").append(msg);

		return sbuf.toString();
	}

}
