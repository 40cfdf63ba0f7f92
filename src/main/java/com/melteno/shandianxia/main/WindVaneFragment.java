/*
 * A support-library fragment that shows web content in the SDK's hybrid web view, loading either a
 * URL or inline HTML taken from its arguments. newInstance packs the arguments, onCreate reads
 * them, onCreateView builds the HybridViewController and its web view, and onActivityCreated
 * configures settings, clients and the JS interface before the first load. configWebView must run
 * before that load because it creates setHeaders. The inner CHybridWebViewClient records the page
 * host in onPageStarted, and shouldInterceptRequest and shouldOverrideUrlLoading then use it to
 * answer requests from an action processor, the web cache or proxied request/get and request/post
 * calls.
 */
package com.melteno.shandianxia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.android.safejsinterface.FormdataOperation;
import com.android.safejsinterface.HostJsScope;
import com.android.safejsinterface.HostJsScope_17;
import com.company.sdk.util.StringUtil;
import com.company.sdk.util.URLUtil;
import com.company.sdk.webcache.CacheConfig;
import com.company.sdk.webcache.UrlMatchHelper;
import com.company.sdk.webcache.WebResourceCacheManager;
import com.company.sdk.webcache.common.net.HttpConnector;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webview.HybridViewController;
import com.company.sdk.webview.HybridWebChromeClient;
import com.company.sdk.webview.HybridWebView;
import com.company.sdk.webview.HybridWebViewClient;
import com.company.sdk.webview.ParamsParcelable;
import com.company.sdk.webview.view.pullrefresh.PullToRefreshBase;
import com.company.sdk.webview.view.pullrefresh.PullToRefreshWebView;
import com.melteno.shandianxia.toolkit.ActionProcessResult;
import com.melteno.shandianxia.toolkit.ActionProcessResult_sync;
import com.melteno.shandianxia.toolkit.NonstandardUriBuilder;
import com.melteno.shandianxia.toolkit.SetHeaders;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.toolkit.WebViewActionProcesser;
import com.melteno.shandianxia.toolkit.WebViewActionProcesser_sync;
import com.melteno.shandianxia.util.RequestWithCustom;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * 通过Fragment展示webview
 */
public class WindVaneFragment extends Fragment {
    /**
     * Tag used by the interceptor's log lines.
     */
    public static final String TAG = WindVaneFragment.class.getSimpleName();

    private Activity mActivity;
    protected SharedPreferences.Editor mJsEditor;
    protected SharedPreferences mJsSharedPreferences;
    private WindVaneFragment.WindvaneLoginReceiver windvaneLoginReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    private static final int REQUEST_LOGIN_ACTIVITY = 105;
    private WebViewActionProcesser mActionProcesser;

    // intent keys
    private static final String PARAM_URL = "url";
    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * strings.
     */
    private static final String PARAM_HTML_CONTENT = "htmlContent";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_IS_USE_WIDE_VIEW_PORT = "isUseWideViewPort";
    private static final String PARAM_IS_LOAD_WITH_OVERVIEW_MODE = "isLoadWithOverviewMode";
    private static final String PARAM_DISABLE_ACTION_BAR_ACTION = "disableActionBarAction";

    /**
     * Serves as the fragment's root view; it is destroyed and set to null in onDestroyView.
     */
    private HybridViewController viewController;

    // fields
    public HybridWebView webView;
    /**
     * Set only when pull-to-refresh is enabled in onCreateView and otherwise null, which is why
     * onPageFinished checks it.
     */
    private PullToRefreshWebView mRefreshWebView;
    private String url;
    private String htmlContent;
    private String title;
    /**
     * Host of the page whose load last started; set in onPageStarted, and it falls back to the
     * whole URL when that cannot be parsed. Cache lookups and the request proxy are keyed on it.
     */
    private String mHost;
    private boolean isUseWideViewPort = true;
    private boolean isLoadWithOverviewMode = false;
    private boolean mDisableActionBarAction = false;
    /**
     * Header provider obtained in configWebView; it is null until then, so no load may happen
     * before configWebView.
     */
    private SetHeaders setHeaders;


