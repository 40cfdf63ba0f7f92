/*
 * Draws a grey full ring and, over it, a blue arc that starts at the top and runs clockwise for
 * the share set by setAngle, at 3.6 degrees per percent. setAngle clamps the value and redraws.
 * onDraw sizes the stroke from the shorter side and fits the ring's square, centred, inside the
 * view.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 准点率圆环: a grey ring with a coloured arc from the top, filled to the given percentage
 * (100 is the whole ring).
 */
public class RingView extends View {

	private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mPercent = 0;

	public RingView(Context context) {
		super(context);
		init();
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mBgPaint.setStyle(Paint.Style.STROKE);
		mBgPaint.setColor(Color.parseColor("#E5E5E5"));
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		mArcPaint.setColor(Color.parseColor("#3A8EE6"));
	}

	/**
	 * @param percent 准点率, 0 到 100
	 */
	public void setAngle(float percent) {
		// Clamps to 0..100, so 120 becomes 100 and -5 becomes 0.
		mPercent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		mBgPaint.setStrokeWidth(stroke);
		mArcPaint.setStrokeWidth(stroke);
		float half = stroke / 2;
		float size = Math.min(getWidth(), getHeight());
		// Insets by half the stroke, because the stroke is drawn centred on the oval: a 240×120
		// view gives stroke 10, size 120 and the rect 65,5 to 175,115.
		float left = (getWidth() - size) / 2 + half;
		float top = (getHeight() - size) / 2 + half;
		mRect.set(left, top, left + size - stroke, top + size - stroke);
		canvas.drawArc(mRect, 0, 360, false, mBgPaint);
		if (mPercent > 0) {
			canvas.drawArc(mRect, -90, mPercent * 3.6f, false, mArcPaint);
		}
	}
}
