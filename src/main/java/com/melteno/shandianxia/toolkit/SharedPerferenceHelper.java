/*
 * Opens the preferences file named SP_JS_PARAMS in multi-process mode, so the file is checked for
 * changes from other processes each time it is fetched.
 */
package com.melteno.shandianxia.toolkit;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPerferenceHelper {
    public static final String SP_JS_PARAMS = "SP_JS_PARAMS";

    protected Context mContext;
    public SharedPerferenceHelper(Context context) {
        this.mContext = context;
    }
    

    public SharedPreferences getJsSharedPreferences() {
        return mContext.getSharedPreferences(SP_JS_PARAMS, Context.MODE_MULTI_PROCESS);
    }

}
