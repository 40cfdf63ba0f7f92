/*
 * Holds the application Context, taken from whatever context init receives, for static access;
 * getGlobalContext returns null until init has run.
 */
package com.company.sdk.webcache.common;

import android.content.Context;

public class Globals {
    private static Context sAppContext;

    public static void init(Context appContext) {
        sAppContext = appContext.getApplicationContext();
    }

    public static Context getGlobalContext() {
        return sAppContext;
    }
}
