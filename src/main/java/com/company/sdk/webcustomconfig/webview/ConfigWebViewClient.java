/*
 * Decides how each WebView resource request is served. Non-inline URLs are first checked against
 * the configured intercept rules for the inherited mHost, and a match blocks the request. Outside
 * debug builds, when caching is on, the cache manager may then answer. Otherwise the no-cache
 * manager is tried, and only if additional headers were set. Anything left falls back to the
 * superclass. The additionalHeaders field is shared state, pushed into both singleton managers
 * before each lookup.
 */
package com.company.sdk.webcustomconfig.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcustomconfig.Config;
import com.company.sdk.webcustomconfig.intercept.WebInterceptRule;
import com.company.sdk.webcustomconfig.listener.WriteErrorLogListener;
import com.company.sdk.webcustomconfig.webcache.ConfigWebResourceCacheManager;
import com.company.sdk.webcustomconfig.webcache.ConfigWebResourceNoCacheManager;
import com.company.sdk.webview.HybridWebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

public class ConfigWebViewClient extends HybridWebViewClient {
    /**
     * Stays null until the setter is called, and while null the no-cache path is skipped entirely.
     */
    private Map<String, String> additionalHeaders;

    public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public ConfigWebViewClient(Context context) {
        super(context);
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context ctx = Globals.getGlobalContext();
        Config config = Config.getInstance();

        // Inline data:image URLs carry their own content, so they are never matched against
        // intercept rules.
        if (!url.startsWith("data:image/")) {
            for (WebInterceptRule webInterceptRule : config.interceptRules) {
                if (webInterceptRule.shouldIntercept(mHost, url)) {
                    // Logging is best-effort: it needs a non-null global context whose application
                    // object implements the listener, and the request is blocked either way.
                    if (ctx != null && ctx.getApplicationContext() instanceof WriteErrorLogListener) {
                        String msg = "该url不属于白名单，被拦截，curTime=" + System.currentTimeMillis();
                        ((WriteErrorLogListener) ctx.getApplicationContext())
                                .writeErrorLogToServer(msg, "INTERCEPT", null, url, null);
                    }
                    // A response with null MIME type, encoding and stream stops the WebView from
                    // loading the resource itself.
                    return new WebResourceResponse(null, null, null);
                }
            }
        }

        // 资源缓存控制
        if (!Globals.isDebug() && config.cacheOn) {
            // The manager is a shared singleton, so this client's headers are set again right
            // before each lookup.
            ConfigWebResourceCacheManager.getInstance().setAdditionalHeaders(additionalHeaders);
            WebResourceResponse webResourceResponse = ConfigWebResourceCacheManager.getInstance().getCachedWebResource(mHost, url);
            if (webResourceResponse != null) {
                return webResourceResponse;
            }
        }

        // Reached in debug builds, when caching is off, or on a cache miss.
        WebResourceResponse webResourceResponse = getNoCachedWebResource(url);
        if (webResourceResponse != null) {
            return webResourceResponse;
        } else if (Globals.isDebug()) {
            Log.e("不拦截处理的url", url + "");
        }
        return super.shouldInterceptRequest(view, url);
    }


    private WebResourceResponse getNoCachedWebResource(String url) {
        // Without headers this returns null and the request goes to the superclass handler.
        if (additionalHeaders != null) {
            ConfigWebResourceNoCacheManager.getInstance().setAdditionalHeaders(additionalHeaders);
            return ConfigWebResourceNoCacheManager.getInstance().getNoCachedWebResource(url);
        }
        return null;
    }


}
