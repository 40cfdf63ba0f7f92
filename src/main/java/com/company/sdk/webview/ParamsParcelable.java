/*
 * Plain holder of two flags read by HybridViewController.init; a fresh instance enables the JS
 * bridge and leaves pull-to-refresh off.
 */
package com.company.sdk.webview;

/**
 * HybridViewController 的初始化参数
 */
public class ParamsParcelable {

	/** 是否为H5注入Native Java实现 */
	private boolean jsbridgeEnabled = true;

	/** 是否支持下拉刷新 */
	private boolean supportPullRefresh = false;

	public boolean isJsbridgeEnabled() {
		return jsbridgeEnabled;
	}

	public void setJsbridgeEnabled(boolean jsbridgeEnabled) {
		this.jsbridgeEnabled = jsbridgeEnabled;
	}

	public boolean isSupportPullRefresh() {
		return supportPullRefresh;
	}

	/**
	 * Takes effect only if set before init runs.
	 */
	public void setSupportPullRefresh(boolean supportPullRefresh) {
		this.supportPullRefresh = supportPullRefresh;
	}
}
