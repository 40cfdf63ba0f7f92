/*
 * Manages three overlay views for a page: a centered loading spinner, a full-size error text and a
 * progress bar at the top. Each view is created on its first show and added to contentView's
 * parent, which must be a ViewGroup; until it is, show calls do nothing and retry on the next
 * call. Showing a view raises it with bringToFront so it sits above the page, and hiding a view
 * only sets it to GONE.
 */
package com.company.sdk.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * WebView 的加载、出错界面和顶部的导航进度条。这些界面在第一次显示时加到 WebView 的父布局
 * （HybridViewController 给的 RelativeLayout）里，盖在 WebView 上。
 */
public class WVUIModel {

	private static final String ERROR_TEXT = "页面加载失败，点击重新加载";
	private static final String OFFLINE_TEXT = "网络不可用，请检查网络后点击重新加载";

	/** 点击出错页面重新加载后为 true，hideLoadingView() 时复位 */
	public boolean isReloaded = false;

	private Context context;
	private View contentView;
	private OnClickListener listener;

	private ProgressBar loadingView;
	private TextView errorView;
	private ProgressBar naviBar;
	/**
	 * Cleared for good by hideNaviBar; nothing in this class sets it back.
	 */
	private boolean naviBarEnabled = true;

	public WVUIModel(Context context, View contentView, OnClickListener listener) {
		this.context = context;
		this.contentView = contentView;
		this.listener = listener;
	}

	public void showLoadingView() {
		if (loadingView == null) {
			loadingView = new ProgressBar(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// With no parent yet, the field goes back to null, so the next call builds a new
			// spinner instead of showing a detached one.
			if (!addToParent(loadingView, lp)) {
				loadingView = null;
				return;
			}
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingView.bringToFront();
	}

	public void hideLoadingView() {
		isReloaded = false;
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * 1：页面加载中，显示进度条；其他值：隐藏
	 */
	public void switchNaviBar(int state) {
		if (!naviBarEnabled) {
			return;
		}
		// Example: switchNaviBar(1) shows the bar, while switchNaviBar(0) or switchNaviBar(2)
		// hides it.
		if (state != 1) {
			resetNaviBar();
			return;
		}
		if (naviBar == null) {
			naviBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// Indeterminate, since no progress value is passed in; the bar only signals that
			// loading is under way.
			naviBar.setIndeterminate(true);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			if (!addToParent(naviBar, lp)) {
				naviBar = null;
				return;
			}
		}
		naviBar.setVisibility(View.VISIBLE);
		naviBar.bringToFront();
	}

	public void resetNaviBar() {
		if (naviBar != null) {
			naviBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 不再显示导航进度条
	 */
	public void hideNaviBar() {
		naviBarEnabled = false;
		resetNaviBar();
	}

	public void loadErrorPage() {
		showErrorView(ERROR_TEXT);
	}

	public void hideErrorPage() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * 网络不可用时的出错界面
	 */
	public void showImg_error() {
		showErrorView(OFFLINE_TEXT);
		// showErrorView has just cleared the drawables, so this call puts the alert icon on top;
		// loadErrorPage shows the same view without the icon.
		if (errorView != null) {
			errorView.setCompoundDrawablesWithIntrinsicBounds(0,
					android.R.drawable.ic_dialog_alert, 0, 0);
		}
	}

	private void showErrorView(String text) {
		if (errorView == null) {
			errorView = new TextView(context);
			errorView.setGravity(Gravity.CENTER);
			errorView.setBackgroundColor(Color.WHITE);
			errorView.setTextColor(Color.DKGRAY);
			errorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before the listener runs, so code in the listener already sees true.
					isReloaded = true;
					hideErrorPage();
					if (listener != null) {
						listener.onClick();
					}
				}
			});
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			if (!addToParent(errorView, lp)) {
				errorView = null;
				return;
			}
		}
		errorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		errorView.setText(text);
		errorView.setVisibility(View.VISIBLE);
		errorView.bringToFront();
	}

	/**
	 * WebView 还没有父布局时不显示
	 */
	private boolean addToParent(View view, ViewGroup.LayoutParams lp) {
		if (!(contentView.getParent() instanceof ViewGroup)) {
			return false;
		}
		((ViewGroup) contentView.getParent()).addView(view, lp);
		return true;
	}
}
