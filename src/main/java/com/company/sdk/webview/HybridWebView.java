/*
 * Builds a hybrid container on the smtt WebView that installs its own WebViewClient and
 * WebChromeClient, configures JavaScript, storage, cache and cookies, and routes page events to a
 * WVUIModel on the main thread. Callers post event codes through onMessage, and handleMessage then
 * drives the loading view, navigation bar, error page and save-image toasts. The isAlive flag, set
 * at the end of init and cleared by destroy, gates most load calls. loadTime records when a load
 * last started. Downloads are handed to another app through an ACTION_VIEW intent.
 */
package com.company.sdk.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.company.sdk.webview.filter.UrlFilter;
import com.company.sdk.webview.util.CLog;
import com.company.sdk.webview.util.NetWork;
import com.company.sdk.webview.util.WVUrlUtil;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

public class HybridWebView extends WebView implements Handler.Callback,
		com.company.sdk.webview.OnClickListener {

	/**
	 * An internal code this class posts to itself 1000 ms after a page finishes during a reload;
	 * it is not meant for onMessage callers.
	 */
	public static final int DELAY_HIDELOADINGVIEW = 406;

	/**
	 * Event codes passed to onMessage and dispatched in handleMessage; any other code is reported
	 * as unhandled.
	 */
	public static final int NOTIFY_PAGE_START = 400;
	public static final int NOTIFY_PAGE_FINISH = 401;
	public static final int NOTIFY_PAGE_ERROR = 402;
	public static final int NOTIFY_TIME_OUT = 403;
	public static final int NOTIFY_SAVE_IMAGE_SUCCESS = 404;
	public static final int NOTIFY_SAVE_IMAGE_FAIL = 405;

	// 标识当前WebView是否存活
	protected boolean isAlive;

	/**
	 * This is the constructor's context, not the application context; it is used for toasts, the
	 * clipboard, storage paths and starting download intents.
	 */
	protected Context context;

	/**
	 * Bound to the main looper with this view as callback, so every message is handled on the UI
	 * thread, including those sent from other threads.
	 */
	protected Handler mHandler = null;

	// ======== start 异常处理 =========
	private WVUIModel wvUIModel = null;
	// ======== end 异常处理 =========

	protected WebViewClient webViewClient;

	protected WebChromeClient webChromeClient;

	/**
	 * Read by WVDownLoadListener at each download start; when it is false, the download is logged
	 * and dropped.
	 */
	protected boolean supportDownload = true;

	// 是否支持为H5注入Native Java实现
	private boolean wvSupportNativeJs = true;

	/**
	 * Starts at construction time and is reset when a load begins; only some load paths update it,
	 * as noted on each method.
	 */
	private long loadTime = System.currentTimeMillis();

	private static final String TAG = "HybridWebView";

	/** webview 出现错误的时间 */
	private long onErrorTime = 0;

	public HybridWebView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public HybridWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Calls made before init finishes or after destroy are dropped silently;
		// loadDataWithBaseURL, both loadUrl overloads, postUrl and superLoadUrl follow the same
		// rule.
		if (isAlive) {
			super.loadData(data, mimeType, encoding);
			loadTime = System.currentTimeMillis();
		}
	}

	@Override
	public void reload() {
		// Unlike the load methods, this is not gated on isAlive, and the timestamp is always
		// reset.
		super.reload();
		loadTime = System.currentTimeMillis();
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String failUrl) {
		if (isAlive) {
			if (CLog.getLogStatus()) {
				CLog.d(TAG, "loadDataWithBaseURL: baseUrl=" + baseUrl);
			}
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding,
					failUrl);
			loadTime = System.currentTimeMillis();
		}
	}

	@Override
	public void loadUrl(String url) {
		// A null url is ignored; this overload passes the url through addTTID but leaves loadTime
		// unchanged.
		if (isAlive && url != null) {
			if (CLog.getLogStatus()) {
				CLog.d(TAG, "loadUrl: url=" + url);
			}
			super.loadUrl(addTTID(url));
		}
	}

	/**
	 * Loads the url exactly as given, without addTTID or logging; loadTime is reset only when
	 * WVUrlUtil.isCommonUrl accepts the url.
	 */
	public void superLoadUrl(String url) {
		if (isAlive) {
			super.loadUrl(url);
			if (WVUrlUtil.isCommonUrl(url)) {
				loadTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (isAlive && url != null) {
			if (CLog.getLogStatus()) {
				CLog.d(TAG, "loadUrl with headers: url=" + url);
			}
			super.loadUrl(addTTID(url), additionalHttpHeaders);
			if (WVUrlUtil.isCommonUrl(url)) {
				loadTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		if (isAlive && url != null) {
			if (CLog.getLogStatus()) {
				CLog.d(TAG, "postUrl: url=" + url);
			}
			// The url is posted unchanged, without addTTID, and loadTime follows the same
			// isCommonUrl rule as superLoadUrl.
			super.postUrl(url, postData);
			if (WVUrlUtil.isCommonUrl(url)) {
				loadTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * 控件初始化方法
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// Uses the main looper whichever thread constructs the view, so handleMessage can touch
		// views and show toasts.
		mHandler = new Handler(Looper.getMainLooper(), this);

		// 设置WebView的情况
		webViewClient = new HybridWebViewClient(context);
		// The super setters bypass the type checks in the overridden setWebViewClient and
		// setWebChromeClient; the instances created here are already the required types.
		super.setWebViewClient(webViewClient);
		webChromeClient = new HybridWebChromeClient(context);
		super.setWebChromeClient(webChromeClient);
		setVerticalScrollBarEnabled(false);
		requestFocus();

		// 设置容器Cookie管理
		CookieManager.getInstance().setAcceptCookie(true);

		// 设置WebView的状态
		WebSettings setting = getSettings();
		setting.setAllowFileAccess(true);
		setting.setJavaScriptEnabled(true);

		// 设置UserAgent
		String apptag = "";
		String appversion = "";
		if (!TextUtils.isEmpty(apptag) && !TextUtils.isEmpty(appversion)) {
			setting.setUserAgentString(setting.getUserAgentString() + " "
					+ "AliApp" + "(" + apptag + "/" + appversion + ")");
		}
		setting.setUserAgentString(setting.getUserAgentString() + "UA");

		// 设置容器缓存加载模式
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);

		// H5数据库支持
		if (Build.VERSION.SDK_INT >= 5) {
			setting.setDatabaseEnabled(true);
			// Web SQL and geolocation data share one path under the app's private data directory,
			// built from the package name.
			String dbPath = "/data/data/" + context.getPackageName()
					+ "/databases";
			setting.setDatabasePath(dbPath);
			setting.setGeolocationEnabled(true);
			setting.setGeolocationDatabasePath(dbPath);
		}
		// H5 DOM存储、应用缓存支持
		if (Build.VERSION.SDK_INT >= 7) {
			setting.setDomStorageEnabled(true);
			setting.setAppCacheEnabled(true);
			// App cache goes to the context's cache directory; if that directory is unavailable,
			// no path is set.
			if (context != null && context.getCacheDir() != null) {
				String cacheDir = context.getCacheDir().getAbsolutePath();
				setting.setAppCachePath(cacheDir);
			}
		}

		if (Build.VERSION.SDK_INT < 18) {
			// Password saving is turned off only below API 18.
			setting.setSavePassword(false);
		}

		// 剪贴板为空或为特定内容时，将其重置为空文本
		if (Build.VERSION.SDK_INT > 15) {
			try {
				ClipboardManager cmb = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cmb != null) {
					ClipData clipdata = cmb.getPrimaryClip();
					if (clipdata == null) {
						cmb.setPrimaryClip(ClipData.newPlainText("初始化", ""));
					} else {
						// Only the first clip item is compared, after it is coerced to text; any
						// exception here, such as from a clip with no items, is swallowed so setup
						// continues.
						ClipData.Item itemAt = clipdata.getItemAt(0);
						CharSequence content = itemAt.coerceToText(context);
						if ("intent:#Intent;S.K_1171477665=;end".equals(content
								.toString())) {
							cmb.setPrimaryClip(ClipData
									.newPlainText("初始化", ""));
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// ======== start 异常处理 =========
		wvUIModel = new WVUIModel(context, this, this);
		// ======== end 异常处理 =========

		// 注册下载监听器
		this.setDownloadListener(new WVDownLoadListener());

		// 标识当前WebView可用
		isAlive = true;
	}

	@Override
	public void setWebViewClient(WebViewClient webviewClient) {
		// Any client that is not a HybridWebViewClient, null included, throws WindVaneError; this
		// is why destroy clears the client through super instead.
		if (!(webviewClient instanceof HybridWebViewClient)) {
			throw new WindVaneError(
					"Your WebViewClient must be extended from HybridWebViewClient");
		} else {
			this.webViewClient = webviewClient;
			super.setWebViewClient(webviewClient);
		}
	}

	@Override
	public void setWebChromeClient(WebChromeClient chromeClient) {
		// The same rule applies to the chrome client; addJavascriptInterface below API 17 casts to
		// HybridWebChromeClient and relies on this check.
		if (!(chromeClient instanceof HybridWebChromeClient)) {
			throw new WindVaneError(
					"Your WebChromeClient must be extended from HybridWebChromeClient");
		} else {
			this.webChromeClient = chromeClient;
			super.setWebChromeClient(chromeClient);
		}
	}

	public void setUrlFilter(UrlFilter filter) {
		// Forwarded only while the client is a HybridWebViewClient; after destroy the client is
		// null and the call does nothing.
		if (webViewClient instanceof HybridWebViewClient) {
			((HybridWebViewClient) webViewClient).setUrlFilter(filter);
		}
	}

	public UrlFilter getUrlFilter() {
		if (webViewClient instanceof HybridWebViewClient) {
			// Returns null once destroy has cleared the client.
			return ((HybridWebViewClient) webViewClient).getUrlFilter();
		} else {
			return null;
		}
	}

	/**
	 * 获得页面加载的时间戳
	 * 
	 * @return long
	 */
	public long getLoadTimestamp() {
		return loadTime;
	}

	public void setLoadTimestamp(long timestamp) {
		loadTime = timestamp;
	}

	/**
	 * 容器页面销毁方法，需要手动调用
	 */
	@Override
	public void destroy() {
		// Repeated calls return here, so teardown runs once; clearing isAlive first also turns
		// later gated loads into no-ops.
		if (!isAlive) {
			return;
		}

		// 标识当前WebView已销毁
		isAlive = false;

		super.setWebViewClient(null);
		super.setWebChromeClient(null);
		webViewClient = null;
		webChromeClient = null;

		// Drops queued messages, including a pending DELAY_HIDELOADINGVIEW, so they are not
		// handled after teardown.
		mHandler.removeCallbacksAndMessages(null);
		removeAllViews();

		try {
			// Exceptions from the underlying destroy are ignored, and the view stays marked dead
			// either way.
			super.destroy();
		} catch (Exception e) {
			// Do nothing
		}

	}

	/**
	 * 获取当前WebView的状态
	 * 
	 * @return true : 可用 false : 已销毁
	 */
	public boolean isAlive() {
		return isAlive;
	}

	public WVUIModel getWvUIModel() {
		return wvUIModel;
	}

	public void enableTakeDownload(boolean enable) {
		if (webViewClient instanceof HybridWebViewClient) {
			((HybridWebViewClient) webViewClient).enableTakeDownload(enable);
		}
	}

	public void onMessage(int type, Object msg) {
		if (mHandler != null) {
			// Message.obtain reuses a pooled message. Sending it queues the message on the
			// main-thread handler, so this may be called from any thread, and handleMessage runs
			// later rather than inline.
			Message message = Message.obtain();
			message.what = type;
			message.obj = msg;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 处理ttid
	 * 
	 * @param url
	 * @return
	 */
	private String addTTID(String url) {
		if (url == null)
			return null;
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String scheme = uri.getScheme();

		if (host != null && host.endsWith("m.taobao.com")
				&& ("http".equals(scheme) || "https".equals(scheme))) {
			String val = uri.getQueryParameter("ttid");
			if (val == null) {
				Uri.Builder builder = uri.buildUpon();
				return builder.toString();
			}
		}
		return url;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning true marks the message as handled; unknown codes return false, so Handler
		// falls back to its own handleMessage.
		switch (msg.what) {
		case NOTIFY_PAGE_START:
			wvUIModel.showLoadingView();
			wvUIModel.switchNaviBar(1);
			break;
		case NOTIFY_PAGE_FINISH:
			// 重新加载时先显示loading，延时后再隐藏loading并设置导航栏
			if (wvUIModel.isReloaded) {
				wvUIModel.showLoadingView();
				// After this delay, the DELAY_HIDELOADINGVIEW branch hides the loading view,
				// resets the navigation bar and shows the error image if NetWork.isAvailable
				// reports no network.
				mHandler.sendEmptyMessageDelayed(DELAY_HIDELOADINGVIEW, 1000);
			} else {
				wvUIModel.hideLoadingView();
				wvUIModel.resetNaviBar();

				// 结束完成时，如果有错误页面存在，并且页面错误在3秒之前，则去掉错误页面
				if (onErrorTime != 0
						&& (System.currentTimeMillis() - onErrorTime > 3000)) {
					// For example, an error recorded at time t with a finish at t+2000 ms keeps
					// the error page, while a finish at t+4000 ms hides it; an onErrorTime of 0
					// means no error has been recorded.
					wvUIModel.hideErrorPage();
				}
			}
			break;
		case DELAY_HIDELOADINGVIEW:
			wvUIModel.hideLoadingView();
			wvUIModel.resetNaviBar();

			// 网络不可用时显示错误图片
			if (!NetWork.isAvailable(context)) {
				wvUIModel.showImg_error();
			}

			// 结束完成时，如果有错误页面存在，并且页面错误在3秒之前，则去掉错误页面
			if (onErrorTime != 0
					&& (System.currentTimeMillis() - onErrorTime > 3000)) {
				wvUIModel.hideErrorPage();
			}

			break;
		case NOTIFY_PAGE_ERROR:
			// Records when the error page was shown; the 3000 ms checks on page finish and on the
			// delayed hide compare against this time.
			wvUIModel.loadErrorPage();
			onErrorTime = System.currentTimeMillis();
			break;
		case NOTIFY_SAVE_IMAGE_SUCCESS:
			// The toast is built on the main looper, where this handler always runs.
			Toast.makeText(context, "图片保存到相册成功", Toast.LENGTH_LONG).show();
			break;
		case NOTIFY_SAVE_IMAGE_FAIL:
			Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_LONG).show();
			break;
		case NOTIFY_TIME_OUT:
			// A timeout only hides the loading view and leaves the navigation bar and error page
			// as they are.
			wvUIModel.hideLoadingView();
			break;

		default:
			return false;
		}
		return true;
	}

	@TargetApi(11)
	@Override
	public void onPause() {
		// onPause and onResume are forwarded only on API 11 and above; below that they do nothing.
		if (Build.VERSION.SDK_INT >= 11) {
			super.onPause();
		}
	}

	@TargetApi(11)
	@Override
	public void onResume() {
		if (Build.VERSION.SDK_INT >= 11) {
			super.onResume();
		}
	}

	/**
	 * 获取WebView内部消息处理器
	 * 
	 * @return Handler
	 */
	public Handler getWVHandler() {
		return mHandler;
	}

	/**
	 * 设置是否支持下载
	 * 
	 * @param support
	 */
	public void setSupportDownload(boolean support) {
		this.supportDownload = support;
	}

	/**
	 * 增加对JS的支持
	 */
	@Override
	public void addJavascriptInterface(Object object, String name) {
		// When native injection is turned off, the call is ignored. Below API 17 the object is not
		// added directly; its class and name go to HybridWebChromeClient.injectClass instead.
		if (wvSupportNativeJs) {
			if (Build.VERSION.SDK_INT < 17) {
				((HybridWebChromeClient) webChromeClient).injectClass(
						object.getClass(), name);
			} else {
				super.addJavascriptInterface(object, name);
			}
		}
	}

	/**
	 * 是否为Web容器支持为H5注入Native Java实现
	 */
	public void supportJavascriptInterface(boolean support) {
		this.wvSupportNativeJs = support;
	}

	/**
	 * 用来处理H5容器内部下载需要的监听器
	 */
	class WVDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			if (CLog.getLogStatus()) {
				CLog.d(TAG, "Download start, url: " + url
						+ " contentDisposition: " + contentDisposition
						+ " mimetype: " + mimetype + " contentLength: "
						+ contentLength);
			}

			// 判断是否支持下载
			if (!supportDownload) {
				CLog.w(TAG, "DownloadListener is not support for webview.");
				return;
			}

			// 可以使用系统组件进行下载任务
			Uri uri = Uri.parse(url);
			// The url goes to whatever app handles ACTION_VIEW for it; FLAG_ACTIVITY_NEW_TASK lets
			// the start work from a context that is not an Activity.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// When no app can open the url, the user sees a toast and the error is logged;
				// only ActivityNotFoundException is caught here.
				Toast.makeText(context, "对不起，您的设备找不到相应的程序",
						Toast.LENGTH_LONG).show();
				CLog.e(TAG, "DownloadListener not found activity to open this url.");
			}
		}
	}

	@Override
	public void onClick() {

		// A click reloads the current page, which also resets loadTime.
		reload();
	}
}
