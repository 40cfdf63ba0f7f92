/*
 * Lists the shops from which the current courier must pick up goods, and opens a shop's pickup
 * orders when its row is tapped. refresh() fetches the courier's summary as a TakeGoodsBean, and
 * onItemClick() fetches one shop's orders as a TakeGoodsOrderList. onResponse() receives both; it
 * either replaces mBeans and redraws the list, or passes the orders with the shop name to
 * startOrderListActivity(). The progress layout is shown when a request is queued and hidden at
 * the start of onResponse().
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
import com.melteno.shandianxia.mode.Shop;
import com.melteno.shandianxia.mode.TakeGoodsBean;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.UserConfig;

import java.util.List;

/**
 * 拿货列表adapter
 * 
 */
public class TakeGoodsAdapter extends IAdapter {

    public TakeGoodsAdapter(Context context, BaseFragment fragment) {
        setupAdapter(context, fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (mBeans != null) {
            ViewHolder viewHolder;
            OrderBean orderBean = mBeans.get(position);
            Shop shop = orderBean.getShop();
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.take_goods_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.take_goods_icon);
                viewHolder.title = (TextView) convertView.findViewById(R.id.take_goods_title);
                viewHolder.address = (TextView) convertView.findViewById(R.id.take_goods_address);
                viewHolder.phone = (TextView) convertView.findViewById(R.id.take_goods_phone);
                viewHolder.amount = (TextView) convertView.findViewById(R.id.take_goods_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // shop type 1 is a Taobao shop
            if (orderBean.getShop().getShopType() == 1) {
                viewHolder.icon.setImageResource(R.drawable.taobao_shop_icon);
            } else {
                viewHolder.icon.setImageResource(R.drawable.ic_shop_logo);
            }
            viewHolder.title.setText(shop.getShopName());
            viewHolder.address.setText(shop.getShopAddress());
            viewHolder.phone.setText(shop.getShopPhone());
            // Appending an empty string makes the count text; a bare int would be taken as a
            // resource id.
            viewHolder.amount.setText(orderBean.getOrderNumbers() + "");
            view = convertView;
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mBeans != null) {
            OrderBean parentBean = mBeans.get(position);
            String userId = String.valueOf(UserConfig.getInstance().getUserId());
            String shopId = String.valueOf(parentBean.getShop().getShopId());

            String url = Common.getTakeGoodsShopUrl(userId, shopId);

            CommonRequest orderListRequest = new CommonRequest<TakeGoodsBean.TakeGoodsOrderList>(mContext,
                    Method.GET, url, null, TakeGoodsBean.TakeGoodsOrderList.class, this, new ErrorListener());
            addToRequestQueue(orderListRequest);
            mFragment.showProgressLayout();
        }
    }

    @Override
    public boolean refresh() {
        if (super.refresh()) {
            String url = "http://www.courier-portal.example/logistics/courier/pickup/orderList?courierId="
                    + UserConfig.getInstance().getUserId();

            CommonRequest orderListRequest = new CommonRequest<TakeGoodsBean>(mContext,
                    Method.GET, url, null, TakeGoodsBean.class, this, new ErrorListener());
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
        if (response instanceof TakeGoodsBean.TakeGoodsOrderList) {
            TakeGoodsBean.TakeGoodsOrderList orders = (TakeGoodsBean.TakeGoodsOrderList) response;
            List<OrderBean> orderBeanList = orders.getOrderList();
            // getOrderList() is used without a null check, so the reply must carry a list; an
            // empty list opens nothing, and the count passed on is the list size.
            if (orderBeanList.size() > 0) {
                int count = orderBeanList.size();
                Long shopId = orderBeanList.get(0).getShop().getShopId();
                // The shop name stays empty when the first order's shop id matches no row in
                // mBeans.
                String shopName = "";
                for (OrderBean bean : mBeans) {
                    if (bean.getShop().getShopId() == shopId) {
                        shopName = bean.getShop().getShopName();
                        break;
                    }
                }
                this.startOrderListActivity(orderBeanList, shopName, count, TakeGoodsAdapter.class
                        .toString());
            }
        } else if (response instanceof TakeGoodsBean) {
            // Summary reply: the shop rows are replaced, the list is redrawn, and the base class
            // is told the refresh is complete.
            TakeGoodsBean bean = (TakeGoodsBean) response;
            mBeans = bean.getTakeGoodsList();
            notifyDataSetChanged();
            refreshComplete();
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView address;
        TextView phone;
        TextView amount;
    }
}
