/*
 * Base list adapter for order beans that leaves row rendering to subclasses and handles shared
 * bookkeeping. Whenever the data set is announced as changed, it sums order counts and
 * force-dispatch flags and reports them to an optional OrderContentListener. Network callbacks
 * carry an order id. A success response whose status is true removes that order, which refreshes
 * both the view and the listener's totals, while an error goes through the inherited
 * CommonErrorListener handling and then the onErrorDelivered hook. Two helpers keep a per-order
 * elapsed time in seconds.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.mode.OrderContentListener;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonResponse;
import com.melteno.shandianxia.util.L;

import java.util.List;

public abstract class DetailAdapter extends BaseAdapter{
    public static int TakeListCode = 0;
    public static int DispatchListCode = 1;
    // 出货确认
    public static int DispatchConfirmGoods = 2;
    protected List<OrderBean> mDetails;
    protected LayoutInflater mInflater;
    protected OrderContentListener mListener;
    protected Context mContext;
    protected String sCreateOrderTime;
    protected String sGiveUpTime;
    protected String sOrderId;
    protected Drawable unForceDispatchBg;
    protected Drawable forceDispatchBg;

    @Override
    public int getCount() {
        // A null list is treated as empty, so the view shows no rows instead of failing.
        return mDetails == null ? 0 : mDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return mDetails == null ? null : mDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and -1 is returned only when no list is set.
        return mDetails == null ? -1L : position;
    }

    public void setDetails(List<OrderBean> details) {
        // Stores the caller's list reference itself, so later removals and time updates act on
        // that list; call notifyDataSetChanged afterwards to redraw.
        this.mDetails = details;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * 设置刷新状态的监听器
     * @param listener
     */
    public void setContentListener(OrderContentListener listener) {
        this.mListener = listener;
    }

    /**
     * 想要直接切换Top bar ，就必须指定 Fragment 的id
     * @return
     */
    public int getBaseFragmentId() {
        // Returns -1 by default; subclasses that need to switch the top bar override this with
        // their fragment id.
        return -1;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(mListener != null) {
            // Example: two beans with 2 and 3 orders, one of them marked force dispatch, report
            // beanAmount 2, orderAmount 5 and forceDispatch 1.
            int beanAmount = mDetails != null ? mDetails.size() : 0;
            int orderCount = 0;
            int forceDispatch = 0;
            for (int i = 0; mDetails != null && i < mDetails.size(); i++) {
                OrderBean bean = mDetails.get(i);
                orderCount += bean.getOrderNumbers();
                if(bean.isForceDispatch()) {
                    forceDispatch++;
                }
            }
            OrderManager.ObservedContent content = new OrderManager.ObservedContent();
            content.beanAmount = beanAmount;
            content.orderAmount = orderCount;
            content.forceDispatch = forceDispatch;
            mListener.onContentChanged(-1, content);
        }
    }

    protected class ResponseListener<T> implements Response.Listener<T>{
        private long orderId;

        protected ResponseListener(long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onResponse(T response) {
            // The cast assumes the request was built with a CommonResponse type; any other T
            // throws ClassCastException here.
            CommonResponse result = (CommonResponse)response;
            onResponseDelivered(orderId, result);
        }
    }

    protected void onResponseDelivered(long id, CommonResponse response) {
        // A false status leaves the order in the list and gives no other feedback.
        if (response.getStatus()){
            removeOrder(id);
        }
    }

    protected class ErrorListener extends CommonErrorListener {
        protected long orderId;

        protected ErrorListener(long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Runs the two-argument handler inherited from CommonErrorListener with the adapter's
            // context first, then the per-order hook.
            onErrorResponse(mContext, error);
            onErrorDelivered(orderId, error);
        }
    }

    /**
     * opens the dialer with the given phone number
     */
    protected class CallListener implements View.OnClickListener{
        private String phoneNumber;

        public void setPhone(String phone) {
            phoneNumber = phone;
        }

        @Override
        public void onClick(View v) {
            // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            // Needed when mContext is not an Activity, because starting an activity from any other
            // context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * when trying to access server failed, call this method
     * @param id
     * @param error
     */
    protected void onErrorDelivered(long id, VolleyError error) {
        L.d("orderId:" + id + ",error:" + error);
    }

    /**
     * if success remove, otherwise not
     * @param orderId
     * @return
     */
    protected boolean removeOrder(long orderId) {
        boolean result = false;
        // Only the first order with a matching id is removed. The break right after removal also
        // stops the for-each from advancing over the changed list, which would throw
        // ConcurrentModificationException on the usual list types.
        for (OrderBean order : mDetails) {
            if (order.getOrderId() == orderId) {
                mDetails.remove(order);
                // Redraws the rows and re-reports the totals to the listener.
                notifyDataSetChanged();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 把指定的订单号编辑框的颜色修改成灰色，不允许修改任何内容
     * @param orderId
     * @return
     */
    protected boolean setCodeEditGray(long orderId) {
        boolean result = false;
        // Marks only the first matching order, and returns false when no order has this id.
        for(OrderBean order : mDetails) {
            if (order.getOrderId() == orderId) {
                order.setGrayed(true);
                notifyDataSetChanged();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 计算时间差
     */

    public void getTimeSpend(){
        // Both times are cut to whole seconds before subtracting; for example, now 1,000,090,500
        // ms and created 1,000,000,999 ms give 1,000,090 - 1,000,000 = 90 s.
        long nowTime = System.currentTimeMillis()/1000;
        for (int i=0;i<mDetails.size();i++){
            long goodsTime = mDetails.get(i).getOrderCreateTime()/1000;
            long timeDif =nowTime - goodsTime;
            mDetails.get(i).setTimeSpend(timeDif);
        }

    }


    public void addTimeSelf(){
        // Adds exactly one to each stored value, in the seconds unit set by getTimeSpend; it does
        // not read the clock, so the values stay true only if this runs once per second.
        for (int i=0;i<mDetails.size();i++){
            long timeSpend = mDetails.get(i).getTimeSpend();
            timeSpend++;
            mDetails.get(i).setTimeSpend(timeSpend);
        }
    }

}
