/*
 * Pull-to-refresh layout that paints its own hint text under the control point. The text asks the
 * user to pull, then to release once the control point has passed posY, then shows loading as the
 * header retracts. In homepage mode it also plots, point by point, a parabola through the start,
 * the control point and the end. MaterialHeader pushes in the control point, end x and posY, and
 * onDraw asks for another draw each time so the overlay follows them.
 */
package com.company.cube.views.ptr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    // 0横坐标
    private int startX;
    // 0纵坐标
    private int startY;
    // 横坐标的最大值
    private int endX;
    // 终点纵坐标
    private int endY;
    // 控制点纵坐标
    private int controlY;
    // 控制点横坐标
    private int controlX;

    /**
     * Release threshold for controlY, set by the header's onMeasure.
     */
    private int posY;

    private Paint paintCurve;
    private Paint paintRing;
    private Paint paintText;

    /**
     * Set to true once controlY passes posY; only setCanRelease clears it.
     */
    private Boolean canRelease = false;
    private Boolean isHomepage = false;

    public PtrClassicFrameLayout(Context context) {
        super(context);
        initViews();
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Besides the background color, homepage mode turns on the curve in onDraw.
     */
    public void setIsHomepage(Boolean isHomepage) {
        this.isHomepage = isHomepage;
        if (isHomepage) {
            setBackgroundColor(Color.parseColor("#ffeb00"));
        } else {
            setBackgroundColor(Color.parseColor("#f9f9f9"));
        }
    }

    private void initViews() {

        paintCurve = new Paint();
        paintCurve.setColor(Color.DKGRAY);
        paintCurve.setAntiAlias(true);
        paintCurve.setStyle(Paint.Style.STROKE);
        paintCurve.setStrokeWidth(3);

        paintRing = new Paint();
        paintRing.setColor(Color.DKGRAY);
        paintRing.setAntiAlias(true);
        paintRing.setStyle(Paint.Style.STROKE);
        paintRing.setStrokeWidth(6);

        paintText = new Paint();
        paintText.setColor(Color.DKGRAY);
        paintText.setAntiAlias(true);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setStrokeWidth(1);
        paintText.setTextSize(30);

        startX = 0;
        startY = 0;
        endY = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int saveCount = canvas.save();
        String mText;
        if (isHomepage) {  // 仅对主页有效
            // Before endX is set, both ends are 0, so the loop draws no points.
            for (int i = startX; i < endX; i++) {
                int x = i;
                int y = (int) getY(x);
                canvas.drawPoint(x, y, paintCurve);
            }
        }
        mText = "下拉刷新";
        // All three labels are centered using the width of the pull text.
        int mTextWidth = (int) paintText.measureText(mText);
        // With posY 243, the latch sets once controlY passes 243. The text then reads release
        // until controlY drops below 243/1.2+10 = 212.5, and loading after that.
        if (getControlY() > posY) {
            canRelease = true;
        }
        if (canRelease) {
            if (getControlY() < posY / 1.2f + 10) {
                canvas.drawText(" 加载ing", getControlX() - mTextWidth / 2, getControlY() - 16, paintText);
            } else
                canvas.drawText("释放刷新", getControlX() - mTextWidth / 2, getControlY() - 16, paintText);
        } else {
            canvas.drawText(mText, getControlX() - mTextWidth / 2, getControlY() - 16, paintText);
        }
        canvas.restoreToCount(saveCount);
        // Redraws continuously so the text follows changes to the control point.
        invalidate();
    }

    /**
     * Solves y = ax²+bx+c through (startX, startY), (controlX, controlY−60) and (endX, endY). For
     * example, with both end y values at 0, endX 720, controlX 360 and controlY 300: a ≈ −0.00185,
     * b ≈ 1.333 and c = 0, giving 240 at x 360. If controlX equals startX or endX, a denominator
     * is zero.
     */
    private float getY(float x) {
        float x1 = startX;
        float y1 = startY;
        float x2 = getControlX();
        float y2 = getControlY() - 60;
        float x3 = endX;
        float y3 = endY;

        float t1 = (x2 - x3) * y1;
        float t2 = (x3 - x1) * y2;
        float t3 = (x1 - x2) * y3;
        float d1 = x1 * x1 * (x2 - x3);
        float d2 = x2 * x2 * (x3 - x1);
        float d3 = x3 * x3 * (x1 - x2);
        float a = (t1 + t2 + t3) / (d1 + d2 + d3);
        float t4 = y1 - y2;
        float d4 = x1 - x2;
        float t5 = x1 + x2;
        float b = t4 / d4 - t5 * a;
        float t6 = y1 - x1 * x1 * a;
        float t7 = x1 * b;
        float c = t6 - t7;
        return a * x * x + b * x + c;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getEndX() {
        return endX;
    }

    public void setEndX(int endX) {
        this.endX = endX;
    }

    public int getControlX() {
        return controlX;
    }

    public void setControlX(int controlX) {
        this.controlX = controlX;
    }

    public int getControlY() {
        return controlY;
    }

    public void setControlY(int controlY) {
        this.controlY = controlY;
    }

    public Boolean getCanRelease() {
        return canRelease;
    }

    public void setCanRelease(Boolean canRelease) {
        this.canRelease = canRelease;
    }
}
