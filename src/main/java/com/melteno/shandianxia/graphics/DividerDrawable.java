/*
 * Paints a two-tone band behind a divider image. The upper half of the bounds gets one solid color
 * and the lower half another, and the divider drawable is then stretched over the whole bounds on
 * top. setDivider and both color setters must be called before the first draw. setVisible only
 * decides whether the lower half is painted.
 */
package com.melteno.shandianxia.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class DividerDrawable extends Drawable{
    private Drawable mDivider;
 
    private int mWidth;
    private int mHeight;
 
    private Drawable mLowerColor;
    private Drawable mUpperColor;
 
    private boolean mVisible = true;
 
    /**
     * Null is rejected here rather than at draw time. The divider's intrinsic width and height are
     * copied at this call and reported from then on.
     */
    public void setDivider(Drawable divider) {
        if (divider == null) {
            throw new RuntimeException("DividerDrawable init exception, divider drawable is null");
        }
        mDivider = divider;
        mWidth = mDivider.getIntrinsicWidth();
        mHeight = mDivider.getIntrinsicHeight();
    }
 
    public void setUpperColor(int color) {
        mUpperColor = new ColorDrawable(color);
    }
 
    public void setLowerColor(int color) {
        mLowerColor = new ColorDrawable(color);
    }
 
    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // Colors are laid out from (0, 0), not from the bounds' own left and top. With bounds 100
        // by 41, the halves split at 41/2 = 20, so the upper color covers rows 0 to 20 and the
        // lower covers 20 to 41.
        if (mVisible) {
            //draw separate colors for the divider
            mUpperColor.setBounds(0, 0, r.width(), r.height()/2);
            mUpperColor.draw(canvas);
            mLowerColor.setBounds(0, r.height()/2, r.width(), r.height());
            mLowerColor.draw(canvas);
 
            //draw divider
            mDivider.setBounds(r);
            mDivider.draw(canvas);
        } else {
            //only draw upper color
            mUpperColor.setBounds(0, 0, r.width(), r.height()/2);
            mUpperColor.draw(canvas);
 
            //draw divider
            mDivider.setBounds(r);
            mDivider.draw(canvas);
        }
    }
 
    @Override
    public void setAlpha(int alpha) {
    }
 
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
 
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
 
    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }
 
    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }
 
    /**
     * The divider and the upper color are drawn either way.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
        invalidateSelf();
    }
}
