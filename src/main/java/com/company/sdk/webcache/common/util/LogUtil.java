/*
 * Thin static wrappers over android.util.Log. Each level has an overload that uses a default tag,
 * and every message passes through buildMessage before it is logged. The varargs i overload
 * appends "--" after each part, so a null array gives an empty message.
 */
package com.company.sdk.webcache.common.util;

import android.util.Log;

import java.util.Locale;

public class LogUtil {
    // 是否打开日志
    private static final boolean ENABLE = true;
    private static final boolean ENABLE_STACK_LOG = false;

    public static final boolean DEBUG = true;

    private static final String DEFAULT_TAG = "common.util.LogUtil";

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, buildMessage(msg));
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, buildMessage(msg));
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, buildMessage(msg));
    }

    public static void e(String msg, Throwable throwable) {
        e(DEFAULT_TAG, msg, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, buildMessage(msg), throwable);
    }

    /**
     * Calls like i("t", "msg") bind to i(String, String); only other argument types reach this
     * overload, for example i("t", "a", 1) logs "a--1--".
     */
    public static void i(String tag, Object... parts) {
        StringBuilder stringBuilder = new StringBuilder();
        if (parts != null) {
            for (Object p : parts) {
                stringBuilder.append(p).append("--");
            }
        }
        i(tag, stringBuilder.toString());
    }

    /**
     * Callers pass only the message, so args is an empty array, not null, and String.format still
     * runs: "50%%" logs as "50%", and "%d" with nothing to fill throws, so the raw text is logged
     * instead.
     */
    private static String buildMessage(String format, Object... args) {
        String msg = null;
        // Do the formatting.
        if (args == null) {
            msg = format;
        } else {
            try {
                msg = String.format(Locale.US, format, args);
            } catch (Exception e) {
                msg = format;
            }
        }
        return msg;
    }
}
