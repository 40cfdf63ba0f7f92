/*
 * Shows the courier's dispatch orders grouped by landmark and opens one landmark's orders on tap.
 * refresh requests the grouped list and onItemClick requests the tapped landmark's orders; both
 * requests name this adapter as the response listener and show the fragment's progress layout.
 * onResponse hides that layout and tells the two replies apart by class. The grouped list replaces
 * mBeans and redraws the rows, while a landmark's order list opens the order list screen. Error
 * replies go to IAdapter.ErrorListener.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.BaseFragment;
import com.melteno.shandianxia.mode.DispatchBean;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.UserConfig;

import java.util.List;

public class DispatchAdapter extends IAdapter{

    public DispatchAdapter(Context context, BaseFragment fragment) {
        setupAdapter(context, fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DispatchAdapter.ViewHolder holder;
        // The bean is read before the view check, so both new and recycled rows are filled from
        // it.
        OrderBean bean = mBeans.get(position);
        if(convertView == null) {
            // A new row has its child views looked up once and cached in a ViewHolder tag; a
            // recycled row reuses the cached views.
            convertView = mInflater.inflate(R.layout.dispatch_item, null);
            holder = new DispatchAdapter.ViewHolder();
            holder.address = (TextView)convertView.findViewById(R.id.dispatch_address);
            holder.title = (TextView)convertView.findViewById(R.id.dispatch_title);
            holder.amount = (TextView)convertView.findViewById(R.id.dispatch_count);
            holder.urgent = (ImageView)convertView.findViewById(R.id.dispatch_urgent);
            convertView.setTag(holder);
        } else {
            holder = (DispatchAdapter.ViewHolder) convertView.getTag();
        }
        holder.address.setText(bean.getLandmark().getLandmarkAddress());
        holder.title.setText(bean.getLandmark().getLandmarkName());
        holder.amount.setText(bean.getOrderNumbers() + "");
        // Marked urgent when now minus min time exceeds 15*60*1000 = 900,000, fifteen minutes in
        // milliseconds; for example, a gap of 901,000 shows the icon and a gap of exactly 900,000
        // hides it.
        boolean isUrgent = bean.getNowTime() - bean.getMinTime() > 15*60*1000;
        // Set on every bind so that a recycled row never keeps an earlier row's icon; GONE also
        // frees the icon's space.
        holder.urgent.setVisibility(isUrgent ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps made before any list has arrived are ignored.
        if(mBeans != null) {
            OrderBean parentBean = mBeans.get(position);
            long userId = UserConfig.getInstance().getUserId();
            long landMarkId = parentBean.getLandmark().getLandmarkId();
            String url = Common.getDispatchLandmarkUrl(userId, landMarkId);
            // The DispatchOrderList type lets onResponse tell this reply apart from the grouped
            // DispatchBean that refresh requests.
            CommonRequest request = new CommonRequest<DispatchBean.DispatchOrderList>(mContext,
                    Request.Method.GET, url, null, DispatchBean.DispatchOrderList.class, this, new IAdapter.ErrorListener());
            addToRequestQueue(request);
            mFragment.showProgressLayout();
        }
    }

    @Override
    public boolean refresh() {
        boolean result = false;
        // Sends nothing and returns false when the base refresh declines.
        if(super.refresh()) {
            String url = "https://www.courier-shop.example/logistics/courier/delivery/order?courierId=" + UserConfig.getInstance().getUserId();
            CommonRequest request = new CommonRequest<>(mContext, Request.Method.GET, url, null, DispatchBean.class, this, new IAdapter.ErrorListener());
            addToRequestQueue(request);
            mFragment.showProgressLayout();
            result = true;
        }
        return result;
    }

    @Override
    public void onResponse(Object response) {
        mFragment.dismissProgressLayout();
        if(response instanceof DispatchBean) {
            DispatchBean dispatchBean = (DispatchBean)response;
            // Replaces the whole list and redraws the rows, then tells the base class that the
            // refresh finished.
            mBeans = dispatchBean.getLandMarkOrderList();
            notifyDataSetChanged();
            refreshComplete();
        } else if(response instanceof DispatchBean.DispatchOrderList) {
            DispatchBean.DispatchOrderList bean = (DispatchBean.DispatchOrderList)response;
            List<OrderBean> beans = bean.getOrderList();
            int count = beans.size();
            // An empty reply opens nothing; otherwise the first order supplies the landmark name
            // for the screen.
            if(count > 0) {
                OrderBean.Landmark mark = beans.get(0).getLandmark();
                String landmarkName = mark.getLandmarkName();
                // The adapter's class string is passed on as the origin value.
                String from = DispatchAdapter.class.toString();
                startOrderListActivity(beans, landmarkName, count, from);
            }
        }
    }

    private static class ViewHolder {
        TextView address;
        TextView title;
        TextView amount;
        ImageView urgent;
    }
}
