/*
 * Builds the on-screen hybrid container. getWebview lazily creates the one HybridWebView, init
 * wraps it in either a pull-to-refresh view or a RelativeLayout and adds that wrapper as a
 * full-size child, and destroy detaches and destroys it.
 */
package com.company.sdk.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.company.sdk.webview.view.pullrefresh.PullToRefreshWebView;

/**
 * 容器视图：第 0 个子视图是包着 HybridWebView 的 RelativeLayout（加载、出错界面加在其中），
 * 支持下拉刷新时则是 PullToRefreshWebView。
 */
public class HybridViewController extends LinearLayout {

	private Context context;
	private HybridWebView webView;

	public HybridViewController(Context context) {
		super(context);
		this.context = context;
		setOrientation(VERTICAL);
	}

	public void init(ParamsParcelable params) {
		if (params == null) {
			// A null argument falls back to the defaults: the JS bridge on and pull-to-refresh
			// off.
			params = new ParamsParcelable();
		}
		// Called before either branch, so webView is non-null when it is added below.
		getWebview().supportJavascriptInterface(params.isJsbridgeEnabled());

		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if (params.isSupportPullRefresh()) {
			addView(new PullToRefreshWebView(context, webView), lp);
		} else {
			RelativeLayout container = new RelativeLayout(context);
			container.addView(webView, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(container, lp);
		}
	}

	public HybridWebView getWebview() {
		if (webView == null) {
			webView = new HybridWebView(context);
		}
		return webView;
	}

	public void destroy() {
		removeAllViews();
		if (webView != null) {
			webView.destroy();
			// Clearing the field lets a later getWebview call build a fresh WebView.
			webView = null;
		}
	}
}
