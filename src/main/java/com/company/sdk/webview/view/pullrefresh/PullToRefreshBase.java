/*
 * Stacks a fixed-height text header above a RelativeLayout that holds the content view, and hides
 * the header with negative top padding. Touch handling runs in two stages: onInterceptTouchEvent
 * decides when a downward drag has started, and onTouchEvent then scrolls the whole layout by half
 * the finger travel and changes the header label through setState. A release past the header
 * height enters REFRESHING, pins the header in view and calls the listener; the layout stays there
 * until the owner calls onRefreshComplete. Subclasses only supply isReadyForPull.
 */
package com.company.sdk.webview.view.pullrefresh;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 下拉刷新：头部在内容上方（滚出可见区），内容放在一个 RelativeLayout 里。内容已在顶部时向下拖动
 * 露出头部，拖过头部高度后松手即刷新，直到 onRefreshComplete()。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Divides finger travel into layout travel: a 240 px drag moves the layout 120 px, which on a
	 * density-2 screen equals the 120 px header and switches to RELEASE_TO_REFRESH.
	 */
	private static final float FRICTION = 2.0f;

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	protected T mRefreshableView;
	private TextView mHeaderView;
	private int mHeaderHeight;
	private int mState = PULL_TO_REFRESH;
	private int mTouchSlop;
	private float mInitialMotionY;
	private boolean mIsBeingDragged = false;
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context, T refreshableView) {
		super(context);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels, truncated; the same value sizes the header, hides it through padding
		// and sets the release threshold.
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);

		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		addView(mHeaderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));

		mRefreshableView = refreshableView;
		RelativeLayout wrapper = new RelativeLayout(context);
		wrapper.addView(refreshableView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(wrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		// 头部移出可见区
		setPadding(0, -mHeaderHeight, 0, 0);
		setState(PULL_TO_REFRESH);
	}

	/**
	 * 内容是否已滚动到顶部，可以开始下拉
	 */
	protected abstract boolean isReadyForPull();

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(PULL_TO_REFRESH);
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing nothing is intercepted, so the content view gets every event and a new
		// pull cannot start until onRefreshComplete.
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only when the finger has moved down more than the touch slop and the
			// subclass reports the content at its top; upward moves never start one.
			if (!mIsBeingDragged && event.getY() - mInitialMotionY > mTouchSlop && isReadyForPull()) {
				// Re-basing the start point here makes the first scroll begin from zero instead of
				// jumping by the slop.
				mInitialMotionY = event.getY();
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true takes the rest of the gesture from the content view and sends later
		// events to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsBeingDragged) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Clamped at zero so moving back above the start point never scrolls the layout past
			// the hidden header position.
			int distance = Math.max(0, Math.round((event.getY() - mInitialMotionY) / FRICTION));
			scrollTo(0, -distance);
			setState(distance >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			if (mState == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				// Scrolling by exactly minus the header height keeps the whole header visible
				// during the refresh.
				scrollTo(0, -mHeaderHeight);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				// A release short of the threshold snaps back without animation and without
				// calling the listener.
				scrollTo(0, 0);
			}
			break;
		}
		return true;
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			mHeaderView.setText("松开刷新");
			break;
		case REFRESHING:
			mHeaderView.setText("正在刷新...");
			break;
		default:
			mHeaderView.setText("下拉刷新");
			break;
		}
	}
}
