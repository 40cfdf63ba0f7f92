/*
 * Lists the shops that have goods the current courier must return, and opens a shop's return
 * orders when its row is tapped. refresh() requests the courier's summary as a ReturnGoodsBean,
 * and onItemClick() requests one shop's orders as a ReturnGoodsList. Both responses arrive at the
 * same onResponse(), which tells them apart by type. The summary replaces mBeans and redraws the
 * list, while a shop's orders go to startOrderListActivity() with the shop name looked up in
 * mBeans. The progress layout is shown when each request is queued and dismissed at the start of
 * onResponse().
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.BaseFragment;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.mode.ReturnGoodsBean;
import com.melteno.shandianxia.mode.Shop;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.UserConfig;

import java.util.List;

public class ReturnGoodsAdapter extends IAdapter {

	public ReturnGoodsAdapter(Context context, BaseFragment fragment) {
		setupAdapter(context, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.return_goods_item, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.return_goods_icon);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.return_goods_title);
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.return_goods_address);
			viewHolder.phone = (TextView) convertView
					.findViewById(R.id.return_goods_phone);
			viewHolder.count = (TextView) convertView
					.findViewById(R.id.return_goods_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		OrderBean orderBean = mBeans.get(position);
		Shop shop = orderBean.getShop();
        // shop type 1 is a Taobao shop
        if (shop.getShopType() == 1) {
            viewHolder.icon.setImageResource(R.drawable.taobao_shop_icon);
        } else {
            viewHolder.icon.setImageResource(R.drawable.ic_shop_logo);
        }

		viewHolder.title.setText(shop.getShopName());
		viewHolder.address.setText(shop.getShopAddress());
		viewHolder.phone.setText(shop.getShopPhone());
		// Appending an empty string turns the count into text; passing a bare int to setText would
		// be read as a string resource id instead.
		viewHolder.count.setText(orderBean.getOrderNumbers() + "");

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mBeans != null) {
			OrderBean parentBean = mBeans.get(position);
			String shopId = String.valueOf(parentBean.getShop().getShopId());

			String userId = String.valueOf(UserConfig.getInstance()
					.getUserId());
			String url = Common.getReturnListUrl(userId, shopId);

			CommonRequest orderListRequest = new CommonRequest<ReturnGoodsBean.ReturnGoodsList>(
					mContext, Method.GET, url, null,
					ReturnGoodsBean.ReturnGoodsList.class, this, new ErrorListener());
			addToRequestQueue(orderListRequest);
			mFragment.showProgressLayout();
		}

	}

	@Override
	public boolean refresh() {
		if (super.refresh()) {
			String url = "http://www.courier-portal.example/logistics/courier/confirm/return/orders?courierId="
					+ UserConfig.getInstance().getUserId();

			CommonRequest orderListRequest = new CommonRequest<ReturnGoodsBean>(
					mContext, Method.GET, url, null,
					ReturnGoodsBean.class, this, new ErrorListener());
			addToRequestQueue(orderListRequest);
			mFragment.showProgressLayout();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResponse(Object response) {
		mFragment.dismissProgressLayout();
		// Summary reply: the whole shop list is replaced, then the base class is told the refresh
		// has finished.
		if (response instanceof ReturnGoodsBean) {
			ReturnGoodsBean bean = (ReturnGoodsBean) response;
			mBeans = bean.getReturnGoodsList();
			notifyDataSetChanged();
			refreshComplete();
		} else if (response instanceof ReturnGoodsBean.ReturnGoodsList) {
			ReturnGoodsBean.ReturnGoodsList orders = (ReturnGoodsBean.ReturnGoodsList) response;
			List<OrderBean> orderList = orders.getOrderList();
			// A null or empty order list opens nothing. The shop name comes from matching the
			// first order's shop id against the rows in mBeans, so it stays null if that shop is
			// no longer listed.
			if (orderList != null && orderList.size() >= 1) {
				String shopName = null;
				long shopId = orderList.get(0).getShop().getShopId();
				for (OrderBean parent : mBeans) {
					if (shopId == parent.getShop().getShopId()) {
						shopName = parent.getShop().getShopName();
						break;
					}
				}
				int count = orderList.size();
				startOrderListActivity(orderList, shopName, count,
						ReturnGoodsAdapter.class.toString());
			}
		}

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView address;
		TextView phone;
		TextView count;

	}

}
