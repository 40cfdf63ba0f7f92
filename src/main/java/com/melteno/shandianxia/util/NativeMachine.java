/*
 * Loads the native library udid once, when the class initializes. A failure is only logged, and
 * getName and getPath then throw UnsatisfiedLinkError.
 */
package com.melteno.shandianxia.util;

import android.util.Log;

public class NativeMachine {
	static {
		try {
			Log.i("JNI", "Trying to load libNativeJniAdder.so");
			System.loadLibrary("udid");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("JNI", "WARNING:Gould not load libNativeJniAdder.so");
		}
	}

	public native static String getName();   //方法定义要加上native

	public native static String getPath();
}
