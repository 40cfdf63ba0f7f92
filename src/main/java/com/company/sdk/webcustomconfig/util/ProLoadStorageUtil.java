/*
 * Keeps a single preload flag in a private SharedPreferences file, using one Editor created in the
 * constructor for all writes.
 */
package com.company.sdk.webcustomconfig.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ProLoadStorageUtil {

    private boolean isNeedPreLoad;

    private Context ctx;

    private SharedPreferences preLoadSP;
    private SharedPreferences.Editor preLoadEditor;

    public ProLoadStorageUtil(Context ctx) {
        this.ctx = ctx;
        preLoadSP = ctx.getSharedPreferences(
                "shandiangou_preload", Context.MODE_PRIVATE);
        preLoadEditor = preLoadSP.edit();
    }

    public void logoutSharedPreferences() {
        // Clears every key in the file, so isNeedPreLoad afterwards returns its default of true.
        preLoadEditor.clear().commit();
    }

    public boolean isNeedPreLoad(){
        return preLoadSP.getBoolean("isNeedPreLoad",true);
    }
    public void setNeedPreLoad(boolean isNeedPreLoad) {
        preLoadEditor.putBoolean("isNeedPreLoad", isNeedPreLoad);
        // commit() writes synchronously on the calling thread.
        preLoadEditor.commit();
    }
}
