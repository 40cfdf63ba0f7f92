/*
 * Draws one tab of a tab bar: a TextView with an icon above its label, separator lines and an
 * optional count badge. Each tab takes its index from a layout attribute and reacts through the
 * ActiveListener callbacks. onSelected swaps in the active or inactive icon and text color.
 * onUpdate writes a notification count into the inactive icon and badge, then re-runs onSelected
 * to reapply the drawables. onDraw adds the separator lines and, for the selected tab only, the
 * badge.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.WorkspaceFragment;
import com.melteno.shandianxia.graphics.TextDrawable;

public class BubbleTextView extends TextView implements WorkspaceFragment.ActiveListener {
	
	private Drawable mActiveIcon;
	private Drawable mHint;
	private int mActiveTextColor;
	private TextDrawable mNumberBg;
	
	private TextDrawable mUnActiveIcon;
	private int mUnActiveTextColor;

	private int mSelectedIndex;
	private int mIndex;
	private Context mContext;
	
	private Paint mStreakPaint;

	private int mBubbleTextSize;

	private int mBubbleTextColor;


	
	
	public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupAttribute(context, attrs);
		setupView(context);

	}


	public BubbleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAttribute(context, attrs);
		setupView(context);
	}
	
	/**
	 * Builds two TextDrawables: the inactive icon, which wraps the inactive background and default
	 * icon and can carry text, and the badge, which uses msg_hint_bg as both background and
	 * default. Missing colors fall back to white and the bubble text size to 34. A missing index
	 * becomes -1, so the tab is never selected unless -1 is passed.
	 */
	private void setupAttribute(Context context, AttributeSet attrs) {
		// Attributes are read by their R.styleable.BubbleTextView index constants.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleTextView);
		mUnActiveTextColor = a.getColor(R.styleable.BubbleTextView_btv4InactiveTextColor, Color.WHITE);
		mActiveTextColor = a.getColor(R.styleable.BubbleTextView_btv3ActiveTextColor, Color.WHITE);
		mBubbleTextColor = a.getColor(R.styleable.BubbleTextView_btv1BubbleTextColor, Color.WHITE);
		
		mBubbleTextSize = a.getInteger(R.styleable.BubbleTextView_btv2BubbleTextSize, 34);
		mHint = a.getDrawable(R.styleable.BubbleTextView_btv8Hint);
		mActiveIcon = a.getDrawable(R.styleable.BubbleTextView_btv5ActiveIcon);

		mIndex = a.getInt(R.styleable.BubbleTextView_btv0Index, -1);
		Drawable unSelectedBg = a.getDrawable(R.styleable.BubbleTextView_btv7InactiveBg);
		Drawable unSelectedIcon = a.getDrawable(R.styleable.BubbleTextView_btv6InactiveIcon);
		a.recycle();

		mUnActiveIcon = new TextDrawable();
		mUnActiveIcon.setBackground(unSelectedBg);
		mUnActiveIcon.setTextColor(mBubbleTextColor);
		mUnActiveIcon.setTextSize(mBubbleTextSize);
		mUnActiveIcon.setDefault(unSelectedIcon);
		mUnActiveIcon.setHint(mHint);

		mNumberBg = new TextDrawable();
		Drawable bg = context.getResources().getDrawable(R.drawable.msg_hint_bg);
		
		mNumberBg.isShowDefault(false);
		mNumberBg.setBackground(bg);
		mNumberBg.setDefault(bg);
		mNumberBg.setTextColor(Color.WHITE);
		mNumberBg.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.tab_icon_hint_text_size));
		
	}

	/**
	 * Creates the separator paint on first use and reuses it for every later draw: a 6-pixel
	 * stroke with no anti-aliasing or dithering.
	 */
	private Paint getStreakPaint() {
		if (mStreakPaint == null) {
			mStreakPaint = new Paint();
			mStreakPaint.setStrokeWidth(6);
			mStreakPaint.setStyle(Paint.Style.STROKE);
			mStreakPaint.setDither(false);
			mStreakPaint.setAntiAlias(false);
			mStreakPaint.setColor(Color.parseColor("#e7e7e7"));
		}
		return mStreakPaint;
	}

	private void setupView(Context context) {
		 mContext = context;
		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.tab_icon_padding);
		setCompoundDrawablesWithIntrinsicBounds(null, mUnActiveIcon, null,null);
		setCompoundDrawablePadding(padding);
		setTextColor(mUnActiveTextColor);
	}
	
	public int getIndex() {
		return mIndex;
	}


	@Override
	public void onSelected(int selected) {
		// Stored so onUpdate can re-apply the current state and onDraw can tell whether the badge
		// belongs here. It is 0 until the first call.
		mSelectedIndex = selected;
		if (mIndex == selected) {
			setTextColor(mActiveTextColor);
			setCompoundDrawablesWithIntrinsicBounds(null, mActiveIcon, null, null);
		}else {
			setTextColor(mUnActiveTextColor);
			setCompoundDrawablesWithIntrinsicBounds(null, mUnActiveIcon, null, null);
			// Makes this view the drawable's callback, so changes inside the TextDrawable reach
			// this view.
			mUnActiveIcon.setCallback(this);
		}
		
	}

	@Override
	public void onUpdate(int notifyAmount) {
		if (notifyAmount > 0) {
		    mUnActiveIcon.isShowDefault(false);
		    // Tab 0 shows a fixed label instead of the number. Other tabs show the count itself,
		    // so 5 becomes "5".
		    if (mIndex ==0 ) {
                mUnActiveIcon.setText("新");
            } else {
                mUnActiveIcon.setText(String.valueOf(notifyAmount));
            }
			mNumberBg.setText(String.valueOf(notifyAmount));
		} else {
			// A count of zero or less clears the badge text, which also stops onDraw from painting
			// the badge.
			mUnActiveIcon.isShowDefault(true);
			mNumberBg.setText(null);
		}
		
		onSelected(mSelectedIndex);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Index 0 draws only the right half-line and index 3 only the left. Every other index,
		// including -1, draws both.
		if (getIndex() ==0) {
			drawRightStreak(canvas);
		} else if (getIndex() == 3) {
			drawLeftStreak(canvas);
		} else {
			drawLeftStreak(canvas);
			drawRightStreak(canvas);
		}
		super.onDraw(canvas);

		if (mSelectedIndex == mIndex && mNumberBg.getText() != null) {
			canvas.save();
			// The badge sits right of centre by a sixth of the active icon width, with integer
			// division. A 120-pixel tab with a 60-pixel icon gives 60 + 10 = 70.
			float translateX = getMeasuredWidth() /2 + mActiveIcon.getIntrinsicWidth()/6;
			canvas.translate(translateX, 0);
			mNumberBg.setBounds(0, 0, mNumberBg.getIntrinsicWidth(), mNumberBg.getIntrinsicHeight());
			mNumberBg.draw(canvas);
			canvas.restore();
		}
	}

	private void drawLeftStreak(Canvas canvas) {
		canvas.save();
		float translateY = mActiveIcon.getIntrinsicHeight() / 2;
		canvas.translate(0, translateY);
		canvas.drawLine(0, 0, getMeasuredWidth() /2, 0, getStreakPaint());
		canvas.restore();

	}


	private void drawRightStreak(Canvas canvas) {
		canvas.save();
		// The right line starts at the horizontal centre, half the active icon's height down, and
		// spans another half width to the right edge.
		float translateX = getMeasuredWidth() /2; 
		float translateY = mActiveIcon.getIntrinsicHeight() / 2; 
		canvas.translate(translateX,translateY);
		canvas.drawLine(0, 0, getMeasuredWidth() /2, 0, getStreakPaint());
		canvas.restore();
	}
	
	
}
