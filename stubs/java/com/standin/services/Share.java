/*
 * Stand-in for the WeChat share SDK the page's weixin action reaches (it needs the WeChat app and an
 * app id, which cannot be had here). Plain: nothing is shared; the call only reports that it was
 * handed over.
 */
package com.standin.services;

import android.content.Context;
import android.util.Log;

public class Share {
	/** A chat with a friend. */
	public static final int SCENE_SESSION = 0;
	/** The timeline (moments). */
	public static final int SCENE_TIMELINE = 1;

	public static boolean shareLink(Context context, int scene, String title, String description, String url) {
		Log.i("Share", "scene " + scene + ": " + title + " " + url);
		return true;
	}
}
