/*
 * Shows one statistics row: a time-part label with a summary text, plus a bottom section holding
 * an order count, a one-hour figure and a send time. Tapping the switch image folds and unfolds
 * that section. The setters only write text into the inflated views.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melteno.shandianxia.R;

public class DataStaticsItemView extends LinearLayout{
    private TextView mTimePartText;
    private TextView mTimePartString;
    private ImageView mBottomSwitch;

    private RelativeLayout mDataStaBottom;
    
    private TextView mOrderCount;
    private TextView mOneHour;
    private TextView mSendTime;
    private TextView mDataCustomer;
    
	public DataStaticsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
		
	}
	
	
	public DataStaticsItemView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context,attrs);
	}

	private void init(Context context,AttributeSet attrs) {
		View levelTwoView = LayoutInflater.from(context).inflate(R.layout.data_sta_item, this);
		mTimePartText  = (TextView) levelTwoView.findViewById(R.id.time_part_text);
		mTimePartString = (TextView) levelTwoView.findViewById(R.id.time_part_string);
		mBottomSwitch = (ImageView) levelTwoView.findViewById(R.id.data_item_switch);
		mDataStaBottom = (RelativeLayout) levelTwoView.findViewById(R.id.data_item_bottom);
		mOrderCount = (TextView) levelTwoView.findViewById(R.id.data_item_order_count);
		mOneHour = (TextView) levelTwoView.findViewById(R.id.data_item_one_hour);
		mSendTime = (TextView) levelTwoView.findViewById(R.id.data_item_send_time);
		mDataCustomer = (TextView) levelTwoView.findViewById(R.id.data_item_customer);
		mBottomSwitch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isShown is true only when the section and all its ancestors are visible, so
				// while the row itself is hidden, a tap takes the show branch. Each branch flips
				// the section and swaps the switch image between data_switch_show and
				// data_switch_hide.
				if(mDataStaBottom.isShown()){
					mDataStaBottom.setVisibility(View.GONE);
					mBottomSwitch.setImageResource(R.drawable.data_switch_show);
				}else{
					mDataStaBottom.setVisibility(View.VISIBLE);
					mBottomSwitch.setImageResource(R.drawable.data_switch_hide);
				}
			}
		});
	}

	


	public void setTimePartText(String timePart) {
		this.mTimePartText.setText(timePart);
	}
	public void setTimePartString(String partString) {
		mTimePartString.setText(partString);
	}
	/**
	 * Sets the summary and the three detail figures in one call. The time-part label is left to
	 * setTimePartText.
	 */
	public void setContent(String partString,String orderCount,String oneHour,String sendTime) {
		this.mTimePartString.setText(partString);
		this.mOrderCount.setText(orderCount);
		this.mOneHour.setText(oneHour);
		this.mSendTime.setText(sendTime);
	}



}
