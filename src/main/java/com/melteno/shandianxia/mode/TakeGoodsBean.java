/*
 * Turns JSON responses for goods to be picked up into OrderBean lists. The outer class reads a
 * flat entry array of shops with their order counts. The nested TakeGoodsOrderList reads one
 * shop's orders, each with customer, landmark, timing and price fields plus an orderDetail array
 * of line items. Both hand the root object to the inherited fromJson before touching entry. Both
 * end parsing at the first malformed element and keep the beans already built.
 */
package com.melteno.shandianxia.mode;

import android.text.TextUtils;

import com.melteno.shandianxia.network.CommonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeGoodsBean extends CommonResponse {
    /**
     * One OrderBean per shop entry; each bean gets only its shop fields and its order count.
     */
    private List<OrderBean> takeGoodsList = new ArrayList<>();

    public TakeGoodsBean() {
        // Builds from testJson, which gives one shop, shopId 4499, with an order count of 6.
        this(testJson);
    }

    public TakeGoodsBean(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            fromJson(jsonObject);
            JSONArray array = jsonObject.getJSONArray("entry");
            for (int i = 0; i < array.length(); i++) {
                // A missing or mistyped key in any of the six reads below throws JSONException and
                // leaves earlier shops in the list. A non-object element instead fails this cast
                // with ClassCastException, which is not caught.
                JSONObject jsonBean = (JSONObject) array.get(i);
                OrderBean bean = new OrderBean();

                bean.getShop().setShopAddress(jsonBean.getString("shopAddress"));
                bean.getShop().setShopName(jsonBean.getString("shopName"));
                bean.getShop().setShopId(jsonBean.getLong("shopId"));
                bean.getShop().setShopPhone(jsonBean.getString("shopMobile"));
                bean.getShop().setShopType(jsonBean.getInt("shopType"));
                bean.setOrderNumbers(jsonBean.getInt("orderNums"));
                takeGoodsList.add(bean);
            }

        } catch (JSONException e) {
            // The constructor completes normally after this, so an empty or short takeGoodsList is
            // the only sign that parsing failed.
            e.printStackTrace();
        }

    }

    /**
     * Returns the internal list, not a copy; a caller that modifies it modifies this bean.
     */
    public List<OrderBean> getTakeGoodsList() {
        return takeGoodsList;
    }

    /**
     * Stores the given list by reference, and getTakeGoodsList then returns that same object.
     */
    public void setTakeGoodsList(List<OrderBean> takeGoodsList) {
        this.takeGoodsList = takeGoodsList;
    }

    /**
     * 接单 指定商家的订单列表
     */
    public static class TakeGoodsOrderList extends CommonResponse {

        /**
         * Orders for one shop in entry order, each with its goods list filled from orderDetail.
         */
        private List<OrderBean> mOrderList = new ArrayList<>();

        public TakeGoodsOrderList(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                fromJson(jsonObject);

                JSONArray array = jsonObject.getJSONArray("entry");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject jsonBean = (JSONObject) array.get(i);
                    OrderBean bean = new OrderBean();

                    bean.getCustomer().setPhone(jsonBean.getString("orderPhone"));
                    // Stored inverted: a forceDispatch of 1 gives false, and any other number,
                    // such as 0, gives true.
                    bean.setForceDispatch(jsonBean.getInt("forceDispatch") != 1);
                    bean.getLandmark().setLandmarkName(jsonBean.getString("landmarkName"));
                    bean.getLandmark().setLandmarkAddress(jsonBean.getString("landmarkAddress"));
                    bean.setOrderAddress(jsonBean.getString("orderAddress"));
                    bean.setPayType(jsonBean.getInt("payType"));
                    // getString throws when comment is absent, so the key must exist even when
                    // blank. setComments is skipped for an empty string, which leaves whatever
                    // default OrderBean gives.
                    String comment = jsonBean.getString("comment");
                    if(!TextUtils.isEmpty(comment)){
                        bean.setComments(comment);
                    }
                    bean.setOrderSource(jsonBean.getInt("orderSource"));
                    // deliveryTime is read as an int, while createTime and orderSendTime are read
                    // as longs and stored as the order's create and send times.
                    bean.setDeliveryTime(jsonBean.getInt("deliveryTime"));
                    bean.setOrderCreateTime(jsonBean.getLong("createTime"));
                    bean.setOrderSendTime(jsonBean.getLong("orderSendTime"));
                    bean.setOrderId(jsonBean.getLong("orderId"));
                    bean.setOutOrderId(jsonBean.getString("outOrderId"));
                    // The order total is copied from totalPrice as sent; it is not summed from the
                    // line items below.
                    bean.setTotalPrice(jsonBean.getLong("totalPrice"));
                    bean.setDailySequence(jsonBean.getInt("dailySequence"));
                    // Only the shop's id is set on this bean; its name, address and phone stay
                    // unset here.
                    bean.getShop().setShopId(jsonBean.getLong("shopId"));
                    bean.setFamily(jsonBean.getString("family"));

                    // All order-level keys are read before the line items, so a missing item key
                    // discards the order after its header fields were already filled.
                    JSONArray goodsListArray = jsonBean.getJSONArray("orderDetail");
                    for (int j = 0; goodsListArray != null && j < goodsListArray.length(); j ++) {
                        JSONObject goodsObject = goodsListArray.getJSONObject(j);
                        Goods goods = new Goods();
                        goods.setItemId(goodsObject.getLong("itemId"));
                        goods.setItemName(goodsObject.getString("itemName"));
                        goods.setItemPrice(goodsObject.getLong("itemPrice"));
                        goods.setBuyAmount(goodsObject.getInt("buyAmount"));
                        goods.setItemPicUrl(goodsObject.getString("itemPicUrl"));
                        // Each line item carries its own payType, read separately from the
                        // order-level payType above.
                        goods.setPayType(goodsObject.getInt("payType"));
                        goods.setTotalPrice(goodsObject.getLong("totalPrice"));
                        goods.setProperty(goodsObject.getString("property"));
                        goods.setUnit(goodsObject.getString("unit"));
                        // An item is added only after every field is set, so a failing item never
                        // enters the goods list, though its order is then dropped as well.
                        bean.getGoodsList().add(goods);
                    }

                    mOrderList.add(bean);
                }

            } catch (JSONException e) {
                // Orders parsed before the failing element stay in mOrderList; the order being
                // built is discarded.
                e.printStackTrace();
            }
        }

        public List<OrderBean> getOrderList() {
            return mOrderList;
        }
    }

    /**
     * Input for the no-argument constructor: one flat shop entry holding the six keys the outer
     * parser reads.
     */
    private static final String testJson = "{\n" +
            "    \"status\": true,\n" +
            "    \"message\": \"正常\",\n" +
            "    \"responseCode\": \"000000\",\n" +
            "    \"entry\": [\n" +
            "        {\n" +
            "            \"shopAddress\": \"示例科技园\",\n" +
            "            \"orderNums\": 6,\n" +
            "            \"shopName\": \"眼镜测试店\",\n" +
            "            \"shopId\": 4499,\n" +
            "            \"shopType\": 0,\n" +
            "            \"shopMobile\": \"12345678996\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Nests an order with an orderDetail array in the layout TakeGoodsOrderList walks. Here
     * forceDispatch is 1, which that parser stores as false.
     */
    private static final String testShopJson = "{\n" +
            "    \"status\": true,\n" +
            "    \"message\": \"正常\",\n" +
            "    \"responseCode\": \"000000\",\n" +
            "    \"entry\": [\n" +
            "        {\n" +
            "            \"createTime\": 1442225647000,\n" +
            "            \"forceDispatch\": 1,\n" +
            "            \"orderPhone\": \"13800000003\",\n" +
            "            \"orderDetail\": [\n" +
            "                {\n" +
            "                    \"bizOrderId\": 1856665,\n" +
            "                    \"payOrderId\": null,\n" +
            "                    \"buyerId\": \"929278\",\n" +
            "                    \"buyerNick\": \"呵呵\",\n" +
            "                    \"sellerId\": null,\n" +
            "                    \"sellerNick\": null,\n" +
            "                    \"itemId\": 387048,\n" +
            "                    \"skuId\": null,\n" +
            "                    \"itemName\": \"[久久丫]上海大红肠(250g)\",\n" +
            "                    \"itemPrice\": 1340,\n" +
            "                    \"buyAmount\": 1,\n" +
            "                    \"payStatus\": null,\n" +
            "                    \"logisticsStatus\": null,\n" +
            "                    \"logisticsNo\": null,\n" +
            "                    \"shipping\": null,\n" +
            "                    \"status\": 2,\n" +
            "                    \"refundStatus\": null,\n" +
            "                    \"refundNo\": null,\n" +
            "                    \"attributes\": null,\n" +
            "                    \"addressSnapshot\": \"高级技工楼\",\n" +
            "                    \"itemPicUrl\": \"390_1/35379.jpg\",\n" +
            "                    \"invoiceType\": null,\n" +
            "                    \"invoiceInfo\": null,\n" +
            "                    \"payType\": 3,\n" +
            "                    \"isDeleted\": null,\n" +
            "                    \"gmtCreate\": 1442225647000,\n" +
            "                    \"gmtModified\": 1442225647000,\n" +
            "                    \"comment\": \"\",\n" +
            "                    \"adminComment\": null,\n" +
            "                    \"type\": null,\n" +
            "                    \"parentOrderId\": 1188996,\n" +
            "                    \"shopId\": 3573,\n" +
            "                    \"totalPrice\": 1340,\n" +
            "                    \"mobile\": \"13800000003\",\n" +
            "                    \"communityId\": null,\n" +
            "                    \"feature\": \"\",\n" +
            "                    \"property\": \"250克\",\n" +
            "                    \"unit\": \"盒\",\n" +
            "                    \"landmarkId\": 527158\n" +
            "                }\n" +
            "            ],\n" +
            "            \"landmarkName\": \"闪电狗小区\",\n" +
            "            \"orderAddress\": \"闪电狗小区高级技工楼\",\n" +
            "            \"payType\": 3,\n" +
            "            \"dailySequence\": 9,\n" +
            "            \"comment\": \"\",\n" +
            "            \"orderSendTime\": 1442229247000,\n" +
            "            \"landmarkAddress\": \"浦东南路\",\n" +
            "            \"orderId\": 1188996,\n" +
            "            \"nowTime\": 1442229844829,\n" +
            "            \"totalPrice\": 1340,\n" +
            "            \"outOrderId\": \"201509141814079292783573\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";
}
