/*
 * Stand-in for the Umeng analytics SDK the page's umengEvent action reaches (an outside statistics
 * service, which cannot be had here). Plain: the event is only logged.
 */
package com.standin.services;

import android.content.Context;
import android.util.Log;

public class Analytics {
	public static void onEvent(Context context, String eventId) {
		Log.i("Analytics", "event " + eventId);
	}
}
