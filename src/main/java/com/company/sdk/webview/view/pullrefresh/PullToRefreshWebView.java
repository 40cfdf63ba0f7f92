/*
 * Pull-to-refresh around a WebView supplied by the caller; a pull may start only while the page is
 * scrolled to its very top.
 */
package com.company.sdk.webview.view.pullrefresh;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * 下拉刷新的 WebView，WebView 由调用方创建（HybridViewController 传入 HybridWebView）
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, WebView webView) {
		super(context, webView);
	}

	@Override
	protected boolean isReadyForPull() {
		return mRefreshableView.getWebScrollY() == 0;
	}
}
