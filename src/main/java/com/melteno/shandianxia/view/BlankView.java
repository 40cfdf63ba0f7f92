/*
 * Shows an empty-state panel built from one inflated layout: an image, two tip lines and a
 * clickable text button. Content comes either from a BlankAdapter through setAdapter or through
 * the Resources-based setters. A button tap goes to the one BlankClickListener in mListener, which
 * both setAdapter and setListener overwrite.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;

public class BlankView extends LinearLayout {

    private ImageView mImageView;
    private TextView mTip1;
    private TextView mTip2;
    private TextView mBtn;

    public BlankClickListener mListener;

    public BlankView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    public BlankView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View blank = LayoutInflater.from(context).inflate(R.layout.blank_view, this);
        mImageView = (ImageView) blank.findViewById(R.id.blank_image);
        mTip1 = (TextView) blank.findViewById(R.id.bland_tip1);
        mTip2 = (TextView) blank.findViewById(R.id.blank_tip2);
        mBtn = (TextView) blank.findViewById(R.id.blank_btn);
        // The listener is read when the tap happens, so it may be set at any time. With none set,
        // a tap does nothing.
        mBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClicked();
                }
            }
        });



    }

    /**
     * Applies all adapter values at once and replaces the listener, even with null. The image, tip
     * one and button ids go straight to the widgets as resource ids.
     */
    public void setAdapter(BlankAdapter adapter, BlankClickListener l) {
        mListener = l;
        mImageView.setImageResource(adapter.getImageResId());
        mTip1.setText(adapter.getTip1ResId());

        // A negative tip-two id hides the second line and leaves its text untouched. A
        // non-negative id sets the text without changing visibility.
        if (adapter.getTip2ResId() < 0) {
            mTip2.setVisibility(GONE);
        } else {
            mTip2.setText(adapter.getTip2ResId());
        }

        mBtn.setText(adapter.getBtnResId());
    }

    public void setListener(BlankClickListener listener) {
        mListener = listener;
    }

    public void setImageView(Resources res, int resId) {
        mImageView.setImageDrawable(res.getDrawable(resId));
    }

    /**
     * Both tip setters keep one rule: a negative id hides the line, and any other id makes it
     * visible and loads the string from res.
     */
    public void setTipOne(Resources res, int resId) {
        if (resId < 0) {
            mTip1.setVisibility(GONE);
        } else {
            mTip1.setVisibility(VISIBLE);
            mTip1.setText(res.getString(resId));
        }

    }

    public void setTipTwo(Resources res, int resId) {
        if (resId < 0) {
            mTip2.setVisibility(GONE);
        } else {
            mTip2.setVisibility(VISIBLE);
            mTip2.setText(res.getString(resId));
        }

    }

    public void setClickText(Resources res, int resId) {
        mBtn.setText(res.getString(resId));
    }


    public interface BlankClickListener {
        void onClicked();
    }
}
