/*
 * Shows a bitmap scaled to fit inside the view and lets the user pick a square region of it with a
 * movable, corner-resizable frame; getSelectedRect maps that frame back to bitmap pixels and
 * crops. init must run first, since it creates the focus paint and the one-slot rectangle array.
 * setFaceBitmap resets the layout state, and the next onDraw then calls initFaceView. That
 * computes the fit scale and the on-screen image rectangle and places a centered 600-pixel frame
 * through setRectsInfo. onTouchEvent edits mFocusRect in place, clamped to the image bounds
 * setRectsInfo stored, and onDraw dims everything outside the frames.
 */
package com.melteno.shandianxia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImage extends View {

	public enum ActionState {
		NONE, MOVE, STRETCH
	}

	public enum PointHit {
		NONE, UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
	}

	private Paint paint = new Paint();

	private Paint paintText = new Paint();
	// 扫描图片位置的画笔
	private Paint mPaintPicture = new Paint();
	/**
	 * Turns the overlay and touch editing on; set by setRectsInfo and cleared by resetView.
	 */
	private boolean mHighlightPictureRect = false;

	/**
	 * Candidate frames in view pixels; mFocusRect points at one of these objects, so edits to the
	 * focus frame change that entry too.
	 */
	private Rect[] mPictureRects = null;
	private int mPictureNum = 0;

	private Paint mPaintFocusRect = null;
	/**
	 * Selected frame in view pixels; it stays null until setRectsInfo runs, and getSelectedRect
	 * and getClosestRect return early while it is null.
	 */
	private Rect mFocusRect = null;
	
	/**
	 * Displayed image bounds in view pixels, set by setRectsInfo; moving and stretching keep the
	 * frame inside them.
	 */
	private int mLeftOffset = 0;
	private int mImageWidth = 0;
	private int mTopOffset = 0;
	private int mImageHeight = 0;
	private int mViewWidth = 0;
	private int mViewHeight = 0;

	private boolean mbEnableTouch = true;

	// 相框的最小边长和角点触摸半径
	private static final int MIN_RECT_LENGTH = 80;
	/**
	 * RADIUS is the half-size of the square grab zone around each corner. Stretching keeps each
	 * side longer than MIN_RECT_LENGTH = 2 * RADIUS, so the four zones of a stretched frame never
	 * overlap.
	 */
	private static final int RADIUS = 40;
	
	private static final int semitrans = 0x88000000;
	private static final int ColorCircle = 0xFFFF8040;


	// source image
	private Bitmap mFaceBitmap;
	// source image width and height
	private float mFaceBitmapWidth;
	private float mFaceBitmapHeight;

	// bitmap caculate scale
	private float mFaceScale = 1;
	// window coordinate
	private RectF mFaceRect = new RectF();

	private RectF mDstRect = new RectF();
	
	/**
	 * Scale at which the whole bitmap fits the view, from fitView; mFaceScale starts equal to it
	 * and converts bitmap pixels to view pixels.
	 */
	private float mFitInScale = 1;
	// state of the source image

	private int mFaceState = STATE_NONE;
	/**
	 * STATE_NONE means the bitmap's on-screen layout still has to be computed; onDraw calls
	 * initFaceView while it holds, and that sets STATE_INIT.
	 */
	private static final int STATE_NONE = 0x1000;
	private static final int STATE_INIT = STATE_NONE + 1;
	private static final int STATE_PAN = STATE_NONE + 2;
	private static final int STATE_ZOOM = STATE_NONE + 3;
	private static final int STATE_ADJUST = STATE_NONE + 4;
	private static final int STATE_ANIMATION = STATE_NONE + 5;
	private static final int STATE_FLING = STATE_NONE + 6;


	/**
	 * Gesture mode, chosen on ACTION_DOWN and cleared on ACTION_UP.
	 */
	private ActionState mState = ActionState.NONE;
	private PointHit mPointHit = PointHit.NONE;
	/**
	 * Last touch position. Each move event measures its offset from here and then resets it, so
	 * offsets are per-event deltas, not totals since the down.
	 */
	private Point mPtDown = new Point();

	public CropImage(Context context) {
		super(context);
	}

	public CropImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CropImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public void init() {
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		paint.setColor(Color.rgb(0, 0, 0));
		paintText.setColor(Color.WHITE);

		// Only one slot is created, so setRectsInfo may be given at most one rectangle.
		mPictureRects = new Rect[1];
		for (int i = 0; i < mPictureRects.length; i++) {
			mPictureRects[i] = new Rect();
		}
		
		mPaintPicture = new Paint();
		mPaintPicture.setColor(semitrans);
		
		mPaintFocusRect = new Paint();
		mPaintFocusRect.setStrokeWidth(2);
		mPaintFocusRect.setStyle(Paint.Style.STROKE);
		mPaintFocusRect.setColor(ColorCircle);
		// These read 0 before layout; initFaceView reads them again once a bitmap is laid out.
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		mbEnableTouch = true;
	}

	/**
	 * Requires init, which creates mPaintFocusRect.
	 */
	public void setRectColor(int color) {
		mPaintFocusRect.setColor(color);
		invalidate();
	}
	/**
	 * Tests the corners in the order upper-left, upper-right, lower-left, lower-right, each as an
	 * inclusive square of half-size ri, and returns the first match or NONE.
	 */
	private PointHit hitTest(Rect rc, int x, int y, int ri) {
		PointHit point = PointHit.NONE;
		if (x <= rc.left + ri && x >= rc.left - ri && y <= rc.top + ri
				&& y >= rc.top - ri) {
			point = PointHit.UPPER_LEFT;
		} else if (x <= rc.right + ri && x >= rc.right - ri && y <= rc.top + ri
				&& y >= rc.top - ri) {
			point = PointHit.UPPER_RIGHT;
		} else if (x <= rc.left + ri && x >= rc.left - ri
				&& y <= rc.bottom + ri && y >= rc.bottom - ri) {
			point = PointHit.LOWER_LEFT;
		} else if (x <= rc.right + ri && x >= rc.right - ri
				&& y <= rc.bottom + ri && y >= rc.bottom - ri) {
			point = PointHit.LOWER_RIGHT;
		}
		return point;
	}
	
	public Bitmap getSelectedRect(Bitmap bmp){
		Bitmap bm = null;
		if(mFocusRect==null)
			return bm;
		// Converts the frame edges to bitmap pixels and truncates them. Example: a 1080x1920 view,
		// a 2000x1500 bitmap, scale 0.54 and the image at left 0, top 555; the frame
		// 240,660,840,1260 maps to 444,194,1555,1305.
		int left = (int) transCoordViewToOriImageX(mFocusRect.left);
		int top = (int) transCoordViewToOriImageY(mFocusRect.top);
		int right = (int) transCoordViewToOriImageX(mFocusRect.right);
		int bottom = (int) transCoordViewToOriImageY(mFocusRect.bottom);
		Rect rc = new Rect(left,top,right,bottom);
		bm = BitmapUtils.bitmapCrop(bmp,rc);
		return bm;
	}
	
	/**
	 * Inverts initFaceView's layout: subtract the image's on-screen origin, then divide by the
	 * scale.
	 */
	private float transCoordViewToOriImageX(float viewx) {
		float orix;
		orix = (viewx - mFaceRect.left) / mFaceScale;
		return orix;
	}

	private float transCoordViewToOriImageY(float viewy) {
		float oriy;
		oriy = (viewy - mFaceRect.top) / mFaceScale;
		return oriy;
	}


	/**
	 * Stores the candidate frames, turns on the overlay and records the displayed image bounds
	 * used for clamping.
	 */
	public void setRectsInfo(int num, Rect[] rcs) {
		
		MSize size = new MSize((int) mFaceBitmapWidth, (int) mFaceBitmapHeight);
		
		mHighlightPictureRect = true;
		mPictureNum = num;

		if (mPictureNum > 0) {
			int nImageHeight = (int) mFaceRect.height();
			// Width comes from the shown height and the bitmap's aspect ratio, using integer
			// division. Example: height 810 and a 2000x1500 bitmap give 810*2000/1500 = 1080; in a
			// 1080x1920 view the offsets are 0 and (1920-810)/2 = 555.
			mImageWidth = (nImageHeight * size.width / size.height);
			mLeftOffset = (mViewWidth - mImageWidth) / 2;
			mImageHeight = nImageHeight;
			mTopOffset = (mViewHeight - mImageHeight) / 2;
			Rect rcScale = new Rect();
			for (int ii = 0; ii < mPictureNum; ii++) {
				rcScale.left = rcs[ii].left *  mImageWidth / size.width;
				rcScale.right = rcs[ii].right * mImageWidth / size.width;
				rcScale.top = rcs[ii].top *  nImageHeight / size.height;
				rcScale.bottom = rcs[ii].bottom * nImageHeight / size.height;
				// The caller's first Rect object is stored, not a copy, so touch edits mutate it.
				mPictureRects[ii] = rcs[0];
			}
			mFocusRect = mPictureRects[0];
		}
		invalidate();
	}

	/**
	 * Returns the index of the candidate whose centre is nearest the focus centre by squared
	 * distance, or -1 with no focus. Ties keep the lower index, and the scan covers the whole
	 * array, not just mPictureNum entries.
	 */
	public int getClosestRect() {
		if (mFocusRect == null || mPictureRects == null)
			return -1;
		int cx = (mFocusRect.left + mFocusRect.right) / 2;
		int cy = (mFocusRect.top + mFocusRect.bottom) / 2;

		int flag = 0;
		int dis = 0;
		for (int k = 0; k < mPictureRects.length; k++) {
			// 求出中心点
			int px = (mPictureRects[k].left + mPictureRects[k].right) / 2;
			int py = (mPictureRects[k].top + mPictureRects[k].bottom) / 2;

			int temp = (px - cx) * (px - cx) + (py - cy) * (py - cy);
			if (k == 0) {
				dis = temp;
				flag = 0;
			} else {
				if (temp < dis) {
					dis = temp;
					flag = k;
				}
			}
		}

		return flag;
	}

	/**
	 * Hides the overlay and stops touch editing; the frames themselves are kept.
	 */
	public void resetView() {
		mHighlightPictureRect = false;		
		mPictureNum = 0;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Layout waits for a live bitmap; a recycled bitmap is neither laid out nor drawn.
		if (mFaceBitmap != null && !mFaceBitmap.isRecycled()) {
			if (mFaceState == STATE_NONE) {
				initFaceView();
			}
		}
		canvas.save();
		if (mFaceState != STATE_NONE && mFaceBitmap != null
				&& !mFaceBitmap.isRecycled()) {
			canvas.drawBitmap(mFaceBitmap, null, mFaceRect, null);
		}

		if (mHighlightPictureRect && mPictureNum > 0) {

			// Drawn before any clipping. Right and bottom are pulled in by 1 so the outline stays
			// inside the frame's pixel span.
			if (mFocusRect != null)
			canvas.drawRect(mFocusRect.left, mFocusRect.top,
				mFocusRect.right-1, mFocusRect.bottom-1, mPaintFocusRect);

			// Each DIFFERENCE clip removes a frame from the drawable area, so the full-view fill
			// below darkens only what lies outside the frames.
			for (int ii = 0; ii < mPictureNum; ii++) {
				canvas.clipRect(mPictureRects[ii].left, mPictureRects[ii].top,
						mPictureRects[ii].right, mPictureRects[ii].bottom,
						Region.Op.DIFFERENCE);
			}

			canvas.drawRect(0, 0, mViewWidth, mViewHeight, mPaintPicture);
		}
	}

	private void initFaceView() {
		// Runs once per bitmap: setFaceBitmap resets mFaceState to STATE_NONE, and this sets
		// STATE_INIT.
		if (mFaceState == STATE_NONE && mFaceBitmap != null) {
			mFaceBitmapWidth = mFaceBitmap.getWidth();
			mFaceBitmapHeight = mFaceBitmap.getHeight();

			mViewWidth = getWidth();
			mViewHeight = getHeight();

			mFitInScale = fitView(mFaceBitmap, true);
			mFaceScale = mFitInScale;

			// Centers the scaled bitmap. Example: a 1080x1920 view, a 2000x1500 bitmap and scale
			// 0.54 give left = 540 - 1000*0.54 = 0, top = 960 - 750*0.54 = 555, right 1080, bottom
			// 1365.
			mFaceRect.left = mViewWidth / 2 - mFaceBitmapWidth / 2f * mFaceScale;
			mFaceRect.top = mViewHeight / 2 - mFaceBitmapHeight / 2f
					* mFaceScale;
			mFaceRect.right = mFaceRect.left + mFaceBitmapWidth * mFaceScale;
			mFaceRect.bottom = mFaceRect.top + mFaceBitmapHeight * mFaceScale;

			Rect[] rcs = new Rect[1];

			// The first frame is a 600-pixel square centered in the view; in a 1080x1920 view it
			// is 240,660,840,1260.
			int leftOffset = (getWidth() - 600) / 2;
			int topOffset = (getHeight() - 600) / 2;
			rcs[0] = new Rect(leftOffset, topOffset, leftOffset + 600,
					topOffset + 600);
			setRectsInfo(1, rcs);

			mFaceState = STATE_INIT;
		}
	}

	/**
	 * Fit-in takes the smaller of the two ratios so the whole bitmap shows; the other mode takes
	 * the larger so the bitmap covers the view. Example: 1080/2000 = 0.54 and 1920/1500 = 1.28, so
	 * fit-in gives 0.54.
	 */
	private float fitView(Bitmap bitmap, boolean isfitin) {
		float scale = 1.0f;
		float bmpW = bitmap.getWidth();
		float bmpH = bitmap.getHeight();
		float viewW = getWidth();
		float viewH = getHeight();

		if (isfitin) // compute scale to fitin the window
		{
			if (viewW / bmpW < viewH / bmpH) {
				scale = viewW / bmpW;
			} else {
				scale = viewH / bmpH;
			}
		} else	{// compute scale to fit full the window
			if (viewW / bmpW > viewH / bmpH) {
				scale = viewW / bmpW;
			} else {
				scale = viewH / bmpH;
			}
		}
		return scale;
	}

	/**
	 * Null is ignored. A new bitmap resets the layout, so the next draw recomputes the scale and
	 * replaces the frame with a fresh centered square.
	 */
	public void setFaceBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			mFaceBitmap = bitmap;
			mFaceState = STATE_NONE;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touch disabled the event is not consumed; with no overlay it is consumed but
		// ignored.
		if (!mbEnableTouch)
			return false;

		if (!mHighlightPictureRect || mPictureNum<=0)
			return true;
		
		switch (event.getAction()) {
		// A corner zone starts a stretch, and a point inside the focus frame starts a move. A
		// point inside another candidate makes that candidate the focus and starts a move; any
		// other point clears the mode.
		case MotionEvent.ACTION_DOWN:
			// hit test the corner points
			mPointHit = hitTest(mFocusRect, (int) event.getX(),(int) event.getY(), RADIUS);
			if (mPointHit != PointHit.NONE) {
				mPtDown.x = (int) event.getX();
				mPtDown.y = (int) event.getY();
				mState = ActionState.STRETCH;
			}
			// hit test the images' body
			else if (mFocusRect.contains((int) event.getX(), (int) event.getY())) {
				// in selected rectangle
				mPtDown.x = (int) event.getX();
				mPtDown.y = (int) event.getY();
				mState = ActionState.MOVE;
				invalidate();
			}
			else {				
				for (int i = 0; i < mPictureNum; ++i) {
					if (mPictureRects[i].contains((int) event.getX(),
							(int) event.getY())) {
						mState = ActionState.MOVE;						
						mFocusRect = mPictureRects[i];						
						mPtDown.x = (int) event.getX();
						mPtDown.y = (int) event.getY();
						invalidate();
						return true;
					}
				}
				mState = ActionState.NONE;
			}
			break;
		// Clears both mode and corner, so move events change nothing until the next down.
		case MotionEvent.ACTION_UP:
			mState = ActionState.NONE;
			mPointHit = PointHit.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == ActionState.MOVE) {	
				
				// Clamps the delta so the frame stays inside the image bounds without resizing.
				// Example: with image left 0 and frame left 240, a drag of -300 becomes -240 and
				// the frame stops at the edge.
				int offsetx = (int) event.getX() - mPtDown.x;
				int offsety = (int) event.getY() - mPtDown.y;
				if(mFocusRect.left+ offsetx	< mLeftOffset)
					offsetx = mLeftOffset - mFocusRect.left;
				else if(mFocusRect.right+offsetx > mLeftOffset + mImageWidth)
					offsetx = mLeftOffset + mImageWidth - mFocusRect.right;
				if(mFocusRect.top+offsety < mTopOffset)
					offsety = mTopOffset - mFocusRect.top;
				else if(mFocusRect.bottom+offsety > mTopOffset + mImageHeight)
					offsety = mTopOffset + mImageHeight - mFocusRect.bottom;
				
				mFocusRect.left += offsetx;
				mFocusRect.right += offsetx;
				mFocusRect.top += offsety;
				mFocusRect.bottom += offsety;			
				mPtDown.x = (int) event.getX();
				mPtDown.y = (int) event.getY();
				invalidate();
			} else if (mState == ActionState.STRETCH) {
				if (mPointHit != PointHit.NONE) {
					// Stretching keeps the frame square. Only movement along the grabbed corner's
					// diagonal is accepted, and the larger offset is copied to the other axis
					// (negated for the upper-right and lower-left corners). If the result would
					// cross the image bounds or leave a side of 80 or less, the whole step is
					// dropped instead of clamped.
					int offsetx = (int) event.getX() - mPtDown.x;
					int offsety = (int) event.getY() - mPtDown.y;
					if (mPointHit == PointHit.UPPER_LEFT) {
						if (offsetx > 0 && offsety > 0 || offsetx < 0
								&& offsety < 0) {
							// 不能超出左边和顶部
							// 确保左边小于右边
							// 宽度和高度取偏移量较大者
							if (Math.abs(offsetx) > Math.abs(offsety)) {
								// Example: offsets (10, 4) become (10, 10), moving the corner from
								// 240,660 to 250,670.
								offsety = offsetx;
							}
							else {
								offsetx = offsety;
							}
							if (mFocusRect.left + offsetx >= mLeftOffset
									&& mFocusRect.left + offsetx < mFocusRect.right-MIN_RECT_LENGTH
									&& mFocusRect.top + offsety >= mTopOffset
									&& mFocusRect.top + offsety < mFocusRect.bottom-MIN_RECT_LENGTH
									) {
								mFocusRect.left += offsetx;
								mFocusRect.top += offsety;
							}
						}
					} else if (mPointHit == PointHit.UPPER_RIGHT) {
						if (offsetx > 0 && offsety < 0 || offsetx < 0
								&& offsety > 0) {
							// 不能超出右边和顶部
							// 确保右边大于左边
							// 宽度和高度取偏移量较大者
							if (Math.abs(offsetx) > Math.abs(offsety)) {
								// Here the axes move in opposite directions, so (12, -5) becomes
								// (12, -12): the right edge grows and the top rises.
								offsety = -offsetx;
							}
							else{
								offsetx = -offsety;
							}
							if (mFocusRect.right + offsetx >= mFocusRect.left+MIN_RECT_LENGTH
									&& mFocusRect.right + offsetx < mLeftOffset + mImageWidth
									&& mFocusRect.top + offsety >= mTopOffset
									&& mFocusRect.top + offsety < mFocusRect.bottom-MIN_RECT_LENGTH) {
								mFocusRect.right += offsetx;
								mFocusRect.top += offsety;
							}
						}
					} else if (mPointHit == PointHit.LOWER_LEFT) {
						if (offsetx > 0 && offsety < 0 || offsetx < 0
								&& offsety > 0) {
							// 不能超出左边和底部
							// 确保左边小于右边
							// 宽度和高度取偏移量较大者
							if (Math.abs(offsetx) > Math.abs(offsety)) {
								offsety = -offsetx;
							}
							else{
								offsetx = -offsety;
							}
							if (mFocusRect.left + offsetx >= mLeftOffset
									&& mFocusRect.left + offsetx < mFocusRect.right-MIN_RECT_LENGTH
									&& mFocusRect.bottom + offsety >= mFocusRect.top +MIN_RECT_LENGTH
									&& mFocusRect.bottom + offsety < mTopOffset + mImageHeight) {
								mFocusRect.left += offsetx;
								mFocusRect.bottom += offsety;
							}
						}
					} else if (mPointHit == PointHit.LOWER_RIGHT) {
						if (offsetx > 0 && offsety > 0 || offsetx < 0
								&& offsety < 0) {
							// 不能超出右边和底部
							// 确保右边不小于左边,下边不小于上边
							// 宽度和高度取偏移量较大者
							if (Math.abs(offsetx) > Math.abs(offsety)) {
								offsety = offsetx;
							}
							else{
								offsetx = offsety;
							}
							if (mFocusRect.right + offsetx >= mFocusRect.left + MIN_RECT_LENGTH
									&& mFocusRect.right + offsetx < mLeftOffset + mImageWidth
									&& mFocusRect.bottom + offsety >= mFocusRect.top +MIN_RECT_LENGTH
									&& mFocusRect.bottom + offsety < mTopOffset + mImageHeight) {
								mFocusRect.right += offsetx;
								mFocusRect.bottom += offsety;
							}
						}
					}
					// The anchor moves even when a step was dropped, so a rejected motion is never
					// applied later.
					mPtDown.x = (int) event.getX();
					mPtDown.y = (int) event.getY();
					invalidate();
				}
			}
			break;
		}
		return true;
	}
}
