/*
 * Stand-in for the outside library com.android.safejsinterface (not obtainable): the page's JS object
 * "HostApp" on API 17 and later (added with addJavascriptInterface). A page stores a form string under a
 * flag with HostApp.setFormdata(flag, formdata) before loading "request/post?{...,"formdata_flag":flag}".
 */
package com.android.safejsinterface;

import android.webkit.JavascriptInterface;

public class HostJsScope_17 {

    @JavascriptInterface
    public void setFormdata(String flag, String formdata) {
        FormdataOperation.set(flag, formdata);
    }
}
