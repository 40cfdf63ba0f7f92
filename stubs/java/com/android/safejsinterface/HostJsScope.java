/*
 * Stand-in for the outside library com.android.safejsinterface (not obtainable): the page's JS object
 * "HostApp" below API 17, where HybridWebChromeClient.injectClass exposes this class's public static
 * methods through prompt(). Same method as HostJsScope_17.
 */
package com.android.safejsinterface;

public class HostJsScope {

    public static void setFormdata(String flag, String formdata) {
        FormdataOperation.set(flag, formdata);
    }
}
