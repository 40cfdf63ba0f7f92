/*
 * Paints a divider background from layout attributes. An upper color, a lower color and a divider
 * drawable are read, handed to one DividerDrawable, and installed as this layout's background.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.graphics.DividerDrawable;
import com.melteno.shandianxia.util.Utils;

public class DividerView extends LinearLayout{
    
    DividerDrawable mDividerDrawable;
    
	public DividerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public DividerView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Upper color, lower color and divider drawable; colors default to white.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DividerDrawable);
		int upperColor = ta.getColor(R.styleable.DividerDrawable_dd0UpperColor, Color.WHITE);
		int lowerColor = ta.getColor(R.styleable.DividerDrawable_dd1LowerColor, Color.WHITE);
		Drawable divider = ta.getDrawable(R.styleable.DividerDrawable_dd2Divider);
		ta.recycle();
		
		// The drawable is created once per view and kept, so expand can reach it later.
		mDividerDrawable = new DividerDrawable();
		mDividerDrawable.setUpperColor(upperColor);
		mDividerDrawable.setLowerColor(lowerColor);
		mDividerDrawable.setDivider(divider);
		
		Utils.setBackground(DividerView.this, mDividerDrawable);
	}
	
	/**
	 * Only forwards the flag to the background drawable. What changes on screen is decided inside
	 * DividerDrawable.
	 */
	public void expand(boolean expand) {
	    mDividerDrawable.setVisible(expand);
	}
	
}
