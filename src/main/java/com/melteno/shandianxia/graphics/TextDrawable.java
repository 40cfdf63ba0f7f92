/*
 * Draws one of two things, chosen by isShowDefault: a default bitmap scaled to a background
 * drawable's size, or that background with an optional hint image and a line of text. Both modes
 * translate the canvas so the background's intrinsic size sits centered in the bounds. The text is
 * drawn after the canvas is restored, so it is centered on the full bounds instead. Text color,
 * size, alpha and color filter all go to one Paint, which getPaint builds on first use. The
 * intrinsic size comes from the default drawable.
 */
package com.melteno.shandianxia.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
	private Drawable mHint;
	private Drawable mDefault;
	private Drawable mBackground;
	private String mText;
	private int mTextColor;
	private int mTextSize;
	
	private Paint mTextPaint;
	private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private boolean showDefault = true;

	public TextDrawable() {
		// The Paint is created here through getPaint, so it is bold and center-aligned before any
		// setter runs.
		this.mTextPaint = getPaint();

	}

	public void draw(Canvas canvas) {
		canvas.save();
		Rect r = getBounds();
		
		float bgWidth = mBackground.getIntrinsicWidth();
		float bgHeight = mBackground.getIntrinsicHeight();
		
		// Example: bounds 200 wide and a background 120 wide give x = 40.
		int x = (int) ((r.width() - bgWidth) / 2);
		int y = (int) ((r.height() - bgHeight) / 2);
		canvas.translate(x, y);
		
		if(showDefault){
			float defaultWidth = mDefault.getIntrinsicWidth();
			float defaultHeight = mDefault.getIntrinsicHeight();
			
			// The bitmap is stretched to the background's size regardless of its own aspect ratio.
			// A 60 by 60 bitmap on a 120 by 90 background scales by 2 and 1.5.
			float scaleX = bgWidth / defaultWidth;
			float scaleY = bgHeight / defaultHeight;
			
			canvas.scale(scaleX, scaleY);
			
			// mDefault must be a BitmapDrawable for this cast to succeed.
			Bitmap bitmap = ((BitmapDrawable) mDefault).getBitmap();
			canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
			canvas.restore();
		} else{
			mBackground.setBounds(0, 0, (int)bgWidth, (int)bgHeight);
			mBackground.draw(canvas);
			
			if(mHint != null){
			    float r2 = bgWidth/2 - 5;
			    float h2 = r2*1.727f/2;
			    int left = (int) (r2/2 + r2);
			    int top = (int) (r2 - h2);
			    mHint.setBounds(left, top, left + mHint.getIntrinsicWidth(), top + mHint.getIntrinsicHeight());
			    mHint.draw(canvas);
			}
			canvas.restore();
			
			// With the center alignment, r.centerX() puts the text in the middle horizontally.
			// getDrawY offsets the baseline by the font's top and bottom metrics so the glyph box
			// is centered vertically.
			int y2 = getDrawY(r, getPaint());
			if (mText != null) {
				canvas.drawText(mText, r.centerX(), y2, mTextPaint);
			}
		}
	}

	private int getDrawY(Rect r, Paint paint) {
		int y = 0;
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		y = r.top
				+ (r.bottom - r.top - fontMetrics.bottom + fontMetrics.top) / 2
				- fontMetrics.top;
		return y;
	}

	private int computeMaxStringWidth(String string, Paint p) {
		int maxWidth = 0;
		float textWidth = p.measureText(string);
		maxWidth = (int) (Math.max(textWidth, maxWidth) + 0.5);
		return maxWidth;
	}

	public void setText(String text) {
		mText = text;
		invalidateSelf();
	}
	
	public String getText(){
		return mText;
	}
	
	public void setBackground(Drawable bg) {
		this.mBackground = bg;
		invalidateSelf();
	}

	public void setTextColor(int color) {
		this.mTextColor = color;
		Paint paint = getPaint();
		paint.setColor(mTextColor);
		invalidateSelf();
	}
	
	public void setTextSize(int size){
		this.mTextSize = size;
		Paint paint = getPaint();
		paint.setTextSize(mTextSize);
		invalidateSelf();
	}

	public void setDefault(Drawable content) {
		this.mDefault = content;
	}

	public void isShowDefault(boolean isDefault) {
		this.showDefault = isDefault;
		invalidateSelf();
	}
	
	public void setHint(Drawable hint){
	    mHint = hint;
	    invalidateSelf();
	}
	
	public Paint getPaint() {
		if (this.mTextPaint == null) {
			this.mTextPaint = new Paint();
			this.mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			this.mTextPaint.setTextAlign(Paint.Align.CENTER);
		}
		return this.mTextPaint;
	}

	@Override
	public void setAlpha(int alpha) {
		Paint paint = getPaint();
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		Paint paint = getPaint();
		paint.setColorFilter(cf);
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public int getIntrinsicWidth() {
		return mDefault.getIntrinsicWidth();
	}

	public int getIntrinsicHeight() {
		return mDefault.getIntrinsicHeight();
	}
}
