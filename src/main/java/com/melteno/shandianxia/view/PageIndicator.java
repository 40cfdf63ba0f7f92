/*
 * A row of dot images marking the current page. init adds one ImageView per page, and setPageIndex
 * moves the highlight from the old dot to the new one.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melteno.shandianxia.R;

public class PageIndicator extends LinearLayout {
    private Context mContext;	    
    private int mPageCount = 0;	
    private int mCurPageIndex = 0; 
    private ImageView[] mPageIndicators = null;
    
    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }
    
    public PageIndicator(Context context) {
    	super(context);
    	onCreate(context);
    }
    
    private void onCreate(Context context){
        mContext = context;
    }
    
    public void init(int pageCount) {
    	init(pageCount, R.drawable.dian_push, R.drawable.dian);
    }
    public void init(int pageCount, int imgBack, int imgFront) {
        // With one page or fewer, no dots are added and mPageCount stays 0, so every later
        // setPageIndex call returns early.
        if (pageCount <= 1) {
        	return ;
        }
        
        mPageCount = pageCount;
        mPageIndicators = new ImageView[mPageCount];
        for(int i = 0; i < mPageCount; ++i) {
        	mPageIndicators[i] = new ImageView(mContext);
        	// The dot at mCurPageIndex, which is 0 on first use, gets imgBack. Every other dot
        	// gets imgFront.
        	if(i == mCurPageIndex){
        		mPageIndicators[i].setImageResource(imgBack);
        	}
        	else {
				mPageIndicators[i].setImageResource(imgFront);
			}
        	mPageIndicators[i].setPadding(10, 0, 10, 0);
    		addView(mPageIndicators[i]);
        }
    }
    
    public void setPageIndex(int index) {
        // Out-of-range and unchanged indexes are ignored. For 4 pages, moving from 0 to 2 resets
        // dot 0 to dian and marks dot 2 with dian_push, whatever pair init was given.
        if (index < 0 || index >= mPageCount || index == mCurPageIndex) {
        	return ;
        }
        
        mPageIndicators[mCurPageIndex].setImageResource(R.drawable.dian);
        mPageIndicators[index].setImageResource(R.drawable.dian_push);
        mCurPageIndex = index;
    }
}
