/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which cannot be had here: only the members the
 * app calls. No push service is reached and no receiver is written.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static PushManager INSTANCE;

	public static synchronized PushManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PushManager();
		return INSTANCE;
	}

	/**
	 * Always true, and no push service is started, unlike the Getui SDK.
	 */
	public boolean initialize(Context context) {
		return true;
	}
}
