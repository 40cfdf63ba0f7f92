/*
 * Lists one shop's orders inside a GetOrderAdapter row and sends grab requests for them. Each row
 * shows an urgent, normal or selected icon, plus a grab button whose text and clickability come
 * from the parent's statusMap. A grab marks the ids as in progress, redraws, then posts them as
 * JSON. The reply is parsed into GrabOrderResponse and handled by the parent adapter, while a
 * failed request removes the in-progress marks again. setParentAdapter must be called before
 * getView or grabAll, since both read the parent's map and labels.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.network.CommonResponse;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.UserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderDetailAdapter extends DetailAdapter{

    private boolean allSelected = false;
    private GetOrderAdapter mParentAdapter;
    private Drawable urgent, normal, selected;
    /**
     * Sent with every grab request to mark the body as JSON.
     */
    private Map<String,String> header = new HashMap<>();

    public GetOrderDetailAdapter(Context context, List<OrderBean> details){
        mContext = context;
        mDetails = details;
        mInflater = LayoutInflater.from(context);
        Resources res = mContext.getResources();
        urgent = res.getDrawable(R.drawable.ic_urgent_order);
        normal = res.getDrawable(R.drawable.ic_location);
        selected = res.getDrawable(R.drawable.ic_selected);
        header.put("Content-Type", "application/json");
    }

    public void setParentAdapter(GetOrderAdapter adapter){
        mParentAdapter = adapter;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView =  mInflater.inflate(R.layout.get_order_detail, null);
            viewHolder = new ViewHolder();

            viewHolder.container = convertView.findViewById(R.id.get_order_detail_container);
            viewHolder.status = (ImageView) convertView.findViewById(R.id.get_order_detail_status);
            viewHolder.address = (TextView) convertView.findViewById(R.id.get_order_detail_address);
            viewHolder.customer = (TextView) convertView.findViewById(R.id.get_order_detail_customer);
            viewHolder.phone = (TextView) convertView.findViewById(R.id.get_order_detail_phone);
            viewHolder.grabOrder = (Button) convertView.findViewById(R.id.get_order_detail_grab_order);
            viewHolder.grabOrder.setVisibility(View.VISIBLE);
            viewHolder.listener = new GrabOrderListener();
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        OrderBean order = mDetails.get(position);

        // An order whose age exceeds 15 * 60 * 1000 = 900000 in its timestamp units gets the
        // urgent icon. For example, sent at 1,000,000 with now at 1,950,000 gives 950,000, which
        // is over the limit.
        long time = order.getNowTime() - order.getOrderSendTime();
        // While select-all is on, every row shows the selected icon instead of its age icon.
        if(allSelected){
            viewHolder.status.setImageDrawable(selected);
        }else{
            viewHolder.status.setImageDrawable(time > 15 * 60 * 1000? urgent : normal);
        }
        String status = mParentAdapter.statusMap.get(order.getOrderId());
        View container = viewHolder.container;
        // Rows whose grab has finished, whether it failed or succeeded, are dimmed to half
        // opacity. Rows still in progress stay opaque.
        container.setAlpha(mParentAdapter.grabFail.equals(status) || mParentAdapter.grabSuccess.equals(status) ? 0.5f : 1.0f);
        // Any status label replaces the grab text and removes the click listener, so a grabbing,
        // grabbed or failed order cannot be sent by tapping. Failed ones are resent only through
        // grabAll.
        if(!TextUtils.isEmpty(status)){
            viewHolder.grabOrder.setText(status);
            viewHolder.grabOrder.setOnClickListener(null);
        }else{
            viewHolder.grabOrder.setText(mParentAdapter.grab);
            // The holder's single listener is pointed at the order now bound, because recycled
            // rows reuse it.
            viewHolder.listener.setOrderId(order.getOrderId());
            viewHolder.grabOrder.setOnClickListener(viewHolder.listener);
        }
        viewHolder.address.setText(order.getOrderAddress());
        viewHolder.phone.setText(order.getCustomer().getPhone());
        viewHolder.customer.setText(order.getCustomer().getBuyerNick());


        return convertView;
    }

    public void setAllSelected(boolean isSelected){
        allSelected = isSelected;
        notifyDataSetChanged();
    }

    public void grabAll() {
        List<Long> orderList = new ArrayList<>();
        String status;
        for(OrderBean order: mDetails){
            status = mParentAdapter.statusMap.get(order.getOrderId());
            // Orders that are grabbed or in progress are skipped. Orders with no status, where
            // equals on null is false, or with a failed one are sent again.
            if(!mParentAdapter.grabSuccess.equals(status) && !mParentAdapter.grabbing.equals(status)){
                orderList.add(order.getOrderId());
            }

        }
        grabOrder(orderList);
    }

    private void grabOrder(final List<Long> orderIds){
        JSONArray ordersValue = new JSONArray();
        for(Long id: orderIds){
            ordersValue.put(id);
            // The ids are marked as grabbing and redrawn before the request goes out, which
            // removes their buttons' listeners so a second tap cannot resend them.
            mParentAdapter.statusMap.put(id, mParentAdapter.grabbing);
        }

        notifyDataSetChanged();
        Map<String, Object> map = new HashMap<>();
        map.put("courierId", UserConfig.getInstance().getUserId());
        map.put("orders", ordersValue);


        JSONObject params = new JSONObject(map);

        // Responses go to the parent adapter, whose onResponse records success and failure per id.
        CommonRequest<GrabOrderResponse> commonRequest =
                new CommonRequest<>(mContext, Request.Method.POST, "https://www.courier.example/logistics/courier/grab/orders", params.toString(), GrabOrderResponse.class, mParentAdapter, new CommonErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves the ids free to be grabbed again.
                for(Long id: orderIds){
                    mParentAdapter.statusMap.remove(id);
                }
                notifyDataSetChanged();
                onErrorResponse(mContext, error);
            }
        });
        commonRequest.setHeader(header);
        AppController.getInstance().addToRequestQueue(commonRequest, mContext);
    }

    /**
     * Used by the row buttons. It wraps the one id so it takes the same route as grabAll.
     */
    private void grabOrder(long orderId){

        List<Long> orderList = new ArrayList<>();
        orderList.add(orderId);
        grabOrder(orderList);
    }

    private static class ViewHolder {
        View container;
        ImageView status;
        TextView address;
        TextView customer;
        TextView phone;
        Button grabOrder;
        GrabOrderListener listener;
    }

    public static class GrabOrderResponse extends CommonResponse {
        List<Long> failure = new ArrayList<Long>();
        List<Long> success = new ArrayList<Long>();
        /**
         * Reads the entry object's failure and success arrays of order ids. Each value is parsed
         * from its string form, so both numbers and numeric strings work. On a JSONException the
         * lists keep what was read before it; for example, a missing success array leaves success
         * empty.
         */
        public GrabOrderResponse(String json) {
            try {
                JSONObject data = new JSONObject(json);
                this.fromJson(data);
                JSONObject entry = data.getJSONObject("entry");
                JSONArray fail = entry.getJSONArray("failure");
                for(int i = 0;i < fail.length();i++){
                    failure.add(Long.parseLong(fail.get(i)+""));
                }

                JSONArray su = entry.getJSONArray("success");
                for(int i = 0;i < su.length();i++){
                    success.add(Long.parseLong(su.get(i)+""));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class GrabOrderListener implements View.OnClickListener{
        /**
         * Starts at -1 and is overwritten at each bind before the listener is attached.
         */
        private long orderId = -1;

        public void setOrderId(long id){
            orderId = id;
        }

        @Override
        public void onClick(View v) {
            grabOrder(orderId);
        }
    }
}
