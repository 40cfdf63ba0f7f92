/*
 * Relays page lifecycle events from a Tencent X5 WebView to its HybridWebView as NOTIFY_* messages
 * and hands mailto/tel links to the system. Other navigations go to an optional UrlFilter. On an
 * SSL error the load is cancelled after a dialog when the context is an Activity. onPageStarted
 * resets the per-page state (current URL, host, appcache flag), and shouldInterceptRequest then
 * updates that state while the page loads. Most callbacks cast the view to HybridWebView without
 * checking its type.
 */
package com.company.sdk.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webview.filter.UrlFilter;
import com.company.sdk.webview.util.CLog;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings({"javadoc", "deprecation"})
public class HybridWebViewClient extends WebViewClient {

	private static final String TAG = "HybridWebViewClient";

	protected UrlFilter filter = null;
	private String mHost;

	private boolean sdcardChanged = false;
	protected Context mContext;
	private boolean enableTakeDownload = true;
	private String mUrl;
	private boolean isAppcacheEnabled = false;
	private String currentUrl = null;
	
	public HybridWebViewClient(Context context) {
		mContext = context;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if(CLog.getLogStatus()) {
			CLog.v(TAG, "Page start: " + url);
		}
		// Reset for each page; shouldInterceptRequest sets it again if this page requests a
		// .manifest resource.
		isAppcacheEnabled = false;
		this.currentUrl = url;
		((HybridWebView)view).onMessage(HybridWebView.NOTIFY_PAGE_START, null);

		mUrl = url;
		
		try{
			URL pageURL = new URL(mUrl);
			mHost = pageURL.getHost();
		}catch(MalformedURLException e){
			LogUtil.e("error", e);
			mHost = url;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if(CLog.getLogStatus()) {
			CLog.v(TAG, "Page finish: " + url);
		}
		((HybridWebView)view).onMessage(HybridWebView.NOTIFY_PAGE_FINISH, null);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if(CLog.getLogStatus()) {
			CLog.v(TAG, "Receive error, code: " + errorCode + "; desc: " + description + "; url: " + failingUrl);
		}
		
		String curl = view.getUrl();			
		// The error is reported only for the page the view is showing, or when no page is known
		// yet, so a failing URL other than the current one raises no NOTIFY_PAGE_ERROR.
		if(curl == null || curl.equals(failingUrl)){
			((HybridWebView)view).onMessage(HybridWebView.NOTIFY_PAGE_ERROR, failingUrl);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(CLog.getLogStatus()) {
			CLog.v(TAG, "shouldOverrideUrlLoading: " + url);
		}
		boolean ret = false;
		/*
		 * mailto/tel 链接交给系统处理
		 */
		if (url.startsWith("mailto:") || url.startsWith("tel:")) {
			// Returning true keeps the WebView from loading the link, even when no app handles it.
			ret = true;
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK lets startActivity work when mContext is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				CLog.e(TAG, "shouldOverrideUrlLoading: ActivityNotFoundException, url=" + url);
			}
		}else{
			try{
				// When a filter is set, its answer is returned directly and the load timestamp
				// below is skipped; if doFilter throws, the exception is logged and the default
				// path continues.
				if(filter != null) {
					return filter.doFilter(url);
				}
			}catch (Exception ex) {
				CLog.e(TAG, "shouldOverrideUrlLoading: doFilter error, "+ex.getMessage());
			}
			
			if(view instanceof HybridWebView){
				HybridWebView hybridWebView = (HybridWebView)view;
				// Stamps the time at which the WebView goes on to load this URL itself.
				hybridWebView.setLoadTimestamp(System.currentTimeMillis());
			}
		}
		
		// False here means the WebView loads the URL as normal.
		return ret;
	}

	@TargetApi(11)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if(CLog.getLogStatus()) {
			CLog.v(TAG, "Intercept Request start, " + url);
		}
		// The flag stays true until the next onPageStarted; for example, a request for
		// /app.manifest marks the current page as using appcache.
		if(!isAppcacheEnabled && url.endsWith(".manifest")){
			isAppcacheEnabled = true;
		}
		// Returns the base class response, so no request is replaced here.
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		if(CLog.getLogStatus() && error != null) {
			CLog.w(TAG, "Receive ssl error: " + error.getPrimaryError());
		}
		// The dialog needs an Activity context; otherwise the base class decides how the error is
		// handled.
		if (mContext instanceof Activity) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
			dlg.setTitle("警告");
			dlg.setMessage("您访问的网址安全证书不受信任，已停止访问");
			// A page whose certificate failed is never loaded: OK only closes the notice.
			dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// All three dismissal paths cancel the handler and then send NOTIFY_PAGE_ERROR
					// with no URL.
					if (handler != null)
						handler.cancel();
					dialog.dismiss();
					((HybridWebView)view).onMessage(HybridWebView.NOTIFY_PAGE_ERROR, null);
				}
			});
			dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (handler != null)
						handler.cancel();
					dialog.dismiss();
					((HybridWebView)view).onMessage(HybridWebView.NOTIFY_PAGE_ERROR, null);
				}
			});
			// Back-key or outside-touch cancellation follows the same path as the buttons.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (handler != null)
						handler.cancel();
					dialog.dismiss();
					((HybridWebView)view).onMessage(HybridWebView.NOTIFY_PAGE_ERROR, null);
				}
			});
			dlg.create();
			dlg.show();
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	public UrlFilter getUrlFilter() {
		return filter;
	}

	public void setUrlFilter(UrlFilter urlFilter) {
		// Passing null removes the filter, so shouldOverrideUrlLoading falls back to its default
		// handling.
		this.filter = urlFilter;
	}

	public void enableTakeDownload(boolean enable) {
		enableTakeDownload = enable;
	}
	
}
