/*
 * Shared base for order list adapters: it holds the OrderBean list, answers BaseAdapter's count
 * and item queries, and publishes counts to OrderManager after each data change under the owning
 * fragment's type. setupAdapter has to run first, because refresh, refreshComplete and
 * notifyDataSetChanged all use the fragment it stores. Subclasses fill mBeans and supply
 * onResponse and onItemClick. Their request errors can go through ErrorListener, which first ends
 * the pull-to-refresh.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.fragment.BaseFragment;
import com.melteno.shandianxia.main.OrderListActivity;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.Utils;
import com.melteno.shandianxia.view.PullToRefreshListView;

import java.io.Serializable;
import java.util.List;

public abstract class IAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Response.Listener {
    /**
     * Time of the last accepted refresh, in milliseconds; 0 lets the first call pass.
     */
    protected long lastRefreshTime = 0;
    protected Context mContext;
    protected BaseFragment mFragment;
    protected LayoutInflater mInflater;
    protected List<OrderBean> mBeans;
    /**
     * A single ObservedContent reused for every publish; getObservedContent clears it on each
     * call.
     */
    protected OrderManager.ObservedContent mObservedContent;
    
    // adapter里的数据被清空后置为true，下次通知更新时检查网络可用性
    protected boolean needCheckNetwork;

    /**
     * 初始化Adapter。
     */
    protected void setupAdapter(Context context, BaseFragment fragment) {
        this.mContext = context;
        this.mFragment = fragment;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBeans == null ? 0 : mBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return mBeans == null ? null : mBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mBeans == null ? -1 : position;
    }
    
    /**
     * Allows one refresh per 750 ms. With lastRefreshTime at 1000, a call at 1500 returns false
     * and changes nothing, while a call at 1800 passes. Only a type 0 fragment sends a needRefresh
     * notice, published under type 1. Other types only record the time and still return true.
     */
    public boolean refresh() {
        boolean refreshed;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastRefreshTime > 750) {
            lastRefreshTime = currentTimeMillis;

            if (mFragment.getType() == 0) {
                OrderManager orderManager = OrderManager.getInstance();
                OrderManager.ObservedContent observedContent = getObservedContent();
                observedContent.needRefresh = true;
                orderManager.notifyOrderChanged(1, observedContent);
            }
            refreshed = true;
        } else {
            refreshed = false;
        }
        return refreshed;
    }

    protected void startOrderListActivity(List<OrderBean> l, String areaName, int orderNumber,
            String flag) {
        Intent intent = new Intent();
        intent.setClass(mContext , OrderListActivity.class);
        // The cast needs l to be a Serializable list such as ArrayList, or it throws. NEW_TASK
        // lets the start work from a non-Activity context.
        intent.putExtra("details", (Serializable) l);
        intent.putExtra("title", areaName);
        intent.putExtra("number", orderNumber);
        intent.putExtra("tag", flag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    protected void addToRequestQueue(Request<?> req) {
        AppController.getInstance().addToRequestQueue(req, mContext);
    }

    protected void refreshComplete() {
        PullToRefreshListView listView = mFragment.getPullToRefreshListView();
        if (listView != null) {
            listView.onRefreshComplete();
        }
        mFragment.dismissProgressLayout();
    }

    protected class ErrorListener extends CommonErrorListener {

        /**
         * Ends the pull-to-refresh and hides the progress layout before the common error handling,
         * so a failed request does not leave the spinner running.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            IAdapter.this.refreshComplete();
            onErrorResponse(IAdapter.this.mContext, error);
        }
    }

    /**
     * 清除list内容并通知更新。
     */
    public void clear() {
        // Only a non-empty list is cleared, so repeated clears do not publish again or arm another
        // network check.
        if (mBeans != null && !mBeans.isEmpty()) {
            mBeans.clear();
            needCheckNetwork = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // After the normal redraw, totals the beans and publishes them. beanAmount counts beans,
        // orderAmount sums getOrderNumbers, and forceDispatch counts forced beans; two beans with
        // 3 and 2 orders, one of them forced, give 2, 5 and 1.
        super.notifyDataSetChanged();
        
        // 以下对数据进行统计
        int orderAmount = 0;
        int beanAmount = mBeans != null ? mBeans.size() : 0;
        int forceDispatch = 0;
        for (int i = 0; mBeans != null && i < mBeans.size(); i++) {
            OrderBean orderBean = mBeans.get(i);
            orderAmount += orderBean.getOrderNumbers();
            
            if(orderBean.isForceDispatch()) {
                forceDispatch ++;
            }
        }
        
        OrderManager.ObservedContent observedContent = getObservedContent();
        // Network availability is checked only on the first notify after clear() and is not set
        // here on other calls.
        if(needCheckNetwork) {
            observedContent.isNetAvailable = Utils.isNetworkAvailable(mContext);
            needCheckNetwork = false;
        }
        observedContent.beanAmount = beanAmount;
        observedContent.orderAmount = orderAmount;
        observedContent.forceDispatch = forceDispatch;
        
        OrderManager.getInstance().notifyOrderChanged(mFragment.getType(), observedContent);
    }
    
    /**
     * Returns the shared instance after clearing it, so values from an earlier publish never carry
     * into the next one.
     */
    protected OrderManager.ObservedContent getObservedContent() {
        if (mObservedContent == null) {
            mObservedContent = new OrderManager.ObservedContent();
        }
        mObservedContent.clear();
        return mObservedContent;
    }
}
