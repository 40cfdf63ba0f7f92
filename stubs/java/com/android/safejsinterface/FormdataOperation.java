/*
 * Stand-in for the outside library com.android.safejsinterface (not obtainable): FormdataOperation keeps
 * the form strings that a page stores by flag through the JS object "HostApp" (HostJsScope / HostJsScope_17),
 * for WindVaneFragment's request/post? proxy to read back.
 */
package com.android.safejsinterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormdataOperation {

    private static final Map<String, String> sFormdata = new ConcurrentHashMap<String, String>();

    /**
     * Stores formdata under flag; a null formdata removes it.
     */
    public static void set(String flag, String formdata) {
        if (flag == null) {
            return;
        }
        if (formdata == null) {
            sFormdata.remove(flag);
        } else {
            sFormdata.put(flag, formdata);
        }
    }

    /**
     * The form string stored under flag, or null.
     */
    public static String get(String flag) {
        return flag == null ? null : sFormdata.get(flag);
    }
}
