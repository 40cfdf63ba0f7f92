/*
 * Pull-to-refresh header view that draws one of three drawables, chosen by isPreAnim and
 * isPostAnim: an idle image before refresh, a frame animation while refreshing, and a finished
 * image after completion. onUIReset returns it to the idle image. It feeds geometry to its
 * PtrClassicFrameLayout for that layout's curve and text: the release threshold from onMeasure,
 * the curve end from onLayout and the control point on each position change. When a title bar is
 * given, it slides the bar up by its height as a refresh is prepared, and back down on reset if
 * the bar was visible then. setPtrFrameLayout must run before measuring, layout or position
 * callbacks, because they all use mPtrFrameLayout.
 */
package com.company.cube.views.ptr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.company.cube.views.ptr.indicator.PtrIndicator;
import com.company.sdk.R;

/**
 * 下拉刷新的动画头部
 * 
 * 
 */
@SuppressLint("InflateParams")
public class MaterialHeader extends View implements PtrUIHandler {

	/**
	 * Scale applied around the chosen drawable's center in onDraw; onUIReset sets it back to 1.
	 */
	private float mScale = 1.0f;
	private LayoutInflater layoutInflater;

	private Drawable preDrawable;
	private Drawable postDrawable;
	private AnimationDrawable animationDrawable;
	private Handler mHandler;
	private Activity activity;

	/**
	 * Draw state: the idle image while isPreAnim is set, otherwise the finished image while
	 * isPostAnim is set, otherwise the running animation.
	 */
	private Boolean isPreAnim = true;
	private Boolean isPostAnim = false;
	private Boolean isOnRefresh = false;
	/**
	 * Set only when setPtrFrameLayout got a non-null title bar; it guards every titleBar use in
	 * onUIReset and onUIRefreshPrepare.
	 */
	private Boolean isValid = false;
	/**
	 * Title bar visibility as last sampled; reset slides the bar back down only if it was visible.
	 */
	private int isVisible = View.INVISIBLE;

	private int endX;
	private ImageView animation;
	private ImageView preAnimation;
	private ImageView postAnimation;

	private View titleBar;

	public MaterialHeader(Context context, Activity activity) {
		super(context);
		this.activity = activity;
		initView();
	}

	public MaterialHeader(Context context, AttributeSet attrs,
			int defStyle, Activity activity) {
		super(context, attrs, defStyle);
		this.activity = activity;
		initView();
	}

	public MaterialHeader(Context context, AttributeSet attrs, Activity activity) {
		super(context, attrs);
		this.activity = activity;
		initView();
	}

	private PtrClassicFrameLayout mPtrFrameLayout;

