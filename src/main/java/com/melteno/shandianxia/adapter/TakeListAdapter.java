/*
 * Renders a list of orders waiting to be picked up and sends the courier's pick-up confirmation or
 * give-up request for each one. getView fills a reusable ViewHolder per row and rebinds that
 * holder's click listeners to the current order. Confirm either shows a bar-code pop-up on
 * OrderListActivity or posts a confirm request. Give-up opens DialogActivity to collect a reason,
 * and giveUpOrder posts the chosen reason code. The context passed in must be an Activity, and for
 * the bar-code paths an OrderListActivity, because several paths cast mContext.
 */
package com.melteno.shandianxia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.DialogActivity;
import com.melteno.shandianxia.main.OrderListActivity;
import com.melteno.shandianxia.mode.Goods;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.DateUtils;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.util.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TakeListAdapter extends DetailAdapter {
    /**
     * Fills the fields inherited from DetailAdapter and loads resources once, so getView does not
     * look them up for every row. One background marks force-dispatched orders and the other marks
     * all remaining orders.
     */
    public TakeListAdapter(Context context, List<OrderBean> details) {
        this.mContext = context;
        this.mDetails = details;
        this.mInflater = LayoutInflater.from(mContext);

        Resources res = mContext.getResources();
        forceDispatchBg = res.getDrawable(R.drawable.bg_half_red);
        unForceDispatchBg = res.getDrawable(R.drawable.bg_half_blue);

        sCreateOrderTime = res.getString(R.string.create_order_time);
        sOrderId = res.getString(R.string.order_id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final because the bar-code click listener created below captures it.
        final OrderBean order = mDetails.get(position);
        ViewHolder viewHolder;

        // Standard view recycling: views are looked up only when a row is first inflated, and a
        // recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.order_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.detailList = (ListView)convertView.findViewById(R.id.order_detail_list);
            viewHolder.notifyLayout = convertView.findViewById(R.id.order_notify);
            viewHolder.notifyText = (TextView)convertView.findViewById(R.id.order_notify_text);
            viewHolder.paymentLayout = convertView.findViewById(R.id.order_detail_head_payment);
            viewHolder.forceDispatch = (TextView)convertView.findViewById(R.id.order_detail_head_force_dispatch);
            viewHolder.dailySequence = (TextView)convertView.findViewById(R.id.order_detail_head_index);
            viewHolder.paymentType = (TextView)convertView.findViewById(R.id.order_detail_head_pay_type);
            viewHolder.paymentType2 = (TextView)convertView.findViewById(R.id.order_detail_head_pay_type_big);
            viewHolder.orderId = (TextView)convertView.findViewById(R.id.order_detail_id);
            viewHolder.orderPayType = (TextView)convertView.findViewById(R.id.order_detail_pay_type);
            viewHolder.orderAddress = (TextView)convertView.findViewById(R.id.order_detail_address);
            viewHolder.orderLandmark = (TextView)convertView.findViewById(R.id.order_detail_head_landmark);
            viewHolder.call = convertView.findViewById(R.id.order_detail_root_item_call);
            viewHolder.giveUp = (Button)convertView.findViewById(R.id.order_detail_root_item_give_up);
            viewHolder.confirm = (Button)convertView.findViewById(R.id.order_detail_root_item_confirm);
            // Each inflated row gets its own goods adapter, seeded with the goods of whichever
            // order created the row.
            viewHolder.detailAdapter = new GoodsListAdapter(mContext, order.getGoodsList());
            viewHolder.barCodeLayout = convertView.findViewById(R.id.order_detail_bar_code_layout);
            viewHolder.barCodeText = (TextView)convertView.findViewById(R.id.order_detail_bar_code);
            viewHolder.barCodeShowBtn = (TextView)convertView.findViewById(R.id.show_order_bar_code);
            viewHolder.commentLayout = convertView.findViewById(R.id.order_detail_root_comment_layout);
            viewHolder.comment = (TextView) convertView.findViewById(R.id.order_detail_root_comment);
            viewHolder.amount = (TextView) convertView.findViewById(R.id.order_detail_root_amount);
            viewHolder.totalPrice = (TextView) convertView.findViewById(R.id.order_detail_root_money);
            // The three listeners live as long as the row view and only change the data they point
            // at, so no listener objects are allocated on recycling.
            viewHolder.callListener = new CallListener();
            viewHolder.giveUpListener = new GiveUpListener();
            viewHolder.confirmListener = new ConfirmListener();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
            // A recycled row still holds the previous order's goods, so the nested adapter is
            // pointed at this order's list before it is refreshed below.
            viewHolder.detailAdapter.setGoodsList(order.getGoodsList());
        }

        viewHolder.dailySequence.setText("#" + order.getDailySequence());
        // The two payment-type views are mutually exclusive: force-dispatched orders use the small
        // view plus the force-dispatch tag on the red background, and other orders use the large
        // view on the blue background.
        viewHolder.paymentType.setVisibility(order.isForceDispatch() ? View.VISIBLE : View.GONE);
        viewHolder.paymentType2.setVisibility(order.isForceDispatch() ? View.GONE : View.VISIBLE);
        viewHolder.forceDispatch.setVisibility(order.isForceDispatch() ? View.VISIBLE : View.GONE);
        Utils.setBackground(viewHolder.paymentLayout, order.isForceDispatch() ? forceDispatchBg : unForceDispatchBg);
        // Order source 1 shows the string from getTaoBaoTimeString, and every other source shows
        // getTimeSpendString. In both cases the text goes into whichever payment view is visible,
        // and the sequence number turns red only for force dispatch.
        if (order.getOrderSource() == 1) {
            if (order.isForceDispatch()) {
                viewHolder.paymentType.setText(order.getTaoBaoTimeString());
                viewHolder.dailySequence.setTextColor(Color.RED);
            } else {
                viewHolder.paymentType2.setText(order.getTaoBaoTimeString());
                viewHolder.dailySequence.setTextColor(Color.parseColor("#49598e"));
            }
        } else {
            if (order.isForceDispatch()) {
                viewHolder.paymentType.setText(order.getTimeSpendString());
                viewHolder.dailySequence.setTextColor(Color.RED);
            } else {
                viewHolder.paymentType2.setText(order.getTimeSpendString());
                viewHolder.dailySequence.setTextColor(Color.parseColor("#49598e"));
            }
        }
        // A non-empty family value means the order carries a bar code, so its text and a show
        // button are displayed. Null and "" are both treated as having no bar code.
        if (order.getFamily() != null && !order.getFamily().equals("")) {
            viewHolder.barCodeLayout.setVisibility(View.VISIBLE);
            viewHolder.barCodeText.setText(order.getFamily());
            viewHolder.barCodeShowBtn.setVisibility(View.VISIBLE);
            viewHolder.barCodeShowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrderListActivity) mContext).showPopUpBarCodeLayout(order.getFamily(), order.getOrderId(), false);
                }
            });
        } else {
            viewHolder.barCodeLayout.setVisibility(View.GONE);
        }

        viewHolder.orderPayType.setText(order.getPayTypeString());

        // The adapter is attached only once per row. After that, the refresh through
        // notifyDataSetChanged picks up the list set on recycling.
        if (viewHolder.detailList.getAdapter() != null)
            viewHolder.detailAdapter.notifyDataSetChanged();
        else
            viewHolder.detailList.setAdapter(viewHolder.detailAdapter);
        String time = DateUtils.formatDate2String(order.getOrderCreateTime());
        viewHolder.orderId.setText(sCreateOrderTime + " " + time);
        // Requires a non-null landmark here and a non-null customer below, otherwise the chained
        // calls throw.
        viewHolder.orderLandmark.setText(order.getLandmark().getLandmarkAddress());
        viewHolder.orderAddress.setText(order.getOrderAddress());

        // The listener is rebound on every call because a recycled row would otherwise dial the
        // previous order's customer.
        viewHolder.callListener.setPhone(order.getCustomer().getPhone());
        viewHolder.call.setOnClickListener(viewHolder.callListener);

        // Only stored in the listener. The give-up click ignores it and asks the user for a reason
        // through DialogActivity.
        String reason = "test";
        viewHolder.giveUpListener.setInfo(UserConfig.getInstance().getUserId(), order.getOrderId(), reason);
        viewHolder.giveUp.setOnClickListener(viewHolder.giveUpListener);

        viewHolder.confirmListener.setOrderId(order.getOrderId(), order.getFamily());
        viewHolder.confirm.setOnClickListener(viewHolder.confirmListener);

        if (!TextUtils.isEmpty(order.getComments())) {
            viewHolder.commentLayout.setVisibility(View.VISIBLE);
            viewHolder.comment.setText(order.getComments());
        } else {
            viewHolder.commentLayout.setVisibility(View.GONE);
        }

        // The piece count is the sum of getBuyAmount over all goods, not the number of goods
        // lines. For example, goods with amounts 2 and 3 give 5.
        int amount = 0;
        for (Goods goods : order.getGoodsList()) {
            amount += goods.getBuyAmount();
        }
        viewHolder.amount.setText("共" + amount + "件");
        // The total price is divided by 100 as a float, so 1250 is shown as 12.5. Values like 1200
        // are shown as 12.0.
        viewHolder.totalPrice.setText("¥" + order.getTotalPrice()/100f);

        return convertView;
    }

    /**
     * Identifies this adapter to the DetailAdapter base. This subclass always reports 1.
     */
    @Override
    public int getBaseFragmentId() {
        return 1;
    }

    /**
     * Launches the reason picker for an order. The order id travels in the intent so it can come
     * back with the result. The reasons array is wrapped by Arrays.asList, which returns a
     * serializable List, and is passed together with the dialog's title and button texts.
     */
    private void startActivityForReason(long orderId) {
        Resources res = mContext.getResources();

        Intent intent = new Intent("com.melteno.shandiaxia.reasonSelect");
        intent.setClass(mContext, DialogActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("title", res.getString(R.string.give_up_order_title));
        intent.putExtra("cancel", res.getString(R.string.give_up_order_cancel));
        intent.putExtra("ok", res.getString(R.string.give_up_order_ok));
        intent.putExtra("reason", (Serializable)Arrays.asList(res.getStringArray(R.array.give_up_order_reasons)));

        ((Activity)mContext).startActivityForResult(intent, DetailAdapter.TakeListCode);
    }

    /**
     * Posts a give-up request as a URL-encoded form. The courierId form field is filled from
     * UserConfig's current user id, not from the courierId argument. The response and error
     * listeners receive the order id so they can tell which order the reply belongs to.
     */
    public void giveUpOrder(long courierId, long orderId, String reason, int code) {
        String url = "https://www.courier-service.example/logistics/courier/giveup/order";

        HashMap<String, String> params = new HashMap<>();
        params.put("courierId", String.valueOf(UserConfig.getInstance().getUserId()));
        params.put("orderId", String.valueOf(orderId));
        params.put("code", String.valueOf(code));
        params.put("codeDesc", reason);

        Response.Listener responseListener = new ResponseListener<>(orderId);
        Response.ErrorListener errorListener = new ErrorListener(orderId);

        CommonRequest request = new CommonRequest<>(mContext, Request.Method.POST,
                url, null, null, responseListener, errorListener);
        // Content type must match setParams: the params are sent as form fields rather than a JSON
        // body.
        request.setParams(params);
        request.setContentType(CommonRequest.CONTENT_TYPE_X_FORM);

        AppController.getInstance().addToRequestQueue(request, mContext);
    }

    /**
     * Sends the same confirm request as ConfirmListener's no-bar-code branch. It takes the order
     * id directly and skips the bar-code check.
     */
    public void confirmTakeGoods(long orderId) {
        String courierId = String.valueOf(UserConfig.getInstance().getUserId());
        String orderIdString = String.valueOf(orderId);

        // Courier and order ids are placed in the URL built by Common, so the POST has no body or
        // params.
        String url = Common.getConfirmOrderUrl(courierId, orderIdString);

        Response.Listener responseListener = new ResponseListener<>(orderId);
        Response.ErrorListener errorListener = new ErrorListener(orderId);

        CommonRequest request = new CommonRequest<>(
                mContext, Request.Method.POST, url, null, null,
                responseListener, errorListener
        );

        AppController.getInstance().addToRequestQueue(request, mContext);
    }

    /**
     * Holds a row's views, its nested goods adapter and its reusable listeners. It is stored as
     * the row view's tag.
     */
    private static class ViewHolder {
        ListView detailList;
        View notifyLayout;
        TextView notifyText;
        View paymentLayout;
        TextView forceDispatch;
        TextView paymentType;
        TextView paymentType2;
        TextView orderId;
        TextView orderPayType;
        TextView orderAddress;
        TextView orderLandmark;
        TextView dailySequence;
        View barCodeLayout;
        View call;
        Button giveUp;
        Button confirm;
        GoodsListAdapter detailAdapter;
        CallListener callListener;
        TextView barCodeText;
        TextView barCodeShowBtn;
        GiveUpListener giveUpListener;
        ConfirmListener confirmListener;
        View commentLayout;
        TextView comment;
        TextView amount;
        TextView totalPrice;
    }

    /**
     * Row-scoped confirm handler whose order id and family are overwritten on each getView call
     * for that row.
     */
    private class ConfirmListener implements View.OnClickListener {
        long orderId;

        String family;

        private void setOrderId(long orderId, String family) {
            this.orderId = orderId;
            this.family = family;
        }

        @Override
        public void onClick(View v) {
            // An order with a bar-code family is confirmed through the OrderListActivity pop-up
            // with the confirm flag set to true. Orders without one are confirmed immediately by a
            // direct POST.
            if (family != null && !family.equals("")) {
                ((OrderListActivity) mContext).showPopUpBarCodeLayout(family, orderId, true);
            } else {
                String courierId = String.valueOf(UserConfig.getInstance().getUserId());
                String orderIdString = String.valueOf(orderId);

                String url = Common.getConfirmOrderUrl(courierId, orderIdString);

                Response.Listener responseListener = new ResponseListener<>(orderId);
                Response.ErrorListener errorListener = new ErrorListener(orderId);

                CommonRequest request = new CommonRequest<>(
                        mContext, Request.Method.POST, url, null, null,
                        responseListener, errorListener
                );

                AppController.getInstance().addToRequestQueue(request, mContext);
            }
        }
    }

    /**
     * Row-scoped give-up handler. setInfo stores a courier id and reason, but onClick uses only
     * the order id.
     */
    private class GiveUpListener implements View.OnClickListener {
        long courierId;
        long orderId;
        String reason;

        private void setInfo(long courierId, long orderId, String reason) {
            this.courierId = courierId;
            this.orderId = orderId;
            this.reason = reason;
        }

        @Override
        public void onClick(View v) {
            startActivityForReason(orderId);
        }
    }
}
