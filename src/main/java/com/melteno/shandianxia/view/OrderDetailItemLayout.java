/*
 * Shows one status entry of an order detail. The constructor inflates the item layout and fills
 * its status and time text from the given OrderDetail, and nothing changes them afterwards.
 */
package com.melteno.shandianxia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.mode.data.OrderDetail;

public class OrderDetailItemLayout extends LinearLayout {

	private final TextView mOrderDetailStatus;
	private final TextView mOrderDetailTime;

	/**
	 * The item must be non-null, because both texts are read from it during construction.
	 */
	public OrderDetailItemLayout(Context context, OrderDetail item) {
		super(context);
		LinearLayout header = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.order_detail_item, this);
		mOrderDetailStatus = (TextView) header.findViewById(R.id.orderdetail_status_string);
		mOrderDetailTime = (TextView) header.findViewById(R.id.orderdetail_time_string);

		mOrderDetailStatus.setText(item.getStatusString());
		mOrderDetailTime.setText(item.getTimeString());

	}

}
