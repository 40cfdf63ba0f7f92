/*
 * Spins the image about its centre while it is visible, one linear turn every 800 ms without end.
 * Construction, visibility changes and attaching all run updateAnimation. It starts the single
 * shared animation when the view is visible and clears it otherwise. Detaching clears it too.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 刷新中的转圈图片：显示时自己一直转，隐藏时停下。
 */
public class RotateAnimationImageView extends ImageView {

	static final int ROTATION_ANIMATION_DURATION = 800;

	private Animation mRotateAnimation;

	public RotateAnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		updateAnimation();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		updateAnimation();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the spin when the view leaves the window; attaching again restarts it if the view
		// is visible.
		clearAnimation();
		super.onDetachedFromWindow();
	}

	private void updateAnimation() {
		// The super constructor may call setVisibility before the animation exists.
		if (mRotateAnimation == null) {
			return;
		}
		if (getVisibility() == VISIBLE) {
			// Skips a second start, which would restart the running turn from 0 degrees.
			if (getAnimation() != mRotateAnimation) {
				startAnimation(mRotateAnimation);
			}
		} else {
			clearAnimation();
		}
	}
}