	/**
	 * Its transformation only invalidates, so for its 800 ms it just drives redraws of this view.
	 */
	private Animation mScaleAnimation = new Animation() {
		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation t) {
			invalidate();
		}
	};

	public void setPtrFrameLayout(PtrClassicFrameLayout ptrFrameLayout,
			View titleBar) {

		// Registered as the layout's refresh-complete hook; run() starts the scale animation, and
		// the end of that animation calls resume() on the same hook.
		PtrUIHandlerHook mPtrUIHandlerHook = new PtrUIHandlerHook() {
			public void run() {
				startAnimation(mScaleAnimation);
			}
		};
		mScaleAnimation.setDuration(800);
		mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mPtrUIHandlerHook.resume();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});
		mPtrFrameLayout = ptrFrameLayout;
		mPtrFrameLayout.setRefreshCompleteHook(mPtrUIHandlerHook);

		// Without a title bar, isValid stays false and the slide steps are skipped.
		if (titleBar != null) {
			this.titleBar = titleBar;
			isValid = true;
			isVisible = this.titleBar.getVisibility();
		}
	}

	private void initView() {
		// Message 0 is the refresh timeout posted by onUIRefreshBegin; if the refresh is still
		// marked running when it arrives, completion is forced on the layout.
		mHandler = new Handler() {
			@Override
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					if (isOnRefresh) {
						mPtrFrameLayout.refreshComplete();
						isOnRefresh = false;
					}
					break;
				}
			}
		};
		// The image views serve only to load the three drawables that onDraw paints on this view's
		// own canvas.
		layoutInflater = LayoutInflater.from(activity);
		animation = (ImageView) layoutInflater.inflate(
				R.layout.cube_ptr_simple_animation, null);
		animation.setImageResource(R.anim.refresh);
		animationDrawable = (AnimationDrawable) animation.getDrawable();

		preAnimation = (ImageView) layoutInflater.inflate(
				R.layout.cube_ptr_simple_pre, null);
		preAnimation.setImageResource(R.drawable.prerf);
		preDrawable = preAnimation.getDrawable();

		postAnimation = (ImageView) layoutInflater.inflate(
				R.layout.cube_ptr_simple_post, null);
		postAnimation.setImageResource(R.drawable.postrf);
		postDrawable = postAnimation.getDrawable();
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Invalidations from the frame animation redraw this whole view; other drawables get the
		// default handling.
		if (drawable == animationDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the animation's intrinsic height plus padding plus 106 px, and the release
		// threshold is 1.18 times that. For example, an image 100 px high with no padding gives a
		// height of 206 and posY 243.
		final int height = animationDrawable.getIntrinsicHeight()
				+ getPaddingTop() + getPaddingBottom() + 106;
		final int heightSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY);
		mPtrFrameLayout.setPosY((int) (height * 1.18f));
		super.onMeasure(widthMeasureSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// All three drawables share a square at the origin, sized to the animation's intrinsic
		// height, so switching images keeps the same position and pivot.
		final int size = animationDrawable.getIntrinsicHeight();
		preDrawable.setBounds(0, 0, size, size);
		animationDrawable.setBounds(0, 0, size, size);
		postDrawable.setBounds(0, 0, size, size);
		// The right edge becomes the curve's end x in the layout.
		endX = right;
		mPtrFrameLayout.setEndX(endX);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		final int saveCount = canvas.save();
		Rect bounds;

		// Bounds come from the drawable about to be drawn, so scaling pivots on its center.
		if (isPreAnim) {
			bounds = preDrawable.getBounds();
		} else {
			if (isPostAnim) {
				bounds = postDrawable.getBounds();
			} else {
				bounds = animationDrawable.getBounds();
			}
		}

		// Centered by the animation's intrinsic width: a width of 720 with a 100 px image and no
		// padding gives l = 310. The image is drawn 42 px below the top padding.
		final int l = getPaddingLeft()
				+ (getMeasuredWidth() - animationDrawable.getIntrinsicWidth())
				/ 2;
		canvas.translate(l, getPaddingTop() + 42);

		final float scale = mScale;
		canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());

		if (isPreAnim) {
			preDrawable.draw(canvas);
		} else {
			if (isPostAnim) {
				// The frame animation is stopped once the finished image is shown.
				animationDrawable.stop();
				postDrawable.draw(canvas);
			} else {
				animationDrawable.draw(canvas);
			}
		}

		canvas.restoreToCount(saveCount);

		// Asking for another draw here keeps this view redrawing every frame, so state changes
		// show without any other invalidation.
		invalidate();
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
		mScale = 1.0f;
		isPreAnim = true;
		isPostAnim = false;
		if (isValid) {
			if (isVisible == View.VISIBLE) {
				slideview(titleBar.getHeight());
			}
		}
		// Clears the layout's release latch, so its hint text starts over at the pull prompt.
		mPtrFrameLayout.setCanRelease(false);
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
		if (isValid) {
			// Visibility is recorded here so that reset can tell whether the bar was moved.
			isVisible = titleBar.getVisibility();
			if (isVisible == View.VISIBLE) {
				slideview(-titleBar.getHeight());
			}
		}
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
		isPreAnim = false;
		isOnRefresh = true;
		// 10 s timeout: message 0 forces refreshComplete unless onUIRefreshComplete removes it
		// first.
		mHandler.sendEmptyMessageDelayed(0, 10000);
		animationDrawable.start();
		invalidate();
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {
		isPostAnim = true;
		// Clearing the flag and the pending message keeps the timeout from completing the refresh
		// a second time.
		isOnRefresh = false;
		mHandler.removeMessages(0);
		invalidate();

	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch,
			byte status, PtrIndicator mPtrIndicator) {
		// The control point sits at mid-width, 5 px above the header's current position; endX 720
		// with position 300 gives (360, 295).
		mPtrFrameLayout.setControlX(endX / 2);
		mPtrFrameLayout.setControlY(mPtrIndicator.getCurrentPosY() - 5);
		mPtrFrameLayout.setEndX(endX);
	}

	@SuppressWarnings("deprecation")
	private void slideview(float dis) {

		// A view animation moves only the drawing, not the layout, so the listener re-lays the bar
		// to make the move stick.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dis);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setDuration(500);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				int left = titleBar.getLeft();
				int right = titleBar.getRight();
				int bottom = titleBar.getHeight();
				// For a downward slide, the bar is first laid back at top 0 with its own height.
				if (dis > 0) {
					titleBar.clearAnimation();
					titleBar.layout(left, 0, right, bottom);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				int left = titleBar.getLeft();
				int top = titleBar.getTop() + (int) dis;
				int right = titleBar.getRight();
				int bottom = titleBar.getHeight();
				// After an upward slide the bar is re-laid at its top plus dis. For example, top
				// 0, height 100 and dis -100 give top -100 and bottom 0, so the bar stays above
				// the view after the animation.
				if (dis < 0) {
					titleBar.clearAnimation();
					titleBar.layout(left, top, right, top + bottom);
				}
			}
		});
		titleBar.startAnimation(animation);
	}

	private void fade_out() {
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				titleBar.clearAnimation();
				titleBar.setVisibility(View.GONE);
			}
		});
		titleBar.startAnimation(anim);
	}

	private void fade_in() {
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				titleBar.clearAnimation();
				titleBar.setVisibility(View.VISIBLE);
			}
		});
		titleBar.startAnimation(anim);
	}
}
