/*
 * Binds past orders to rows that each have two collapsible panels: a logistics timeline fetched on
 * demand and a goods list. getView shows strings that formatList writes into each OrderInfo, so
 * formatList has to run over the list before rows are drawn. Panel state is kept in the shared
 * OrderInfo objects, not in the views. A click flips a flag and calls notifyDataSetChanged, and
 * the rebind shows or hides the panel. Expanding a timeline that is not loaded yet calls
 * getOrderDetail, whose response is formatted by formatDetail, stored on the order and followed by
 * a rebind.
 */
package com.melteno.shandianxia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.mode.data.OrderDatailRes;
import com.melteno.shandianxia.mode.data.OrderDetail;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.OrderDetailItemLayout;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The caller's list is used directly, and the adapter changes its items in place (display
	 * strings, panel flags, fetched detail).
	 */
	private List<OrderInfo> mList;
	/**
	 * Shared formatter for every timestamp shown, to the minute, in the device's default time
	 * zone.
	 */
	private SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private LayoutInflater mLayoutInflater;
	private OnItemClickListener mOnItemClickListener;

	public HistoryAdapter(Context context, List<OrderInfo> list) {
		this.mContext = context;
		this.mList = list;
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Uses the ViewHolder pattern. A new row inflates history_item and caches its child views in a
	 * holder stored as the view tag, and a recycled row reuses that holder. Every text, panel
	 * state and click listener is then set again for this position, because a recycled view still
	 * carries the previous row's values and listeners.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		final OrderInfo orderInfo = mList.get(position);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.history_item, null);
			holder = new ViewHolder();
			holder.orderStatus = (TextView) convertView.findViewById(R.id.order_status);
			holder.outOrderId = (TextView) convertView.findViewById(R.id.outOrderId);
			holder.orderCreate = (TextView) convertView.findViewById(R.id.order_great);
			holder.sendOrderTime = (TextView) convertView.findViewById(R.id.order_send_time);
			holder.userAddress = (TextView) convertView.findViewById(R.id.user_address);
			holder.userName = (TextView) convertView.findViewById(R.id.his_user_name);
			holder.userPhone = (TextView) convertView.findViewById(R.id.his_user_phone);
			holder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
			holder.shopAddress = (TextView) convertView.findViewById(R.id.shop_address);
			holder.showDetailLayout = (LinearLayout) convertView.findViewById(R.id.show_detail_btn);
			holder.showDetailText = (TextView) convertView.findViewById(R.id.show_detail_text);
			holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.order_detail_layout);
			// Each row view gets one GoodsListAdapter, built with the goods of the order that
			// first inflated it. Later binds pass the current order's goods in through
			// setGoodsList instead of creating a new adapter.
			holder.detailAdapter = new GoodsListAdapter(mContext,orderInfo.getOrderDetail());
			holder.showGoodListLayout = (LinearLayout) convertView.findViewById(R.id.show_good_detail_btn);
			holder.showGoodListText = (TextView) convertView.findViewById(R.id.show_good_detail_text);
			holder.losDetailIcon = (ImageView) convertView.findViewById(R.id.logistics_detail_icon);
			holder.goodDetailIcon = (ImageView) convertView.findViewById(R.id.good_detail_icon);
			holder.goodList = (ListView) convertView.findViewById(R.id.order_goods_list);
			holder.familyCodeLayout = convertView.findViewById(R.id.family_code_layout);
			holder.familyCodeText = (TextView) convertView.findViewById(R.id.family_bar_code);
			holder.callCustomer = (TextView) convertView.findViewById(R.id.call_costomer);
			holder.callSeller = (TextView) convertView.findViewById(R.id.call_seller);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.detailAdapter.setGoodsList(orderInfo.getOrderDetail());
		}

		// set order status
		holder.orderStatus.setText(String.valueOf("" + mList.get(position).getOrderStatusString()));
		// set out order id
		String outOrderId = mList.get(position).getOutOrderId();
		holder.outOrderId.setText("" + outOrderId);
		// set order create
		holder.orderCreate.setText("" + mList.get(position).getCrateTimeString());
		// set order send
		holder.sendOrderTime.setText("" + mList.get(position).getSendTimeString());
		// set user address
		String userAddress = mList.get(position).getOrderUserAddress();
		holder.userAddress.setText("" + userAddress);
		// set user name
		String userName = mList.get(position).getUserName();
		holder.userName.setText("" + userName);
		// set user phone
		String userPhone = mList.get(position).getUserPhone();
		holder.userPhone.setText("" + userPhone);
		// set shop name
		String shopName = mList.get(position).getShopName();
		holder.shopName.setText("" + shopName);
		// set shop address
		String shopAddress = mList.get(position).getShopAddress();
		holder.shopAddress.setText("" + shopAddress);

		// The timeline container is emptied and refilled on every bind. Without the clear, a
		// recycled row would keep the previous order's entries and repeated binds would stack
		// duplicates. While no detail is loaded (list is null), the container stays empty.
		holder.detailLayout.removeAllViews();
		if (mList.get(position).getList() != null) {
			List<OrderDetail> list = mList.get(position).getList();
			for (int i = 0; i < list.size(); i++) {
				OrderDetailItemLayout layout = new OrderDetailItemLayout(mContext, list.get(i));
				holder.detailLayout.addView(layout);
			}
		}
		// The timeline is built even when collapsed; isDetailShow only picks its visibility, the
		// toggle label and the arrow icon.
		if (mList.get(position).isDetailShow()) {
			holder.detailLayout.setVisibility(View.VISIBLE);
			holder.showDetailText.setText(R.string.hide_order_detail);
			holder.losDetailIcon.setImageResource(R.drawable.hide_icon);
		} else {
			holder.detailLayout.setVisibility(View.GONE);
			holder.showDetailText.setText(R.string.show_order_detail);
			holder.losDetailIcon.setImageResource(R.drawable.show_icon);
		}
		// The goods adapter is attached to its ListView only on the first bind of this row view.
		// Later binds reuse the same adapter object, so a notify is enough.
		if (holder.goodList.getAdapter() != null) {
			holder.detailAdapter.notifyDataSetChanged();
		} else {
			holder.goodList.setAdapter(holder.detailAdapter);
		}
		
		if (mList.get(position).isGoodsShow()) {
			holder.goodList.setVisibility(View.VISIBLE);
			holder.showGoodListText.setText(R.string.hide_good_order_detail);
			holder.goodDetailIcon.setImageResource(R.drawable.hide_icon);
		} else {
			holder.goodList.setVisibility(View.GONE);
			holder.showGoodListText.setText(R.string.show_good_order_detail);
			holder.goodDetailIcon.setImageResource(R.drawable.show_icon);
		}
		
		
		// The family code row is visible only for a non-null, non-empty code. Otherwise it is
		// hidden, so a recycled row does not show another order's code.
		if (mList.get(position).getFamily() != null && !mList.get(position).getFamily().equals("")) {
			holder.familyCodeLayout.setVisibility(View.VISIBLE);
			holder.familyCodeText.setText(mList.get(position).getFamily());
		} else {
			holder.familyCodeLayout.setVisibility(View.GONE);
		}
		
		// Flips the goods flag on the model. notifyDataSetChanged then rebinds the rows, and the
		// isGoodsShow branch above picks the new visibility.
		holder.showGoodListLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (orderInfo.isGoodsShow()) {
					mList.get(position).setIsGoodsShow(false);
					notifyDataSetChanged();
				} else {
					mList.get(position).setIsGoodsShow(true);
					notifyDataSetChanged();
				}
				
			}
		});

		holder.showDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsing only needs a rebind. Expanding sets the flag first. If the timeline
				// is already loaded, it rebinds; otherwise it calls getOrderDetail, and the rebind
				// waits for that response.
				if(orderInfo.isDetailShow()) {
					mList.get(position).setDetailShow(false);
					notifyDataSetChanged();
				} else {
					mList.get(position).setDetailShow(true);
					if(orderInfo.isHaveOrderDetail()) {
						notifyDataSetChanged();
					} else {
						getOrderDetail(position);
					}
				}
			}
		});
		
		holder.callCustomer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with a fixed number filled in and places no call.
				// The cast needs the adapter's context to be an Activity, or it throws
				// ClassCastException.
				Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "4000000000"));
	            ((Activity) mContext).startActivity(phoneIntent);  
			}
		});
		
		holder.callSeller.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + orderInfo.getSellerPhone()));
	            ((Activity) mContext).startActivity(phoneIntent);
			}
		});

		return convertView;
	}

	/**
	 * Loads the logistics timeline for the order at index with a GET request queued through
	 * AppController. On success it formats the entries with this order's user and shop names and
	 * stores them. It then marks the order loaded, so later expansions skip the request, and
	 * rebinds.
	 */
	public void getOrderDetail(final int index) {
		String orderId = mList.get(index).getOrderId();
		StringBuilder url = new StringBuilder();
		// The query carries the order id and the user id from UserConfig; for orderId 12 and user
		// id 7 it ends with orderId=12&courierId=7.
		url.append("http://www.shop-logistics.example/logistics/shop/order/logistic?").append("orderId=")
				.append(orderId).append("&courierId=").append(UserConfig.getInstance().getUserId());

		CommonRequest<OrderDatailRes> strReq = new CommonRequest<OrderDatailRes>(mContext,
				Request.Method.GET, url.toString(), null, OrderDatailRes.class,
				new Response.Listener<OrderDatailRes>() {
					@Override
					public void onResponse(OrderDatailRes response) {
						List<OrderDetail> list = response.getEntry();
						formatDetail(list, mList.get(index).getUserName(), mList.get(index)
								.getShopName());
						mList.get(index).setList(list);
						mList.get(index).setHaveOrderDetail(true);
						notifyDataSetChanged();
					}
				}, new CommonErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Passes the error to the inherited two-argument onErrorResponse with this
						// adapter's context. isHaveOrderDetail stays false, so expanding again
						// later sends a new request.
						onErrorResponse(mContext, error);
					}
				});
		AppController.getInstance().addToRequestQueue(strReq, mContext);
	}

	/**
	 * Fills each timeline entry's display fields in place: a time string from its createTime and a
	 * status text picked by its status code. A null or empty list is left alone. Codes outside 1
	 * to 9 keep whatever status text the entry already had.
	 */
	public void formatDetail(List<OrderDetail> list, String userName, String shopName) {
		if (list != null && list.size() != 0) {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setTimeString(formatDate2String(list.get(i).getCreateTime()));
				// Codes 5 and 6 put the buyer name in brackets, and code 2 puts the shop name
				// there; code 2 with shopName A gives a text containing [A]. The other codes get
				// fixed texts.
				if (list.get(i).getOrderStatus() == 5) {
					list.get(i).setStatusString("买家[" + userName + "]下单成功");
				} else if (list.get(i).getOrderStatus() == 1) {
					list.get(i).setStatusString("领单成功");
				} else if (list.get(i).getOrderStatus() == 2) {
					list.get(i).setStatusString("已到[" + shopName + "]取得货品,正在配送");
				} else if (list.get(i).getOrderStatus() == 3) {
					list.get(i).setStatusString("订单已送达给客户");
				} else if (list.get(i).getOrderStatus() == 6) {
					list.get(i).setStatusString("买家[" + userName + "]已拒绝签收");
				} else if (list.get(i).getOrderStatus() == 7) {
					list.get(i).setStatusString("订单已被客服取消");
				} else if (list.get(i).getOrderStatus() == 4) {
					list.get(i).setStatusString("已退单");
				} else if (list.get(i).getOrderStatus() == 8) {
					list.get(i).setStatusString("已退货");
				} else if (list.get(i).getOrderStatus() == 9) {
					list.get(i).setStatusString("退货中");
				}
			}
		}
	}

	/**
	 * Reads the value as milliseconds since the epoch, the unit of the java.sql.Date constructor.
	 * 0 therefore formats as the epoch instant, not as an empty string.
	 */
	public String formatDate2String(long timeStill) {
		String res = "";
		Date mDate = new Date(timeStill);
		res = time.format(mDate);
		return res;
	}
	
	/**
	 * Writes a status label, the time label paired with it, and both formatted times into every
	 * order. Only codes 3, 4, 6, 7 and 8 set labels; any other code keeps its existing label,
	 * which getView then shows.
	 */
	public void formatList() {
		for(int i = 0; i < mList.size(); i++) {
			
			if (mList.get(i).getOrderStatus() == 3) {
				mList.get(i).setOrderStatusString("成功送达");
				mList.get(i).setOrderSendDec("送达时间");
			} else if(mList.get(i).getOrderStatus() == 4) {
				mList.get(i).setOrderStatusString("主动退单");
				mList.get(i).setOrderSendDec("退单时间");
			} else if (mList.get(i).getOrderStatus() == 6) {
				mList.get(i).setOrderStatusString("客户拒收");
				mList.get(i).setOrderSendDec("拒收时间");
			} else if (mList.get(i).getOrderStatus() == 7) {
				mList.get(i).setOrderStatusString("客服取消");
				mList.get(i).setOrderSendDec("取消时间");
			} else if (mList.get(i).getOrderStatus() == 8) {
				mList.get(i).setOrderStatusString("退货完成");
				mList.get(i).setOrderSendDec("完成时间");
			}
			
			// Both time strings are set for every order, whatever its status.
			mList.get(i).setCrateTimeString(formatDate2String(mList.get(i).getOrderCreateTime()));
			mList.get(i).setSendTimeString(formatDate2String(mList.get(i).getOrderSendTime()));
		}
	}

	/**
	 * Caches one row's child views and its goods adapter, so recycled rows skip findViewById and
	 * reuse the same adapter.
	 */
	static class ViewHolder {
		TextView orderStatus, outOrderId, orderCreate, sendOrderTime, userAddress, userName,
				userPhone, shopName, shopAddress;
		LinearLayout showDetailLayout, detailLayout, showGoodListLayout;
		View familyCodeLayout;
		ListView goodList;
		TextView showDetailText, showGoodListText, familyCodeText, callCustomer, callSeller;
		ImageView losDetailIcon, goodDetailIcon;
		GoodsListAdapter detailAdapter;
	}

	public interface OnItemClickListener {
		public void onItemClick(int parent, int position);
	}

}
