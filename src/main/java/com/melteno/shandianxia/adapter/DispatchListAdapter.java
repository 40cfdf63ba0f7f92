/*
 * Shows orders that are out for delivery as list rows and sends the courier's delivery actions to
 * the server. getView binds each OrderBean into a recycled row whose ViewHolder keeps per-row
 * click listeners; each bind loads them with the current order's id, price and contact details.
 * Confirm and give-up clicks start activities for a result through the context, so that context
 * must be an Activity, and an OrderListActivity whenever a bar code is shown. The received button
 * asks the DispatchListener to show a popup. sendCode, giveUp and confirm queue POST requests
 * whose listeners report back through the same DispatchListener and the inherited DetailAdapter
 * callbacks.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.OrderListActivity;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.mode.data.SendCodeRes;
import com.melteno.shandianxia.network.CommonError;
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

public class DispatchListAdapter extends DetailAdapter{

    public DispatchListener mListener;

    /**
     * Fills the fields inherited from DetailAdapter: the list keeps this exact List reference, and
     * the two backgrounds and two strings are loaded once here for every row to share.
     */
    public DispatchListAdapter(Context context, List<OrderBean> details){
        mContext = context;
        mDetails = details;

        mInflater = LayoutInflater.from(mContext);

        Resources res = mContext.getResources();
        forceDispatchBg = res.getDrawable(R.drawable.bg_half_red);
        unForceDispatchBg = res.getDrawable(R.drawable.bg_half_blue);
        sCreateOrderTime = res.getString(R.string.create_order_time);
        sOrderId = res.getString(R.string.order_id);
    }

    /**
     * The listener stays null until this is called, so received clicks do nothing before then. The
     * code-check response listeners call it without a null check, so it must be set before
     * sendCode is used.
     */
    public void setDispatchListener(DispatchListener listener){
        this.mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final OrderBean order = mDetails.get(position);

        if(convertView == null){
            // Runs only when the list has no view to recycle. Everything looked up or created in
            // this branch lives as long as the row view, including one goods adapter and one set
            // of click listeners.
            convertView = mInflater.inflate(R.layout.dispatch_list_item,null);

            viewHolder = new ViewHolder();
            viewHolder.paymentLayout = convertView.findViewById(R.id.order_detail_head_payment);
            viewHolder.forceDispatch = (TextView)convertView.findViewById(R.id.order_detail_head_force_dispatch);
            viewHolder.dailySequence = (TextView)convertView.findViewById(R.id.order_detail_head_index);
            viewHolder.paymentType = (TextView)convertView.findViewById(R.id.order_detail_head_pay_type);
            viewHolder.paymentType2 = (TextView)convertView.findViewById(R.id.order_detail_head_pay_type_big);

            viewHolder.orderTime = (TextView)convertView.findViewById(R.id.order_detail_id);
            viewHolder.orderIdText = (TextView)convertView.findViewById(R.id.order_detail_head_landmark);
            viewHolder.orderId = (TextView)convertView.findViewById(R.id.order_detail_address);
            viewHolder.orderPayType = (TextView)convertView.findViewById(R.id.order_detail_pay_type);
            viewHolder.orderStatus = (ImageView)convertView.findViewById(R.id.get_order_detail_status);
            viewHolder.orderAddress = (TextView)convertView.findViewById(R.id.get_order_detail_address);
            viewHolder.customer = (TextView)convertView.findViewById(R.id.get_order_detail_customer);
            viewHolder.phone = (TextView)convertView.findViewById(R.id.get_order_detail_phone);
            View grab = convertView.findViewById(R.id.get_order_detail_grab_order);
            // The grab button is hidden once, when the row is built, and nothing below shows it
            // again.
            grab.setVisibility(View.GONE);
            viewHolder.call = convertView.findViewById(R.id.order_detail_root_item_call);
            viewHolder.giveUp = (TextView)convertView.findViewById(R.id.order_detail_root_item_give_up);
            viewHolder.giveUp.setText("用户拒收");
            viewHolder.confirm = (TextView)convertView.findViewById(R.id.order_detail_root_item_confirm);
            viewHolder.confirm.setText("确认送达");
            viewHolder.received = (TextView)convertView.findViewById(R.id.order_detail_root_item_received);

            viewHolder.barCodeLayout = convertView.findViewById(R.id.order_detail_bar_code_layout);
            viewHolder.barCodeText = (TextView)convertView.findViewById(R.id.order_detail_bar_code);
            viewHolder.barCodeShowBtn = (TextView)convertView.findViewById(R.id.show_order_bar_code);

            viewHolder.commentLayout = convertView.findViewById(R.id.order_detail_root_comment_layout);
            viewHolder.comment = (TextView)convertView.findViewById(R.id.order_detail_root_comment);
            viewHolder.totalPrice = (TextView)convertView.findViewById(R.id.order_detail_root_money);

            viewHolder.goodsList = (ListView)convertView.findViewById(R.id.dispatch_detail_list);
            // The goods adapter starts on the goods of whichever order first inflates this row.
            // Recycled rows repoint it in the else branch below.
            viewHolder.detailAdapter = new GoodsListAdapter(mContext,order.getGoodsList());

            // Each row gets one listener of each kind. They are never replaced, only reloaded
            // through their setters on every bind, so a click always acts on the order shown at
            // that moment.
            viewHolder.callListener = new CallListener();
            viewHolder.giveUpListener = new GiveUpListener();
            viewHolder.confirmListener = new ConfirmListener();
            viewHolder.receivedListener = new ReceivedListener();

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
            // A recycled row keeps the goods adapter created for whichever order first inflated
            // it; here it is pointed at this order's goods list, and the refresh happens further
            // down.
            viewHolder.detailAdapter.setGoodsList(order.getGoodsList());
        }

        // The daily sequence is shown with a leading hash, for example 17 becomes "#17". Its
        // colour is set in the branches below: red for forced dispatch, otherwise a fixed blue.
        viewHolder.dailySequence.setText("#" + order.getDailySequence());

        // Exactly one of the two payment-type views is visible, chosen by the force-dispatch flag.
        // The branches below write the time text only into the visible one, and the other keeps
        // its old text.
        viewHolder.paymentType.setVisibility(order.isForceDispatch()?View.VISIBLE:View.GONE);
        viewHolder.paymentType2.setVisibility(order.isForceDispatch()?View.GONE:View.VISIBLE);
        viewHolder.forceDispatch.setVisibility(order.isForceDispatch() ? View.VISIBLE : View.GONE);
        Utils.setBackground(viewHolder.paymentLayout,order.isForceDispatch()?forceDispatchBg:unForceDispatchBg);
        // order source 1: Taobao order
        if(order.getOrderSource() == 1){
            if(order.isForceDispatch()){
                viewHolder.paymentType.setText(order.getTaoBaoTimeString());
                viewHolder.dailySequence.setTextColor(Color.RED);
            }else {
                viewHolder.paymentType2.setText(order.getTaoBaoTimeString());
                viewHolder.dailySequence.setTextColor(Color.parseColor("#49598e"));
            }
        }else {
            if (order.isForceDispatch()){
                viewHolder.paymentType.setText(order.getTimeSpendString());
                viewHolder.dailySequence.setTextColor(Color.RED);
            }else {
                viewHolder.paymentType2.setText(order.getTimeSpendString());
                viewHolder.dailySequence.setTextColor(Color.parseColor("#49598e"));
            }
        }

        // A null or empty family value hides the whole bar code block. Only a non-empty value
        // shows it, with a fresh click listener that captures this order.
        if(order.getFamily() == null || order.getFamily().equals("")){
            viewHolder.barCodeLayout.setVisibility(View.GONE);
        }else {
            viewHolder.barCodeLayout.setVisibility(View.VISIBLE);
            viewHolder.barCodeText.setText(order.getFamily());
            // On a recycled row whose order has no bar code, the old listener stays attached, but
            // its layout is GONE so it cannot be clicked.
            viewHolder.barCodeShowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrderListActivity) mContext).showPopUpBarCodeLayout(order.getFamily(), order.getOrderId(), false);
                }
            });
        }

        viewHolder.orderPayType.setText(order.getPayTypeString());
        // The first bind of a row attaches the goods adapter. Later binds reuse it and only notify
        // it, because setGoodsList in the recycle branch has already swapped in the new order's
        // items.
        if(viewHolder.goodsList.getAdapter() != null)
            viewHolder.detailAdapter.notifyDataSetChanged();
        else
            viewHolder.goodsList.setAdapter(viewHolder.detailAdapter);

        String time = DateUtils.formatDate2String(order.getOrderCreateTime());
        // The view held in orderTime shows the external order id, and the view held in orderId
        // shows the creation-time label followed by the formatted time. The landmark label is
        // hidden.
        viewHolder.orderTime.setText(order.getOutOrderId());
        viewHolder.orderIdText.setVisibility(View.GONE);
        viewHolder.orderId.setText(sCreateOrderTime + " " + time);
        viewHolder.orderAddress.setText(order.getOrderAddress());
        viewHolder.customer.setText(order.getCustomer().getBuyerNick());
        // The total is stored in hundredths. It is cast to float before dividing, so 1250 shows as
        // "¥12.5" and 1200 as "¥12.0", with no rounding to two decimals.
        viewHolder.totalPrice.setText("¥" + (float)order.getTotalPrice() / 100);
        viewHolder.phone.setText(order.getCustomer().getPhone());
        viewHolder.callListener.setPhone(order.getCustomer().getPhone());
        viewHolder.call.setOnClickListener(viewHolder.callListener);

        // The confirm listener receives the same hundredths-to-units conversion as the total text,
        // together with the pay type that decides which dialog it opens.
        viewHolder.confirmListener.setOrderId(order.getOrderId());
        viewHolder.confirmListener.setTotalPrice(((float)order.getTotalPrice() / 100));
        viewHolder.confirmListener.setPayType(order.getPayType());
        viewHolder.confirmListener.setUserName(order.getCustomer().getBuyerNick());
        viewHolder.confirmListener.setUserPhone(order.getCustomer().getPhone());
        viewHolder.confirm.setOnClickListener(viewHolder.confirmListener);

        viewHolder.giveUpListener.setOrderId(order.getOrderId());
        viewHolder.giveUp.setOnClickListener(viewHolder.giveUpListener);
        viewHolder.receivedListener.setOrderId(order.getOrderId());
        viewHolder.received.setOnClickListener(viewHolder.receivedListener);
        // A grayed order keeps its received listener but is made unclickable and given the gray
        // background. Both state and background are reset on every bind, because rows are recycled
        // between grayed and normal orders.
        if(order.isGrayed()){
            viewHolder.received.setClickable(false);
            viewHolder.received.setBackgroundResource(R.drawable.his_btn);
        }else {
            viewHolder.received.setClickable(true);
            viewHolder.received.setBackgroundResource(R.drawable.bg_blue);
        }

        // TextUtils.isEmpty treats both null and "" as no comment, which hides the comment block.
        if(!TextUtils.isEmpty(order.getComments())) {
            viewHolder.commentLayout.setVisibility(View.VISIBLE);
            viewHolder.comment.setText(order.getComments());
        }
        else
            viewHolder.commentLayout.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getBaseFragmentId() {
        return 2;
    }

    private static class ViewHolder {
        View paymentLayout;
        TextView forceDispatch;
        TextView paymentType;
        TextView paymentType2;
        TextView dailySequence;
        TextView orderTime;
        TextView orderPayType;
        TextView orderIdText;
        TextView orderId;
        ImageView orderStatus;
        TextView orderAddress;
        TextView customer;
        TextView phone;
        View call;
        TextView giveUp;
        TextView confirm;
        TextView received;
        View commentLayout;
        TextView comment;
        TextView totalPrice;
        ListView goodsList;

        View barCodeLayout;
        TextView barCodeText;
        TextView barCodeShowBtn;

        GoodsListAdapter detailAdapter;
        CallListener callListener;
        GiveUpListener giveUpListener;
        ConfirmListener confirmListener;
        ReceivedListener receivedListener;
    }

    /**
     * Holds the id of the order on screen for its row and opens the reason picker for that order.
     */
    private class GiveUpListener implements View.OnClickListener{
        long orderId;

        @Override
        public void onClick(View v) {
            startActivityForReason(orderId);
        }

        private void setOrderId(long id){
            this.orderId = id;
        }
    }

    /**
     * Collects the fields the confirmation dialog needs. All setters are called on every bind
     * before the listener is attached.
     */
    private class ConfirmListener implements View.OnClickListener{
        long orderId;
        float totalPrice;
        int payType;
        String name;
        String phone;

        @Override
        public void onClick(View v) {

            // pay type 3: the courier collects the money, so the amount is shown
            if(payType == 3){
                Intent intent = new Intent("com.melteno.shandiaxia.confirm.dialog");
                intent.putExtra("showType", 0);
                intent.putExtra("orderId", orderId);
                intent.putExtra("money",totalPrice);
                intent.putExtra("userName",name);
                intent.putExtra("userPhone",phone);
                ((Activity)mContext).startActivityForResult(intent, DispatchConfirmGoods);
            }else {
                // showType 1 leaves out the money extra, so the dialog gets no amount for pay
                // types other than 3.
                Intent intent = new Intent("com.melteno.shandiaxia.confirm.dialog");
                intent.putExtra("showType", 1);
                intent.putExtra("orderId",orderId);
                intent.putExtra("userName",name);
                intent.putExtra("userPhone",phone);
                ((Activity)mContext).startActivityForResult(intent, DispatchConfirmGoods);
            }
        }

        private void setOrderId(long id){
            this.orderId = id;
        }

        private void setTotalPrice(float price){
            this.totalPrice = price;
        }

        private void setPayType(int type){
            this.payType = type;
        }

        public void setUserName(String n){
            name = n;
        }

        public void setUserPhone(String p){
            phone = p;
        }
    }

    /**
     * Only forwards the click to the DispatchListener as a popup request. Nothing happens if no
     * listener has been set.
     */
    private class ReceivedListener implements View.OnClickListener{
        long orderId;

        @Override
        public void onClick(View v) {
            if(mListener != null){
                mListener.showPopup(orderId);
            }
        }

        private void setOrderId(long id){
            this.orderId = id;
        }
    }


    /**
     * Opens the reason-selection activity with the dispatch flag, the order id, localized title
     * and button texts, and the reason list. The host Activity receives the result under
     * DetailAdapter.DispatchListCode.
     */
    private void startActivityForReason(long orderId){
        Resources res = mContext.getResources();
        Intent intent = new Intent("com.melteno.shandiaxia.reasonSelect");
        intent.putExtra("dispatch", true);
        intent.putExtra("orderId", orderId);
        intent.putExtra("title", res.getString(R.string.give_up_goods_title));
        intent.putExtra("cancel",res.getString(R.string.give_up_goods_cancel));
        intent.putExtra("ok",res.getString(R.string.give_up_goods_ok));

        // Arrays.asList returns a serializable List, so the string array resource can travel as a
        // Serializable extra.
        intent.putExtra("reason", (Serializable) Arrays.asList(res.getStringArray(R.array.give_up_goods_reasons)));
        ((Activity)mContext).startActivityForResult(intent,DetailAdapter.DispatchListCode);
    }

    /**
     * Posts the delivery code as form fields with the current courier id and order id. The reply
     * is parsed into SendCodeRes, and the request is queued under this adapter's context.
     */
    public void sendCode(long orderId, String code){
        String getCodeUri = "https://www.shop.example/logistics/courier/check/deliveryCode";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("courierId",String.valueOf(UserConfig.getInstance().getUserId()));
        params.put("orderId", String.valueOf(orderId));
        params.put("deliveryCode",code);
        // Both listeners capture orderId, so a reply is matched to its order even if the row has
        // since been rebound.
        Response.Listener<SendCodeRes> responseListener = new ReceivedResponseListener(orderId);
        Response.ErrorListener errorListener = new ReceivedErrorListener(orderId);
        CommonRequest<SendCodeRes> getCodeRequest = new CommonRequest<>(mContext,Request.Method.POST, getCodeUri, null, SendCodeRes.class,
                responseListener, errorListener);
        getCodeRequest.setParams(params);
        getCodeRequest.setContentType(CommonRequest.CONTENT_TYPE_X_FORM);
        AppController.getInstance().addToRequestQueue(getCodeRequest,mContext);
    }

    /**
     * Uses the raw Response.Listener type and casts the result to SendCodeRes, the class passed to
     * the request in sendCode.
     */
    private class ReceivedResponseListener implements Response.Listener{
        private long orderId;

        ReceivedResponseListener(long id) {
            this.orderId = id;
        }

        @Override
        public void onResponse(Object response) {
            SendCodeRes result = (SendCodeRes)response;
            // A true status closes the popup and calls setCodeSendStatus(false). A false status
            // leaves the popup open.
            if (result.getStatus()) {
                mListener.hidePopup();
                mListener.setCodeSendStatus(false);
            }
            // onResponseDelivered, inherited from DetailAdapter, runs for every parsed reply,
            // successful or not.
            onResponseDelivered(orderId,result);
        }
    }

    /**
     * Adds code-check handling on top of the inherited error handling for the same order id.
     */
    private class ReceivedErrorListener extends ErrorListener{
        protected ReceivedErrorListener(long id) {
            super(id);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The inherited handling runs first. The extra steps below apply only when the error
            // is a CommonError.
            super.onErrorResponse(volleyError);
            if(volleyError instanceof CommonError){
                mListener.showErrorInfo(((CommonError) volleyError).getMessage());
                mListener.setCodeSendStatus(false);
                // The error's response is cast to SendCodeRes, and isEntry is then read from it
                // without a null check.
                SendCodeRes res = (SendCodeRes)((CommonError) volleyError).getResponse();

                // When isEntry is false, the popup is closed and setCodeEditGray marks this
                // order's code entry as gray. Otherwise the popup stays open with the error shown.
                if(!res.isEntry()){
                    mListener.hidePopup();
                    setCodeEditGray(orderId);
                }
            }
        }
    }

    /**
     * Posts the chosen reason's code and text as form fields with the courier and order ids. The
     * reply goes to DetailAdapter's generic ResponseListener and ErrorListener for this order, and
     * no response class is given to the request.
     */
    public void giveUp(long orderId,String reason,int reasonCode){
        String url = "https://www.shop.example/logistics/courier/giveupconfirm/order";
        HashMap<String,String> params = new HashMap<>();
        params.put("courierId",String.valueOf(UserConfig.getInstance().getUserId()));
        params.put("orderId",String.valueOf(orderId));
        params.put("code",String.valueOf(reasonCode));
        params.put("codeDesc",reason);

        Response.Listener<SendCodeRes> responseListener = new ResponseListener<>(orderId);
        Response.ErrorListener errorListener = new ErrorListener(orderId);
        CommonRequest<SendCodeRes> confirmRequest = new CommonRequest<>(mContext,Request.Method.POST, url, null, null,
                responseListener, errorListener);
        confirmRequest.setParams(params);
        confirmRequest.setContentType(CommonRequest.CONTENT_TYPE_X_FORM);
        AppController.getInstance().addToRequestQueue(confirmRequest,mContext);
    }

    /**
     * Unlike giveUp, the courier id and order id go into the URL that Common builds, so no form
     * parameters or content type are set.
     */
    public void confirm(long orderId){
        String url = Common.getConfirmOrderUri(String.valueOf(UserConfig.getInstance().getUserId()),String.valueOf(orderId));
        Response.Listener<SendCodeRes> responseListener = new ResponseListener<>(orderId);
        Response.ErrorListener errorListener = new ErrorListener(orderId);
        CommonRequest<SendCodeRes> confirmRequest = new CommonRequest<>(mContext,Request.Method.POST, url, null, null,
                responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(confirmRequest,mContext);
    }

    /**
     * Callbacks the host supplies so the adapter can drive the delivery-code popup: open it for an
     * order, close it, set the send state, and show an error message.
     */
    public interface DispatchListener{
        void showPopup(long orderId);
        void hidePopup();
        void setCodeSendStatus(boolean enable);
        void showErrorInfo(String msg);
    }
}
