/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which cannot be had
 * here: a small working sliding menu with only the members the app calls. The behind view (the
 * menu) lies under the content; toggle() opens and closes it, moving the content aside so that
 * behindOffset pixels of it stay visible; the shadow is drawn at the content's left edge and the
 * content is dimmed by the fade degree while the menu is open.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Width of the left edge that starts a swipe in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mMenuShowing = false;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable;
	private int mBehindOffset = 0;
	private float mFadeDegree = 0;
	private float mDownX = -1;
	private boolean mGestureDone = false;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
		setWillNotDraw(false);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * Opens or closes at once; the library's toggle() animates the slide.
	 */
	public void toggle() {
		mMenuShowing = !mMenuShowing;
		update();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = offset;
		mBehind.requestLayout();
		update();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		update();
	}

	private void update() {
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		// The library fades the menu as it opens; this stub dims the content instead, to 1 - fade
		// degree.
		mAbove.setAlpha(mMenuShowing ? 1 - mFadeDegree : 1);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	/** While the menu is open a tap on the content closes it; a swipe to the right opens it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mGestureDone = false;
			if (mMenuShowing && ev.getX() >= mAbove.getTranslationX()) {
				return true;
			}
			boolean inMargin = ev.getX() <= MARGIN_DP * getResources().getDisplayMetrics().density;
			mDownX = (mTouchModeAbove == TOUCHMODE_FULLSCREEN || (mTouchModeAbove == TOUCHMODE_MARGIN && inMargin))
					&& !mMenuShowing ? ev.getX() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mDownX >= 0
				&& ev.getX() - mDownX > MARGIN_DP * getResources().getDisplayMetrics().density) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_DOWN && !mGestureDone) {
			mGestureDone = true;
			mDownX = -1;
			toggle();
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadowDrawable != null && mShadowWidth > 0) {
			int left = (int) mAbove.getTranslationX();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