    /**
     * Creates the JS preferences and their editor once and reuses them afterwards. It needs
     * mActivity, so it only works after onAttach, and it returns true in every case.
     */
    private boolean initJsSharedPreferences() {
        if (mJsSharedPreferences == null) {
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(mActivity.getApplicationContext());
            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();
        }

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initJsSharedPreferences();

        // Arguments must have been set, as newInstance does; without them b is null and the reads
        // below throw.
        Bundle b = getArguments();
        url = "http://daily.example/test/bridgeTest.html";
        // A missing key gives null, and onActivityCreated then falls back to loading htmlContent.
        url = b.getString(PARAM_URL);
        htmlContent = b.getString(PARAM_HTML_CONTENT);
        title = b.getString(PARAM_TITLE);
        // getBoolean defaults to false when the key is absent, so the field's initial true is
        // replaced by false for a fragment built without this key.
        isUseWideViewPort = b.getBoolean(PARAM_IS_USE_WIDE_VIEW_PORT);
        isLoadWithOverviewMode = b.getBoolean(PARAM_IS_LOAD_WITH_OVERVIEW_MODE);
        // The five-argument newInstance never writes this key, so the explicit false default
        // applies there.
        mDisableActionBarAction = b.getBoolean(PARAM_DISABLE_ACTION_BAR_ACTION, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the receiver is registered only while the fragment is resumed;
        // the same receiver instance is reused each time.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Hook for the activity used by registerReceiver; subclasses can override it.
     */
    protected Activity getJuActivity(){
        return getActivity();
    }

    private void registerReceiver() {
        if (windvaneLoginReceiver == null) {
            windvaneLoginReceiver = new WindvaneLoginReceiver();
        }
        IntentFilter filter = new IntentFilter();
        if (mLocalBroadcastManager == null){
            // The manager is obtained once from the application context and kept, so
            // unregisterReceiver talks to the same instance.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getJuActivity().getApplicationContext());
        }
        if (mLocalBroadcastManager != null){
            mLocalBroadcastManager.registerReceiver(windvaneLoginReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        // Both checks cover a pause that was never preceded by a successful register.
        if (windvaneLoginReceiver != null && mLocalBroadcastManager != null){
            mLocalBroadcastManager.unregisterReceiver(windvaneLoginReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bridge is enabled and pull-to-refresh is disabled before the controller is
        // initialised with these params.
        ParamsParcelable params = new ParamsParcelable();
        params.setJsbridgeEnabled(true);

        params.setSupportPullRefresh(false);

        viewController = new HybridViewController(mActivity);
        viewController.init(params);

        webView = viewController.getWebview();
        if (webView != null) {
            // Turns on JavaScript-interface support in the SDK web view so the HostApp object
            // added in configWebView can be reached.
            webView.supportJavascriptInterface(true);
        }
        webView.getWvUIModel().hideNaviBar();

        // Only with pull-to-refresh enabled is the first child taken as the refresh wrapper. For
        // inline HTML with no URL, a refresh reloads htmlContent, because there is no address to
        // reload.
        if (params.isSupportPullRefresh()) {
            mRefreshWebView = (PullToRefreshWebView) viewController.getChildAt(0);
            if (url == null && !TextUtils.isEmpty(htmlContent)) {
                mRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<WebView> pullToRefreshBase) {
                        if (pullToRefreshBase != null) {
                            webView.getWvUIModel().hideNaviBar();
                            webView.loadDataWithBaseURL(null, htmlContent,
                                    "text/html", "utf-8", null);
                        }
                    }
                });
            }
        }

        return viewController;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Has to run first, because the load below uses setHeaders and depends on the clients
        // installed here.
        configWebView();

        // With a URL, onLoadUrl may claim it and finish the activity; otherwise handleLogin, which
        // returns false, lets the page load with the custom user agent and headers. Without a URL,
        // htmlContent is loaded with a null base URL.
        if (!StringUtil.isEmpty(url)) {
            if (onLoadUrl(url)) {
                mActivity.finish();
            } else if (!handleLogin(url)) {
                WebSettings settings = webView.getSettings();
                // The user agent is set before loadUrl so that the first request already carries
                // it; shouldOverrideUrlLoading sets it again for later navigations.
                settings.setUserAgentString(RequestWithCustom.constructUserAgent(mActivity.getApplicationContext()));
                webView.loadUrl(url, setHeaders.setHeaders());
            }
        } else {
            webView.getWvUIModel().hideNaviBar();
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        webView.getSettings().setBuiltInZoomControls(true);
        // Viewport and overview settings come from the arguments read in onCreate, so they must be
        // read before this runs.
        webView.getSettings().setUseWideViewPort(isUseWideViewPort);
        webView.getSettings().setLoadWithOverviewMode(isLoadWithOverviewMode);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // The same header provider is passed to page loads, cache lookups and proxied requests.
        setHeaders =  SetHeaders.getInstance(mActivity.getApplicationContext());
        // webview 客户端
        webView.setWebViewClient(new CHybridWebViewClient(mActivity));

        WebChromeClient webChromeClient = new HybridWebChromeClient(mActivity
                .getApplicationContext());

        webView.setWebChromeClient(webChromeClient);
        // The JS object is exposed as "HostApp" in both cases; the scope class is chosen by API
        // level, with HostJsScope below 17 and HostJsScope_17 from 17 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new HostJsScope(), "HostApp");
        } else {
            webView.addJavascriptInterface(new HostJsScope_17(), "HostApp");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * 在页面开始加载时调用 作用： 需要知道h5页面要跳转到哪个页面去时，可以在这里处理
     */
    protected boolean onLoadUrl(String url) {
        // Hook called before a URL is loaded; returning true makes onActivityCreated finish the
        // activity, and makes onPageStarted stop the load below Honeycomb. The default lets every
        // URL through.
        return false;
    }

    /**
     * 检查url中的ttid和sid参数，url没有查询串时在末尾追加"?"
     *
     * @param url
     * @return 处理以后的url
     */
    private String addTtidAndSid(String url) {
        try {
            if (!url.startsWith("http://login")) {
                Uri u = Uri.parse(url);
                String query = u.getQuery();
                if (query != null) {
                    String[] qlist = query.split("&");
                    if (qlist != null) {
                        for (String q : qlist) {
                            if (q != null) {
                                String[] kv = q.split("=");
                                if (kv != null && kv.length >= 2) {
                                    if ("ttid".equalsIgnoreCase(kv[0])) {
                                    }
                                    if ("sid".equalsIgnoreCase(kv[0])) {
                                    }
                                }
                            }
                        }
                    }
                } else {
                    url = url + "?";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    private void injectCookies(String url) {
    }

    /**
     * 登录处理，目前不处理任何url
     *
     * @param url
     * @return 始终返回false
     */
    private boolean handleLogin(String url) {
        boolean canContinue = true;

        return !canContinue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroyView() {
        // Loading is stopped before the controller is destroyed. viewController is then null, so
        // nothing may use it until onCreateView runs again.
        if (webView != null)
            webView.stopLoading();
        viewController.destroy();
        viewController = null;
        super.onDestroyView();
    }

    /**
     * For the host activity's back handling: it returns true when a history step was taken, and
     * false to let the activity handle back itself.
     */
    public boolean onKeyBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void loadJsCode(String jsString, boolean isOpen) {
        // Calls a page function with the flag as a quoted string; for example, jsString "toggle"
        // and isOpen true give "javascript:toggle('true')".
        webView.loadUrl("javascript:" + jsString + "('" + isOpen + "')");
    }

    private void refreshWebView(View v) {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Leaves out the action-bar flag, so onCreate reads it as false.
     */
    public static WindVaneFragment newInstance(String url, String htmlContent,
                                               String title, boolean isUseWideViewPort,
                                               boolean isLoadWithOverviewMode) {
        WindVaneFragment wvf = new WindVaneFragment();
        Bundle b = new Bundle();
        b.putString(PARAM_URL, url);
        b.putString(PARAM_HTML_CONTENT, htmlContent);
        b.putString(PARAM_TITLE, title);
        b.putBoolean(PARAM_IS_USE_WIDE_VIEW_PORT, isUseWideViewPort);
        b.putBoolean(PARAM_IS_LOAD_WITH_OVERVIEW_MODE, isLoadWithOverviewMode);
        wvf.setArguments(b);
        return wvf;
    }

    public static WindVaneFragment newInstance(String url, String htmlContent,
                                               String title, boolean isUseWideViewPort,
                                               boolean isLoadWithOverviewMode,
                                               boolean disableActionBarAction) {
        WindVaneFragment wvf = new WindVaneFragment();
        Bundle b = new Bundle();
        b.putString(PARAM_URL, url);
        b.putString(PARAM_HTML_CONTENT, htmlContent);
        b.putString(PARAM_TITLE, title);
        b.putBoolean(PARAM_IS_USE_WIDE_VIEW_PORT, isUseWideViewPort);
        b.putBoolean(PARAM_IS_LOAD_WITH_OVERVIEW_MODE, isLoadWithOverviewMode);
        b.putBoolean(PARAM_DISABLE_ACTION_BAR_ACTION, disableActionBarAction);
        wvf.setArguments(b);
        return wvf;
    }


    /**
     * 动态的设置url
     *
     * @param url
     */
    public void setUrl(String url) {
        // Only the field changes; the new URL is loaded only if this is called before
        // onActivityCreated performs the first load.
        this.url = url;
    }


    /**
     * 刷新当前网页
     */
    public void reload() {
        // Needs webView, which onCreateView sets; calling this earlier fails.
        webView.reload();
    }

    /*
     *是否显示关闭按钮
     */
    public void setShowClose(boolean showClose) {
        this.mShowClose = showClose;
    }

    private boolean mShowClose = true;


    class WindvaneLoginReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public void setNeedNewInstance(boolean needNewInstance) {
        this.needNewInstance = needNewInstance;
    }

    private boolean needNewInstance = false;

    private class JuHybridWebChromeClient extends HybridWebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Copies each received page title into the fragment's title field.
            WindVaneFragment.this.title = title;
        }
    }

    /**
     * 监控网页的动作，例如点击其他链接，加载，例如动态的修改网页，例如页面的拦截
     *
     */
    private class CHybridWebViewClient extends HybridWebViewClient {
        public CHybridWebViewClient(Context context) {
            super(context);
        }

        /**
         * 拦截url，并记录当前页面的host
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Below Honeycomb the load hooks are checked here; when one returns true, loading
            // stops and both the super call and host recording are skipped.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    && (handleLogin(url) || onLoadUrl(url))) {
                view.stopLoading();
                return;
            }

            super.onPageStarted(view, url, favicon);

            try {
                URL pageURL = new URL(url);
                mHost = pageURL.getHost();
            } catch (MalformedURLException e) {
                LogUtil.e("error", e);
                mHost = url;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Starts with the SDK's answer, which the branches below may replace.
            WebResourceResponse response =  super.shouldInterceptRequest(
                    view, url);

            String mobileUrl = "wap.zjtoolbar.10086.cn";
            String unicomUrl = "chinaunicom";
            String telecomUrl = "chinatelecom";
            String adproUrl = "adpro.cn";
            // A URL containing any of these substrings anywhere gets an empty response with no
            // MIME type, encoding or data, so its content is not loaded.
            if (url.contains(adproUrl) || url.contains(mobileUrl) || url.contains(unicomUrl) || url.contains(telecomUrl)
                    ) {
                response = new WebResourceResponse(null, null, null);
            } else {
                // The decoded URL is split into an action and params so that the synchronous
                // processor can answer the request locally.
                String url_decoded = URLUtil.decodeUrl(url);
                NonstandardUriBuilder uriBuilder = new NonstandardUriBuilder(url_decoded);
                String action = uriBuilder.getAction();
                Map<String, Object> params = uriBuilder.getParams();

                ActionProcessResult_sync result = new WebViewActionProcesser_sync(
                        this.mContext, webView, action, params).process();

                // A successful, non-empty result is served as a UTF-8 body built from the string.
                if (result != null && result.isSuccess() &&
                        !TextUtils.isEmpty(result.getResult())) {
                    response = getWebResourceResponseFromString(result.getResult());
                } else {
                    // When caching is on, a hit keyed by the current host and URL is returned at
                    // once. On a miss, response is left null for the proxy code below.
                    if (CacheConfig.getsInstance().cacheOn) {
                        response = WebResourceCacheManager.getInstance().getWebResource(mHost, url,setHeaders.setHeaders());
                        if (response != null) {
                            LogUtil.i(TAG, "mHost --> " + mHost);
                            LogUtil.i(TAG, "url2 --> " + url);
                            return response;
                        }
                    }

                    // 只替应用自己的页面代发 request/get?、request/post? 请求
                    if (!url.contains("page=new-app-page") && WebViewActionProcesser.isAppPageHost(mHost)) {
                        if (url.indexOf("request/get?") != -1) {
                            Log.e("method","get");
                            String get_params = url.substring(url
                                    .indexOf("request/get?")
                                    + ("request/get?").length(), url.length());

                            String Url = URLUtil.decodeUrl(get_params);
                            Log.e("Url1",Url);
                            JSONObject contentObject = JSONObject.parseObject(Url);
                            Set<Map.Entry<String, Object>> entrys = contentObject.entrySet();
                            for (Map.Entry<String, Object> entry : entrys) {
                                if (entry.getKey().equals("baseurl")) {
                                    Url = entry.getValue().toString();
                                }
                                continue;
                            }
                            Log.e("Url2",Url);
                            try {
                                // The live response stream goes straight to the web view, with the
                                // MIME type guessed from the target and the charset fixed as
                                // utf-8. On IOException, response keeps its earlier value: the
                                // SDK's answer, or null after a cache miss.
                                InputStream inputStream = HttpConnector.performRequest(Url,setHeaders.setHeaders())
                                        .getEntity().getContent();

                                String mime = UrlMatchHelper.getMimeType(Url);
                                response = new WebResourceResponse(mime, "utf-8", inputStream);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (url.indexOf("request/post?") != -1) {
                            Log.e("method","post");
                            // Decoded the same way as the GET case. "formdata_flag" selects the
                            // stored form body and "baseurl" gives the target, in any key order.
                            String post_params = url.substring(url
                                    .indexOf("request/post?")
                                    + ("request/post?").length(), url.length());
                            String Url = URLUtil.decodeUrl(post_params);
                            Log.e("Url",Url);
                            String flag=null;
                            JSONObject contentObject = JSONObject.parseObject(Url);
                            Set<Map.Entry<String, Object>> entrys = contentObject.entrySet();
                            for (Map.Entry<String, Object> entry : entrys) {
                                if (entry.getKey().equals("formdata_flag")) {
                                    flag=entry.getValue().toString();
                                    continue;
                                }
                                if (entry.getKey().equals("baseurl")) {
                                    Url = entry.getValue().toString();
                                }

                            }
                            // The request body is looked up by the flag, then posted with the
                            // shared headers.
                            String formData=FormdataOperation.get(flag);

                            if(!TextUtils.isEmpty(formData)){
                                Log.e("formData",formData);
                            }
                            Log.e("Url",Url);
                            try {
                                InputStream inputStream = HttpConnector.performPost(Url,formData,setHeaders.setHeaders() )
                                        .getEntity().getContent();

                                String mime = UrlMatchHelper.getMimeType(Url);
                                response = new WebResourceResponse(mime, "utf-8", inputStream);
                            } catch (IOException e) {
                                e. printStackTrace();
                            }
                        }
                    }
                }
            }
            return response;
        }


        /**
         * URL劫持：先交给WebViewActionProcesser处理，未处理完成时继续打开或加载该url
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts as true, so when the processor fully handles the URL (success and no
            // continue), the web view is told that the load was taken over.
            boolean isHandleCompleted = true;
            String url_original = url;
            url = URLUtil.decodeUrl(url);

            // do handle work
            NonstandardUriBuilder uriBuilder = new NonstandardUriBuilder(url);
            String action = uriBuilder.getAction();
            Map<String, Object> params = uriBuilder.getParams();

            ActionProcessResult result = new WebViewActionProcesser(
                    getActivity(), webView, action, params, mHost).process();
            // Falls through when there is no result, it failed, or the processor asked to
            // continue.
            if (result == null || !result.isSuccess() || result.isContinue()) {
                // Such URLs open in a separate WindVaneActivity, with the decoded URL passed as
                // "entry_url", and the method returns true.
                if (url.contains("page=new-app-page")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(mActivity.getApplication(), WindVaneActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("entry_url", url);
                    startActivity(intent);

                } else {
                    WebSettings settings = webView.getSettings();
                    settings.setUserAgentString(RequestWithCustom.constructUserAgent(mActivity.getApplicationContext()));
                    if (url.startsWith("tel:")) {
                        webView.loadUrl(null);
                    } else {
                        // Loads the original, still-encoded URL with the shared headers, not the
                        // decoded form used for matching.
                        webView.loadUrl(url_original,setHeaders.setHeaders());
                    }
                    // The return value comes from the SDK client's own decision for the original
                    // URL, after the load above has already been issued.
                    isHandleCompleted = super.shouldOverrideUrlLoading(view, url_original);
                }
            }
            return isHandleCompleted;
        }

        /**
         * 页面加载完成
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            CookieSyncManager.createInstance(mActivity);
            CookieManager cookieManager = CookieManager.getInstance();
            String message = cookieManager.getCookie(url);
            // Ends the pull-to-refresh indicator when the refresh wrapper exists.
            if (mRefreshWebView != null) {
                mRefreshWebView.onRefreshComplete();
            }

            if (mActivity != null && mActivity instanceof WindVaneActivity){
            }
        }

        /*
         * 将一个String类型的查询结果转换为一个可用的WebResourceResponse.
         * @param queryResult
         * @return 返回对应的WebResourceResponse.
         */
        private WebResourceResponse getWebResourceResponseFromString(String queryResult) {
            // UTF-8 is always supported by the Java platform, so the catch is not reached in
            // practice. If it were, the stream would stay null and the response would carry no
            // data.
            WebResourceResponse wr = null;
            byte[] queryBytes;
            ByteArrayInputStream inputStream = null;
            try {
                queryBytes = queryResult.getBytes("UTF-8");
                inputStream = new ByteArrayInputStream(queryBytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            wr = getUtf8EncodedWebResourceResponse(inputStream);
            return wr;
        }
        /*
         * 为一段数据设定为UTF8编码并且包装为WebResourceResponse.
         * @param data 需要进行响应的数据.
         * @return 返回完整的WebResourceResponse,此WebResourceResponse可以把`数据`设置进WebView中.
         */
        private WebResourceResponse getUtf8EncodedWebResourceResponse(InputStream data)
        {
            // Every locally answered result is labelled "text/css" with UTF-8 encoding, whatever
            // the content is.
            return new WebResourceResponse("text/css", "UTF-8", data);
        }
    }
}
