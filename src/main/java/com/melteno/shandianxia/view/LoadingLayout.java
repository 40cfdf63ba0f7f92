/*
 * A pull-to-refresh header whose state is set by method calls. pullToRefresh, releaseToRefresh,
 * refreshing, reset and noMoretoLoad each set the label, the last-refresh time line, and whether
 * the arrow or the progress view is shown. The arrow flips through two 150 ms rotations that keep
 * their end angle. The time text is captured in refreshing and shown again by the later states.
 * The three labels can be replaced at any time and take effect on the next state change.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.util.DateUtils;

public class LoadingLayout extends FrameLayout {

	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 150;

	private final ImageView mHeaderImage;
	private final RotateAnimationImageView mHeaderProgress;
	private final TextView mHeaderText;
	private final TextView mHeaderTime;
	private Context mContext;

	private final Animation rotateAnimation, resetRotateAnimation;

	private String mPullLabel;
	private String mRefreshingLabel;
	private String mReleaseLabel;
	private String mRefreshingTime;


	/**
	 * 根据不同的模式判断采用的不同的model
	 */
	public LoadingLayout(Context context, final int mode, String releaseLabel, String pullLabel,
			String refreshingLabel) {
		super(context);
		mContext = context;
		ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_new, this);
		mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		mHeaderTime = (TextView) header.findViewById(R.id.pull_to_refresh_time);
		mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (RotateAnimationImageView) header.findViewById(R.id.pull_to_refresh_progress);
		
		final Interpolator interpolator = new LinearInterpolator();
		// Turns the arrow half a turn around its own centre. setFillAfter keeps it at -180 after
		// the animation ends instead of letting it snap back.
		rotateAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		rotateAnimation.setFillAfter(true);
		// 恢复动画
		resetRotateAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		resetRotateAnimation.setInterpolator(interpolator);
		resetRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		resetRotateAnimation.setFillAfter(true);

		mReleaseLabel = releaseLabel;
		mPullLabel = pullLabel;
		mRefreshingLabel = refreshingLabel;

		// mode 2 pulls up, every other mode pulls down
		switch (mode) {
		case PullToRefreshBase.MODE_PULL_UP_TO_REFRESH:
			mHeaderImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
			break;
		default:
			mHeaderImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
			break;
		}

	}

	/**
	 * 重设
	 */
	public void reset() {
		mHeaderText.setText(mPullLabel);
		// mRefreshingTime is null until refreshing has run once, and a null text shows as empty.
		mHeaderTime.setText(mRefreshingTime);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	/**
	 * 释放刷新
	 */
	public void releaseToRefresh() {
		mHeaderText.setText(mReleaseLabel);
		mHeaderTime.setText(mRefreshingTime);
		// The running animation is cleared first, so the new rotation starts from its own start
		// angle.
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(rotateAnimation);
		mHeaderTime.setVisibility(View.VISIBLE);

	}

	/**
	 * 设置下拉刷新标签
	 */
	public void setPullLabel(String pullLabel) {
		mPullLabel = pullLabel;
	}

	/**
	 * 设置刷新中
	 */
	public void refreshing() {
		// Builds the time line from the refreshing_time string and the current time formatted by
		// DateUtils. It is stored for the following states to show, while this state keeps the
		// time line hidden.
		String curTime = DateUtils.getCurrentTimeString();
		mRefreshingTime = getContext().getString(R.string.refreshing_time) + DateUtils.getRefreshDate(getContext(), curTime);
		mHeaderText.setText(mRefreshingLabel);
		mHeaderTime.setText(mRefreshingTime);
		mHeaderImage.clearAnimation();
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderTime.setVisibility(View.GONE);
	}

	/**
	 * 设置刷新标签
	 */
	public void setRefreshingLabel(String refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	/**
	 * 设置释放标签
	 */
	public void setReleaseLabel(String releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	/**
	 * 下拉刷新
	 */
	public void pullToRefresh() {
		mHeaderText.setText(mPullLabel);
		mHeaderTime.setText(mRefreshingTime);
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(resetRotateAnimation);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

    /**
     * Hides the arrow, progress and time and shows the no_more_load string. The next reset brings
     * back the arrow, the time and the pull label.
     */
    public void noMoretoLoad() {
        mHeaderTime.setVisibility(View.GONE);
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderText.setText(mContext.getString(R.string.no_more_load));
    }

	public void setTextColor(int color) {
		mHeaderText.setTextColor(color);
	}

}
