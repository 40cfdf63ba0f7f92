/*
 * Builds a map of extra request headers from values stored in the JS shared preferences, plus the
 * device UDID. getInstance lazily creates one shared instance under a lock, and that instance
 * keeps the first context it was given. The constructor opens the preferences once. Each
 * setHeaders call then rereads the current stored values.
 */
package com.melteno.shandianxia.toolkit;

import android.content.Context;
import android.content.SharedPreferences;

import com.melteno.shandianxia.util.DeviceUDIDFactory;

import java.util.HashMap;
import java.util.Map;

public class SetHeaders {

    private static SetHeaders mInstance = null;
    private Context     context;
    // Preference
    protected SharedPreferences mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor;

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static synchronized SetHeaders getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SetHeaders(context);
        }

        return mInstance;
    }

    public SetHeaders(Context context) {
        this.context = context;
        initJsSharedPreferences();
    }

    /**
     * 初始化和js的通讯sp和editor
     */
    private boolean initJsSharedPreferences() {
        // The guard makes repeated calls reuse the preferences and editor that are already open.
        // The application context is used to open them.
        if (mJsSharedPreferences == null) {
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(context.getApplicationContext());
            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();
        }
        // Always returns true, and the constructor ignores the result.
        return true;
    }
    
    /**
     * A missing key becomes an empty string, so all five headers are always present. The stored
     * cookies value is sent under the standard Cookie header name.
     */
    public Map<String, String> setHeaders() {
        String lat = mJsSharedPreferences.getString("latitude", "");
        String lng = mJsSharedPreferences.getString("longitude", "");
        String cookies = mJsSharedPreferences.getString("cookies", "");
        String token = mJsSharedPreferences.getString("token", "");
        // A new DeviceUDIDFactory is made on every call.
        String udid = new DeviceUDIDFactory(context.getApplicationContext()).getUdid();
        
        Map<String, String> additionalHeaders = new HashMap<String, String>();
        additionalHeaders.put("token", token);
        additionalHeaders.put("lat", lat);
        additionalHeaders.put("lng", lng);
        additionalHeaders.put("Cookie", cookies);
        additionalHeaders.put("udid", udid);
        return additionalHeaders;
    }
    

}
