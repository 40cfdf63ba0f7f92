/*
 * Shows each return order of one shop as a card and lets the courier confirm that the goods were
 * returned. The constructor stores the order list and loads two label strings once. getView()
 * fills a recycled row, including a nested goods list and an optional bar-code block, and totals
 * the item quantities. Each row view keeps one ConfirmListener, which is pointed at the current
 * order id on every bind and posts a form request carrying the courier and order ids.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.OrderListActivity;
import com.melteno.shandianxia.mode.Goods;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.network.CommonResponse;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.DateUtils;
import com.melteno.shandianxia.util.UserConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 退货列表adapter
 * 
 */
public class ReturnListAdapter extends DetailAdapter {

	public ReturnListAdapter(Context context, List<OrderBean> details) {
		mContext = context;
		mDetails = details;
		mInflater = LayoutInflater.from(context);
		Resources res = mContext.getResources();
		sOrderId = res.getString(R.string.order_id);
		sGiveUpTime = res.getString(R.string.give_up_order_time);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OrderBean order = mDetails.get(position);
		ViewHolder view;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.return_list_item, null);
			view = new ViewHolder();
			view.goodsList = (ListView) convertView
					.findViewById(R.id.return_goods_detail_list);
			view.adapter = new GoodsListAdapter(mContext, order.getGoodsList());
			view.dailySeq = (TextView) convertView
					.findViewById(R.id.order_detail_head_index);
			view.reason = (TextView) convertView
					.findViewById(R.id.order_detail_head_pay_type_big);
			view.reason.setTextColor(Color.parseColor("#49598e"));
			view.orderId = (TextView) convertView
					.findViewById(R.id.order_detail_id);
			// The landmark field of the shared detail layout is hidden on return cards.
			convertView.findViewById(R.id.order_detail_head_landmark)
					.setVisibility(View.GONE);
			view.time = (TextView) convertView
					.findViewById(R.id.order_detail_address);
			view.orderAddress = (TextView) convertView
					.findViewById(R.id.get_order_detail_address);
			view.buyerName = (TextView) convertView
					.findViewById(R.id.get_order_detail_customer);
			view.buyerPhone = (TextView) convertView
					.findViewById(R.id.get_order_detail_phone);
			view.amount = (TextView) convertView
					.findViewById(R.id.return_detail_root_amount);
			view.confirm = (Button) convertView
					.findViewById(R.id.return_detail_root_confirm);
			view.confirmListener = new ConfirmListener();

			view.barCodeLayout = convertView
					.findViewById(R.id.order_detail_bar_code_layout);
			view.barCodeText = (TextView) convertView
					.findViewById(R.id.order_detail_bar_code);
			view.barCodeShowBtn = (TextView) convertView
					.findViewById(R.id.show_order_bar_code);

			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
			view.adapter.setGoodsList(order.getGoodsList());
		}
		// The inner adapter is attached only once; after that, a change notification is enough to
		// redraw it with the goods just set.
		if (view.goodsList.getAdapter() != null) {
			view.adapter.notifyDataSetChanged();
		} else {
			view.goodsList.setAdapter(view.adapter);
		}

		// The bar-code block is shown only for a non-null, non-empty family value. It is set back
		// to GONE otherwise because a recycled row may still show the previous order's block.
		if (order.getFamily() != null && !order.getFamily().equals("")) {
			view.barCodeLayout.setVisibility(View.VISIBLE);
			view.barCodeText.setText(order.getFamily());
			view.barCodeShowBtn.setVisibility(View.VISIBLE);
			view.barCodeShowBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((OrderListActivity) mContext).showPopUpBarCodeLayout(
							order.getFamily(), order.getOrderId(), false);
				}
			});
		} else {
			view.barCodeLayout.setVisibility(View.GONE);
		}

		view.reason.setText(order.getCodeText());
		view.orderId.setText(sOrderId + " " + order.getOutOrderId());
		String returnTime = DateUtils.formatDate2String(order.getUpdateTime());
		view.time.setText(sGiveUpTime + " " + returnTime);
		view.orderAddress.setText(order.getOrderAddress());
		view.buyerName.setText(order.getCustomer().getBuyerNick());
		view.buyerPhone.setText(order.getCustomer().getPhone());
		// The listener is shared by the recycled row, so its order id must be reset on every bind;
		// without this, the button would confirm the previously shown order.
		view.confirmListener.setOrderId(order.getOrderId());
		view.confirm.setOnClickListener(view.confirmListener);
		view.dailySeq.setText("#" + order.getDailySequence());
		
		// The total number of pieces is the sum of buyAmount over the order's goods. For example,
		// goods with amounts 2 and 3 give 5, and an empty goods list gives 0.
		int amount = 0;
		for (Goods item : order.getGoodsList()) {
			amount += item.getBuyAmount();
		}
		view.amount.setText("共需退还: " + amount + "件商品");
		
		return convertView;
	}

	@Override
	public int getBaseFragmentId() {
		return 3;
	}

	private static class ViewHolder {
		ListView goodsList;
		GoodsListAdapter adapter;
		Button confirm;
		TextView reason;
		TextView orderId;
		TextView time;
		TextView dailySeq;
		TextView orderAddress;
		TextView buyerName;
		TextView buyerPhone;
		TextView amount;
		ConfirmListener confirmListener;

		View barCodeLayout;
		TextView barCodeText;
		TextView barCodeShowBtn;
	}

	/**
	 * One instance lives in each row's ViewHolder, and only its orderId changes between binds.
	 */
	private class ConfirmListener implements View.OnClickListener {

		private long orderId;

		private void setOrderId(long orderId) {
			this.orderId = orderId;
		}

		@Override
		public void onClick(View v) {
			String url = "http://www.courier-portal.example/logistics/courier/confirm/return";
			ResponseListener<CommonResponse> responseListener = new ResponseListener<CommonResponse>(
					orderId);
			ErrorListener errorListener = new ErrorListener(orderId);
			CommonRequest commonRequest = new CommonRequest<CommonResponse>(mContext,
					Method.POST, url, null, null, responseListener,
					errorListener);
			Map<String, String> params = new HashMap<String, String>();
			params.put("courierId", String.valueOf(UserConfig.getInstance()
					.getUserId()));
			params.put("orderId", String.valueOf(orderId));

			// The body argument is null and the ids travel as form parameters, so the content type
			// is set to the form type before the request is queued.
			commonRequest.setParams(params);
			commonRequest.setContentType(CommonRequest.CONTENT_TYPE_X_FORM);
			AppController.getInstance().addToRequestQueue(commonRequest,
					mContext);
		}
	}
}
