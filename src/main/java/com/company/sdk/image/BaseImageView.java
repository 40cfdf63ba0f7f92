/*
 * An ImageView that can fix its measured size from a box size, deriving a missing side from the
 * drawable's aspect ratio, and can draw its bitmap through a BitmapShader as a circle or rounded
 * rectangle, or draw an inset stroke border. XML attributes feed the public setters in
 * parseCustomAttrs. setImageDrawable recomputes the size, clears the cached shader, swaps in the
 * default image for null and notifies the dimension listener. onDraw then picks customDraw or the
 * plain path; both share mPaint, which whichever path runs first creates.
 */
package com.company.sdk.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.company.sdk.R;

public class BaseImageView extends ImageView {

    /**
     * Size that onMeasure forces when both values are non-zero; set by setBoxDimen and recomputed
     * by setImageDrawable.
     */
    private int mWidth, mHeight;
    /**
     * A zero side here means setImageDrawable derives that side from the drawable's aspect ratio.
     */
    private int mImageboxWidth,mImageboxHeight;
    
    /**
     * Logging is off while this is null.
     */
    private String mLogtag;
    public void setLogtag(String logtag) {
		this.mLogtag = logtag;
	}

    private OnDimenChangeListener mOnDimenChangeListener;
    private boolean mShowAsCircle;
    /**
     * Any value above zero, like mShowAsCircle, sends onDraw to customDraw.
     */
    private float mRoundCorner = 0F;
    /**
     * Matrix, shader, paint and rect are kept between draws and reused.
     */
    protected Matrix mMatrix;
    protected BitmapShader mBitmapShader;
    protected Paint mPaint;
    protected RectF mRect;
    protected int mErrorImageId;
    protected int mDefaultImageId;
    protected Animation mAnim;
    /**
     * Stroke width of the inset border; the border is drawn only above zero and only on the plain
     * drawing path.
     */
    protected float mInnerShadowWidth = 0F;
    /**
     * Also the fallback color when the XML attribute is absent.
     */
    protected int mInnerShadowColor = Color.parseColor("#eeeeee");

    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseCustomAttrs(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseCustomAttrs(context, attrs);
    }

    /**
     * Non-positive radii are ignored here, unlike setRoundCorner, which accepts any value and does
     * not invalidate.
     */
    public void setRadius(float radius) {
        if (radius > 0F) {
            this.mRoundCorner = radius;
            this.invalidate();
        }

    }

    /**
     * Null until one of the drawing paths first creates the paint.
     */
    public final Paint getPaint() {
        return this.mPaint;
    }

    public void setErrorImageId(int errorImageId) {
        this.mErrorImageId = errorImageId;
    }

    /**
     * Shows the image at once; with id 0 this clears the image through setImageDrawable(null).
     */
    public void setDefaultImageId(int defaultImageId) {
        this.mDefaultImageId = defaultImageId;
        this.showDefaultImage();
    }

    /**
     * A zero side lets setImageDrawable derive it later; no layout is requested here.
     */
    public void setBoxDimen(int boxWidth,int boxHeight){
    	if (mLogtag!=null) {
    		Log.i(mLogtag, "setBoxDimen,boxWidth-->"+boxWidth+",boxHeight-->"+boxHeight);
		}
    	this.mImageboxWidth =boxWidth;
    	this.mImageboxHeight =boxHeight;
    	this.mWidth =boxWidth;
    	this.mHeight =boxHeight;
    }

