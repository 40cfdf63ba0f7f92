/*
 * Turns dispatch response JSON into lists of OrderBean. The outer class reads each element of the
 * "entry" array as a landmark summary (id, name, address, times and order count). The nested
 * DispatchOrderList reads each element as a full order with its goods. Both first pass the root
 * object to fromJson from CommonResponse and then walk the entries. A JSONException ends parsing
 * and is only printed, so entries added before it stay in the list and the rest are dropped. The
 * no-argument constructor parses a built-in sample string.
 */
package com.melteno.shandianxia.mode;

import android.text.TextUtils;

import com.melteno.shandianxia.network.CommonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchBean extends CommonResponse {

    /**
     * Sample shaped like DispatchOrderList input: entry holds full orders, each with an
     * orderDetail array of goods.
     */
    private static final String testLandmarkJson = "{\"status\":true,\"message\":\"正常\",\"responseCode\":\"000000\",\"entry\":[{\"createTime\":1442225647000,\"forceDispatch\":1,\"orderPhone\":13800000000,\"orderAddress\":\"闪电狗小区高级技工楼\",\"dailySequence\":9,\"orderSendTime\":1442229247000,\"orderUserName\":\"呵呵\",\"nowTime\":1442231185107,\"orderDetail\":[{\"bizOrderId\":1856665,\"payOrderId\":null,\"buyerId\":\"929278\",\"buyerNick\":\"呵呵\",\"sellerId\":null,\"sellerNick\":null,\"itemId\":387048,\"skuId\":null,\"itemName\":\"[久久丫]上海大红肠(250g)\",\"itemPrice\":1340,\"buyAmount\":1,\"payStatus\":null,\"logisticsStatus\":null,\"logisticsNo\":null,\"shipping\":null,\"status\":2,\"refundStatus\":null,\"refundNo\":null,\"attributes\":null,\"addressSnapshot\":\"高级技工楼\",\"itemPicUrl\":\"390_1/35379.jpg\",\"invoiceType\":null,\"invoiceInfo\":null,\"payType\":3,\"isDeleted\":null,\"gmtCreate\":1442225647000,\"gmtModified\":1442225647000,\"comment\":\"\",\"adminComment\":null,\"type\":null,\"parentOrderId\":1188996,\"shopId\":3573,\"totalPrice\":1340,\"mobile\":\"13800000000\",\"communityId\":null,\"feature\":\"\",\"property\":\"250克\",\"unit\":\"盒\",\"landmarkId\":527158}],\"landmarkName\":\"闪电狗小区\",\"payType\":3,\"comment\":\"\",\"landmarkAddress\":\"浦东南路\",\"orderId\":1188996,\"totalPrice\":1340,\"outOrderId\":\"201509141814079292783573\"}]}";
    /**
     * Sample landmark summary with a single entry, so parsing it yields one OrderBean.
     */
    private static final String testJson = "{\"status\":true,\"message\":\"正常\",\"responseCode\":\"000000\",\"entry\":[{\"minTime\":1442229247000,\"landmarkId\":527158,\"orderNums\":1,\"landmarkName\":\"闪电狗小区\",\"landmarkAddress\":\"浦东南路\",\"nowTime\":1442231023799}]}";

    public static class DispatchOrderList extends CommonResponse {

        private List<OrderBean> mOrderList = new ArrayList<OrderBean>();

        /**
         * Every key is read with a getX call, so a missing key throws and stops the loop at that
         * order; orders already added are kept.
         */
        public DispatchOrderList(String info) {
            try {
                JSONObject json = new JSONObject(info);
                fromJson(json);
                JSONArray array = json.getJSONArray("entry");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    OrderBean orderBean = new OrderBean();
                    orderBean.getLandmark().setLandmarkAddress(object.getString("landmarkAddress"));
                    orderBean.getLandmark().setLandmarkName(object.getString("landmarkName"));
                    orderBean.setOrderSource(object.getInt("orderSource"));
                    orderBean.setDeliveryTime(object.getInt("deliveryTime"));
                    orderBean.setOrderCreateTime(object.getLong("createTime"));
                    orderBean.setOrderSendTime(object.getLong("orderSendTime"));
                    // Inverted mapping: a value of 1 stores false, and any other integer, e.g. 0,
                    // stores true.
                    orderBean.setForceDispatch(object.getInt("forceDispatch") == 1 ? false : true);
                    orderBean.setOrderAddress(object.getString("orderAddress"));
                    orderBean.getCustomer().setBuyerNick(object.getString("orderUserName"));
                    orderBean.setNowTime(object.getLong("nowTime"));
                    orderBean.getLandmark().setLandmarkName(object.getString("landmarkName"));
                    orderBean.getLandmark().setLandmarkAddress(object.getString("landmarkAddress"));
                    orderBean.setOrderId(object.getLong("orderId"));
                    orderBean.setTotalPrice(object.getLong("totalPrice"));
                    orderBean.setOutOrderId(object.getString("outOrderId"));
                    orderBean.setPayType(object.getInt("payType"));
                    orderBean.setDailySequence(object.getInt("dailySequence"));
                    orderBean.setGrayed(object.getBoolean("grayed"));
                    orderBean.getCustomer().setPhone(object.getString("orderPhone"));
                    orderBean.setFamily(object.getString("family"));
                    String comment = object.getString("comment");

                    // An empty or absent comment leaves the bean's comments null instead of
                    // storing an empty string.
                    if (!TextUtils.isEmpty(comment)) {
                        orderBean.setComments(comment);
                    }

                    //goods
                    JSONArray goodsArray = object.getJSONArray("orderDetail");

                    // Each item is appended to this order's own goods list, which OrderBean starts
                    // out empty.
                    for (int j = 0; j < goodsArray.length(); j++) {
                        JSONObject goodsObject = goodsArray.getJSONObject(j);
                        Goods goods = new Goods();
                        goods.setItemId(goodsObject.getLong("itemId"));
                        goods.setItemName(goodsObject.getString("itemName"));
                        goods.setItemPrice(goodsObject.getLong("itemPrice"));
                        goods.setBuyAmount(goodsObject.getInt("buyAmount"));
                        goods.setItemPicUrl(goodsObject.getString("itemPicUrl"));
                        goods.setTotalPrice(goodsObject.getLong("totalPrice"));
                        goods.setProperty(goodsObject.getString("property"));
                        goods.setUnit(goodsObject.getString("unit"));
                        orderBean.getGoodsList().add(goods);
                    }
                    // The order is added only after all its goods parse, so one bad goods entry
                    // drops the whole order.
                    mOrderList.add(orderBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the live list, not a copy; callers that change it change this object.
         */
        public List<OrderBean> getOrderList() {
            return mOrderList;
        }
    }

    /**
     * Initialized before the constructor body runs, so it is an empty list rather than null when
     * parsing fails.
     */
    private List<OrderBean> landMarkOrderList = new ArrayList<OrderBean>();

    /**
     * Parses the built-in landmark sample, producing a list with one summary.
     */
    public DispatchBean() {
        this(testJson);
    }

    public DispatchBean(String info) {
        try {
            JSONObject json = new JSONObject(info);
            fromJson(json);
            // Unlike DispatchOrderList, a missing entry key throws here and leaves the list empty.
            JSONArray array = json.getJSONArray("entry");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                OrderBean orderBean = new OrderBean();
                // Writes into the Landmark the default OrderBean constructor created for this
                // entry.
                orderBean.getLandmark().setLandmarkId(object.getLong("landmarkId"));
                orderBean.getLandmark().setLandmarkName(object.getString("landmarkName"));
                orderBean.getLandmark().setLandmarkAddress(object.getString("landmarkAddress"));
                orderBean.setNowTime(object.getLong("nowTime"));
                orderBean.setMinTime(object.getLong("minTime"));
                // The count comes from the server's orderNums, not from any list in this bean.
                orderBean.setOrderNumbers(object.getInt("orderNums"));
                landMarkOrderList.add(orderBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<OrderBean> getLandMarkOrderList() {
        return landMarkOrderList;
    }

    /**
     * Replaces the reference, so later getLandMarkOrderList calls return exactly the list passed
     * in.
     */
    public void setLandMarkOrderList(List<OrderBean> landMarkOrderList) {
        this.landMarkOrderList = landMarkOrderList;
    }
}
