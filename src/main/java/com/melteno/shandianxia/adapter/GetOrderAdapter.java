/*
 * Shows the orders a courier can grab, one row per shop, and sends grab requests for them. refresh
 * asks the server for the grabbable list, and onResponse stores it as mBeans. getView binds each
 * shop header and hands that shop's orders to a nested GetOrderDetailAdapter kept in the row's
 * ViewHolder. statusMap, keyed by order id, holds the grab status label; the nested adapters read
 * and write it through their parent reference, and onResponse fills it from grab results.
 * Select-all and expanded state live on each OrderBean, so recycled rows are rebuilt from the bean
 * at every bind.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.BaseFragment;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.GetOrderList;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.DividerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetOrderAdapter extends IAdapter {
    /**
     * Button labels loaded from resources in the constructor. statusMap values are compared
     * against these same strings, so a status has to be stored as one of them to be recognized.
     */
    static String grab;
    static String grabSuccess;
    static String grabFail;
    static String grabbing;

    /**
     * Order id to grab status label. An id with no entry has not been grabbed. Entries are not
     * cleared when a new list arrives, so a grabbed order keeps its label across refreshes.
     */
    Map<Long,String> statusMap = new HashMap<>();
    private int selectedColor;
    private int unSelectedColor;

    private Drawable selectDrawable;
    private Drawable unSelectDrawable;

    public GetOrderAdapter(Context context, BaseFragment fragment) {

        setupAdapter(context, fragment);
        Resources res = mContext.getResources();
        selectedColor = res.getColor(R.color.blue_light);
        unSelectedColor = res.getColor(R.color.select_all_text);
        selectDrawable = res.getDrawable(R.drawable.selected);
        unSelectDrawable = res.getDrawable(R.drawable.bg_empty_circle);
        grab = res.getString(R.string.text_grab);
        grabbing = res.getString(R.string.text_grabbing);
        grabSuccess = res.getString(R.string.text_grab_success);
        grabFail = res.getString(R.string.text_grab_fail);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OrderBean bean = mBeans.get(position);
        ViewHolder viewHolder;
        if(convertView == null){
            // Inflated without a parent. The views are looked up once and cached in the holder, so
            // recycled rows skip findViewById.
            convertView = mInflater.inflate(R.layout.get_order_item, null);
            viewHolder = new ViewHolder();
            viewHolder.headTitle = (TextView) convertView.findViewById(R.id.get_order_header_title);
            viewHolder.headIcon = (ImageView) convertView.findViewById(R.id.get_order_header_icon);
            viewHolder.headAddress = (TextView) convertView.findViewById(R.id.get_order_header_address);
            viewHolder.headPhone = (TextView) convertView.findViewById(R.id.get_order_header_phone);
            viewHolder.headCount = (TextView) convertView.findViewById(R.id.get_order_header_count);
            viewHolder.headExpand = (ImageView) convertView.findViewById(R.id.get_order_header_expand);

            viewHolder.contentView = (ListView) convertView.findViewById(R.id.orderContentList);
            viewHolder.contentContainer = convertView.findViewById(R.id.get_order_content);

            viewHolder.selectAllContainer = convertView.findViewById(R.id.get_order_all_select_container);
            viewHolder.selectAll = (ImageView) convertView.findViewById(R.id.get_order_all_select);
            viewHolder.selectAllText = (TextView) convertView.findViewById(R.id.get_order_all_select_text);
            viewHolder.grabAll = (Button) convertView.findViewById(R.id.get_order_grab_all);
            viewHolder.grabAll.setVisibility(View.INVISIBLE);

            viewHolder.divider = (DividerView) convertView.findViewById(R.id.get_order_header_divider);

            // The nested adapter is created once per inflated row with this bean's orders, and it
            // is reused for every later bean the row shows.
            List<OrderBean> orderList = bean.getOrders();
            // It needs the parent link before it draws anything, because its getView and grab
            // calls read statusMap and the labels through it.
            viewHolder.detailAdapter = new GetOrderDetailAdapter(mContext, orderList);
            ((GetOrderDetailAdapter)viewHolder.detailAdapter).setParentAdapter(this);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row keeps the nested adapter of the shop it showed before; its
            // allSelected flag is set from the bound bean below.
            viewHolder.detailAdapter.setDetails(bean.getOrders());
        }

        viewHolder.headTitle.setText(bean.getShop().getShopName());
        viewHolder.headAddress.setText(bean.getShop().getShopAddress());
        viewHolder.headPhone.setText(bean.getShop().getShopPhone());
        // The count comes from the shop's order list size; three orders give 共3个订单.
        viewHolder.headCount.setText("共" + bean.getOrders().size() + "个订单");
        viewHolder.contentView.setAdapter(viewHolder.detailAdapter);

        // Shop type 1 gets its own icon, and any other type falls back to the generic shop logo.
        if(bean.getShop().getShopType() == 1){
            viewHolder.headIcon.setImageResource(R.drawable.taobao_shop_icon);
        }else{
            viewHolder.headIcon.setImageResource(R.drawable.ic_shop_logo);
        }

        // The views are copied to finals so the listeners below can capture them. Each bind
        // replaces the listeners, so they act on the bean now shown.
        final View container = viewHolder.selectAllContainer;
        final TextView selectAllText = viewHolder.selectAllText;
        final ImageView selectAll = viewHolder.selectAll;
        final Button grabAll = viewHolder.grabAll;
        final GetOrderDetailAdapter detailAdapter = (GetOrderDetailAdapter) viewHolder.detailAdapter;
        // The bean's flag is applied on every bind, so a recycled row never shows the previous
        // shop's selection. setAllSelected also calls notifyDataSetChanged on the nested adapter,
        // which is how order rows pick up statusMap changes after onResponse.
        boolean allSelected = bean.isAllSelected();
        grabAll.setVisibility(allSelected ? View.VISIBLE : View.INVISIBLE);
        detailAdapter.setAllSelected(allSelected);
        selectAllText.setTextColor(allSelected ? selectedColor : unSelectedColor);
        selectAll.setImageDrawable(allSelected ? selectDrawable : unSelectDrawable);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives on the bean; the icon, colour and button follow it here and when
                // the row is bound.
                bean.setIsAllSelected(!bean.isAllSelected());
                boolean isChecked = bean.isAllSelected();

                // Selecting all switches every order's icon to the selected drawable and reveals
                // grab-all. Clearing it restores the urgent or normal icons.
                if(isChecked){
                    grabAll.setVisibility(View.VISIBLE);
                    detailAdapter.setAllSelected(true);
                    selectAllText.setTextColor(selectedColor);
                    selectAll.setImageDrawable(selectDrawable);
                }else{
                    grabAll.setVisibility(View.INVISIBLE);
                    detailAdapter.setAllSelected(false);
                    selectAllText.setTextColor(unSelectedColor);
                    selectAll.setImageDrawable(unSelectDrawable);
                }
            }
        });

        final View contentContainer = viewHolder.contentContainer;
        final DividerView divider = viewHolder.divider;
        // The expanded state is read from the bean, so it survives scrolling. The divider gets the
        // same state.
        contentContainer.setVisibility(bean.isContentExpand() ? View.VISIBLE : View.GONE);
        divider.expand(bean.isContentExpand());
        View headExpand = viewHolder.headExpand;
        headExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bean.setIsContentExpand(!bean.isContentExpand());
                boolean visible = bean.isContentExpand();
                contentContainer.setVisibility(visible? View.VISIBLE : View.GONE);
                divider.expand(visible);
            }
        });

        // Grab-all is visible only while select-all is on. It sends this shop's orders that are
        // neither already grabbed nor in flight.
        final GetOrderDetailAdapter orderListAdapter = (GetOrderDetailAdapter) viewHolder.detailAdapter;
        viewHolder.grabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderListAdapter.grabAll();
            }
        });
        return convertView;
    }

    /**
     * Rotates the view half a turn about its centre over 500 ms. setFillAfter keeps it at 180
     * degrees once the rotation ends.
     */
    private Animation getExpandedAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        return animation;
    }

    private static class ViewHolder {

        TextView headTitle;
        ImageView headIcon;
        TextView headAddress;
        TextView headPhone;
        TextView headCount;
        ImageView headExpand;

        DividerView divider;
        View contentContainer;
        ListView contentView;
        DetailAdapter detailAdapter;

        View selectAllContainer;
        ImageView selectAll;
        TextView selectAllText;
        Button grabAll;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean refresh() {
        boolean ret = false;
        // When the base refresh declines, no request is sent and false is returned. Otherwise a
        // GET for this courier is queued with this adapter as listener, and the progress layout
        // shows until onResponse or the error listener completes the refresh.
        if(super.refresh()){
            String url = "https://www.courier.example/logistics/courier/grab/orderList?courierId="
                    + UserConfig.getInstance().getUserId();
            CommonRequest<GetOrderList> commonRequest =
                    new CommonRequest<>(mContext, Request.Method.GET, url , null, GetOrderList.class, this, new GetOrderErrorListener());

            addToRequestQueue(commonRequest);
            mFragment.showProgressLayout();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onResponse(Object response) {
        // The list request and the nested adapters' grab requests both report here, so the
        // response type picks the branch.
        if(response instanceof GetOrderList){
            GetOrderList bean = (GetOrderList) response;
            // The new list replaces the old one outright, and statusMap is left as it is.
            mBeans = bean.getGetOrderList();
            notifyDataSetChanged();
            refreshComplete();
        }else if(response instanceof GetOrderDetailAdapter.GrabOrderResponse){
            GetOrderDetailAdapter.GrabOrderResponse grabResponse = (GetOrderDetailAdapter.GrabOrderResponse) response;
            // Failures are written before successes, so an id listed in both ends as success. For
            // example, failure [7] and success [7, 9] leave both 7 and 9 at grabSuccess.
            for(int i = 0;i < grabResponse.failure.size(); i++){
                statusMap.put(grabResponse.failure.get(i), grabFail);
            }
            for(int i = 0;i < grabResponse.success.size(); i++){
                statusMap.put(grabResponse.success.get(i), grabSuccess);
            }

            // Rebinding the shop rows pushes the new statuses into each nested adapter through
            // setAllSelected.
            notifyDataSetChanged();

            if(grabResponse.success.size() > 0){
                //update my orders page
                OrderManager.ObservedContent content = new OrderManager.ObservedContent();
                content.needRefresh = true;
                OrderManager.getInstance().notifyOrderChanged(1, content);
            }
        }
    }

    private class GetOrderErrorListener extends CommonErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The refresh is completed first so the progress state ends even on failure; the base
            // class then handles the error.
            refreshComplete();
            onErrorResponse(mContext, error);
        }

        @Override
        protected void onCourierOffLine() {
            // Besides the base handling, the grab list is emptied and observers get isOnLine false
            // under code 0.
            super.onCourierOffLine();
            GetOrderAdapter.this.clear();
            OrderManager.ObservedContent content = new OrderManager.ObservedContent();
            content.isOnLine = false;
            OrderManager.getInstance().notifyOrderChanged(0, content);
        }
    }
}