    private void parseCustomAttrs(Context context, AttributeSet attrs) {
        if(context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseImageView);

            try {
                int errorImageId = a.getResourceId(R.styleable.BaseImageView_errorImage, 0);
                this.setErrorImageId(errorImageId);
                int animId = a.getResourceId(R.styleable.BaseImageView_animResId, 0);
                this.setAnimId(animId);
                boolean showAsCircle = a.getBoolean(R.styleable.BaseImageView_showAsCircle, false);
                this.setShowAsCircle(showAsCircle);
                float roundCorner = a.getDimension(R.styleable.BaseImageView_roundCorners, 0.0F);
                // The circle and corner flags are set before the default image, so
                // showDefaultImage already sees them when choosing how to load it.
                this.setRoundCorner(roundCorner);
                int defaultImageId = a.getResourceId(R.styleable.BaseImageView_defaultImage, 0);
                this.setDefaultImageId(defaultImageId);
                float shadowWidth = a.getDimension(R.styleable.BaseImageView_innerShadowWidth, 0.0F);
                this.setInnerShadowWidth(shadowWidth);
                int shadowColor = a.getColor(R.styleable.BaseImageView_innerShadowColor, this.mInnerShadowColor);
                this.setInnerShadowColor(shadowColor);
            } finally {
                // Recycled in finally so the TypedArray is returned even if a lookup throws.
                a.recycle();
            }

        }
    }


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only when both sides are known are the parent's constraints replaced by exact sizes.
		if (mWidth!=0 && mHeight!=0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Sizes are derived only when at least one box side is set.
		if (drawable!=null && (mImageboxWidth!=0|| mImageboxHeight!=0)) {
			int w=drawable.getIntrinsicWidth(),
					h=drawable.getIntrinsicHeight();
			if (mLogtag!=null) {
				Log.i(mLogtag, "setImageDrawable"+
	                    ",mImageboxWidth-->"+mImageboxWidth
	                    +",mImageboxHeight-->"+mImageboxHeight
	                    +"w-->"+w+",h-->"+h);
			}
			// Example: box 0x300 and drawable 400x200 give height 300 and width 300*400/200 = 600;
			// integer division truncates, and h > 0 guards the division.
			if (this.mImageboxWidth == 0 && h > 0) {
				this.mHeight = this.mImageboxHeight;
				this.mWidth = this.mHeight *w / h;
			} else if (this.mImageboxHeight == 0 && w > 0){
				this.mWidth = this.mImageboxWidth;
				this.mHeight = this.mWidth * h / w;
			} else {
				// Reached when both box sides are set or the intrinsic size is not positive; the
				// box is then copied as is.
				this.mWidth = this.mImageboxWidth;
				this.mHeight = this.mImageboxHeight;
			}
		}else{
			if (mLogtag!=null) {
				Log.i(mLogtag, "mImageboxWidth-->"+mImageboxWidth+",mImageboxHeight-->"
						+mImageboxHeight+"drawable-->"+drawable);
			}
		}
		// The shader holds the previous bitmap; clearing it makes setupCustomPaint rebuild it at
		// the next draw. The check compares references, so setting the same drawable again keeps
		// the shader.
		if((this.mRoundCorner > 0.0F || this.mShowAsCircle) && drawable != this.getDrawable()) {
			this.mBitmapShader = null;
		}

		// The default resource takes the place of a null drawable.
		if(drawable == null && this.mDefaultImageId != 0) {
			super.setImageResource(this.mDefaultImageId);
		} else {
			super.setImageDrawable(drawable);
		}

		if (mLogtag!=null) {
			Log.i(mLogtag, "setImageDrawable,width-->"+mWidth+",height-->"+mHeight);
		}
		// For a null drawable the size is left unchanged, so the listener can fire again with the
		// previous size.
		if ((this.mOnDimenChangeListener != null) & (this.mWidth > 0) & (this.mHeight > 0)) {
			this.mOnDimenChangeListener.onDimenChange(this.mWidth, this.mHeight);
		}

	}

	/**
	 * The width reaches the border paint only when onDraw creates it, since it is configured just
	 * once.
	 */
	public void setInnerShadowWidth(float shadowWidth) {
        this.mInnerShadowWidth = shadowWidth;
    }

    /**
     * Like the width, the color is applied only when the border paint is first created.
     */
    public void setInnerShadowColor(int shadowColor) {
        this.mInnerShadowColor = shadowColor;
    }

    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the view has no area.
        if(this.getWidth() > 0 && this.getHeight() > 0) {
            if(this.mRoundCorner > 0.0F || this.mShowAsCircle) {
                this.customDraw(canvas);
            } else {
                super.onDraw(canvas);
                if(this.mInnerShadowWidth > 0.0F) {
                    if(this.mPaint == null) {
                        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        this.mPaint.setStyle(Paint.Style.STROKE);
                        this.mPaint.setStrokeWidth(this.mInnerShadowWidth);
                        this.mPaint.setColor(this.mInnerShadowColor);
                    }

                    // A stroke is centred on its path, so insetting by half its width keeps it
                    // inside the view: width 4 gives a rect from 2 to getWidth()-2, painting 0 to
                    // 4.
                    float rectLeft = this.mInnerShadowWidth / 2.0F;
                    float rectTop = this.mInnerShadowWidth / 2.0F;
                    float rectRight = this.getWidth() - this.mInnerShadowWidth / 2.0F;
                    float rectBottom = this.getHeight() - this.mInnerShadowWidth / 2.0F;
                    canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, this.mPaint);
                }
            }

        }
    }

    protected void customDraw(Canvas canvas) {
        // Draws nothing until a bitmap and a positive padded area exist.
        if(this.setupCustomPaint()) {
            int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
            int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            Bitmap bitmap = this.getBackupBitmap();
            if(bitmap != null) {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                if(this.mMatrix == null) {
                    this.mMatrix = new Matrix();
                } else {
                    this.mMatrix.reset();
                }

                float scale;
                float dx = 0.0F, dy = 0.0F;
                // The larger of the two scales fills the padded area; dx and dy (in bitmap units)
                // centre the bitmap on the side that overflows.
                if(bitmapWidth * height > bitmapHeight * width) {
                    // Example: padded area 100x100, bitmap 200x100: 20000 > 10000, so scale = 1
                    // and dx = (100 - 200) / 2 = -50, and the middle 100 columns show.
                    scale = (float)height / bitmapHeight;
                    dx = (width / scale - bitmapWidth) / 2.0F;
                } else {
                    // Example: bitmap 100x200 in 100x100: scale = 1 and dy = (100 - 200) / 2 =
                    // -50.
                    scale = (float)width / bitmapWidth;
                    dy = (height / scale - bitmapHeight) / 2.0F;
                }

                this.mMatrix.setScale(scale, scale);
                // The save count is restored below so the matrix and translation do not affect
                // later drawing.
                int saveCount = canvas.getSaveCount();
                canvas.save();
                canvas.concat(this.mMatrix);
                // The translation comes after concat and is in bitmap units, so the padding is
                // divided by scale.
                canvas.translate(this.getPaddingLeft() / scale + dx, this.getPaddingTop() / scale + dy);
                if(this.mShowAsCircle) {
                    // The radius is half the shorter side, centred on the bitmap; after the dx/dy
                    // shift that centre is the centre of the padded area.
                    float radius = bitmapWidth > bitmapHeight?bitmapHeight / 2.0F:bitmapWidth / 2.0F;
                    canvas.drawCircle(bitmapWidth / 2.0F, bitmapHeight / 2.0F, radius, this.mPaint);
                } else {
                    // The rectangle is the part of the bitmap that shows, so all four corners stay
                    // inside the view.
                    if(this.mRect == null) {
                        // Example: with dx = -50 in the 200x100 case the rect is (50, 0, 150, 100)
                        // in bitmap units.
                        this.mRect = new RectF(-dx, -dy, width / scale - dx, height / scale - dy);
                    } else {
                        this.mRect.set(-dx, -dy, width / scale - dx, height / scale - dy);
                    }

                    // The canvas is scaled, so the corner radius on screen is mRoundCorner times
                    // scale.
                    canvas.drawRoundRect(this.mRect, this.mRoundCorner, this.mRoundCorner, this.mPaint);
                }

                canvas.restoreToCount(saveCount);
            }
        }
    }

    private boolean setupCustomPaint() {
        boolean shaderReady = true;
        // The shader is built once and kept until setImageDrawable or onLoadFail clears it.
        if(this.mBitmapShader == null) {
            Bitmap bitmap = this.getBackupBitmap();
            int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
            int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            if(bitmap != null && width > 0 && height > 0) {
                // CLAMP repeats edge pixels wherever the drawn shape extends past the bitmap.
                this.mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                if(this.mPaint == null) {
                    this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }

                this.mPaint.setShader(this.mBitmapShader);
            } else {
                shaderReady = false;
            }
        }

        return shaderReady;
    }

    /**
     * Returns null for any drawable that is not a BitmapDrawable, and customDraw then draws
     * nothing.
     */
    protected Bitmap getBackupBitmap() {
        Bitmap backupBitmap = null;
        if(this.getDrawable() instanceof BitmapDrawable) {
            backupBitmap = ((BitmapDrawable)this.getDrawable()).getBitmap();
        }

        return backupBitmap;
    }

    public void setShowAsCircle(boolean showAsCircle) {
        this.mShowAsCircle = showAsCircle;
    }

    public void setRoundCorner(float roundCorner) {
        this.mRoundCorner = roundCorner;
    }

    /**
     * An id of 0 leaves any earlier animation in place.
     */
    public void setAnimId(int animId) {
        if(animId != 0) {
            this.setAnim(AnimationUtils.loadAnimation(this.getContext(), animId));
        }

    }

    public void setAnim(Animation anim) {
        this.mAnim = anim;
    }

    /**
     * Does nothing when no error image is set.
     */
    public void onLoadFail(boolean isBackground) {
        if(this.mErrorImageId != 0) {
            if(isBackground) {
                this.setBackgroundResource(this.mErrorImageId);
            } else {
                // setImageResource skips setImageDrawable, so the shader of the old bitmap is
                // dropped here.
                this.mBitmapShader = null;
                this.setImageResource(this.mErrorImageId);
            }
        }

    }

    public void showDefaultImage() {
        if(this.mDefaultImageId != 0) {
            // The rounded path decodes a Bitmap so the shader has a BitmapDrawable to read, which
            // a resource drawable need not be.
            if(!this.mShowAsCircle && !(this.mRoundCorner > 0.0F)) {
                this.setImageResource(this.mDefaultImageId);
            } else {
                this.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), this.mDefaultImageId));
            }
        } else {
            // With no default image, this passes null through to the ImageView.
            this.setImageDrawable(null);
        }

    }

    /**
     * Called from setImageDrawable with the size it computed, when both sides are positive.
     */
    public void setOnDimenChangeListener(OnDimenChangeListener dimenChangeListener) {
        this.mOnDimenChangeListener = dimenChangeListener;
    }

    public interface OnDimenChangeListener {
        void onDimenChange(int width, int height);
    }
	
}
