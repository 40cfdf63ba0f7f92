/*
 * Turns JSON responses for returned goods into OrderBean lists. The outer class reads a flat entry
 * array in which each element describes one shop and its order count. The nested ReturnGoodsList
 * reads an entry array in which each element is an order with an orderDetail array of line items.
 * Both pass the root object to the inherited fromJson before reading entry. Both stop at the first
 * malformed element without rethrowing and keep whatever was already parsed.
 */
package com.melteno.shandianxia.mode;

import com.melteno.shandianxia.network.CommonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnGoodsBean extends CommonResponse {

    /**
     * Holds one OrderBean per shop entry, in JSON order; each bean gets only its shop fields and
     * its order count.
     */
    private List<OrderBean> returnList = new ArrayList<>();

    /**
     * Parses the built-in testJson, so a bean made this way holds a single shop, shopId 3573, with
     * an order count of 1.
     */
    public ReturnGoodsBean() {
        this(testJson);
    }

    public ReturnGoodsBean(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Runs before the entry loop, so the root object reaches fromJson even when entry is
            // missing or one of its elements fails to parse.
            fromJson(jsonObject);
            JSONArray array = jsonObject.getJSONArray("entry");
            for (int i = 0; i < array.length(); i++) {
                // A non-object element fails this cast with ClassCastException, which the catch
                // below does not handle; a missing or mistyped key in the reads below throws
                // JSONException instead.
                JSONObject jsonBean = (JSONObject) array.get(i);
                OrderBean bean = new OrderBean();

                bean.getShop().setShopAddress(jsonBean.getString("shopAddress"));
                bean.getShop().setShopName(jsonBean.getString("shopName"));
                bean.getShop().setShopId(jsonBean.getLong("shopId"));
                // The JSON key shopMobile goes into the shop's phone field, while the next line
                // stores orderNums on the bean itself rather than on the shop.
                bean.getShop().setShopPhone(jsonBean.getString("shopMobile"));
                bean.setOrderNumbers(jsonBean.getInt("orderNums"));
                bean.getShop().setShopType(jsonBean.getInt("shopType"));
                returnList.add(bean);
            }

        } catch (JSONException e) {
            // If element k fails, elements 0 to k-1 stay in returnList and the constructor returns
            // normally, so callers see a shorter list rather than an error.
            e.printStackTrace();
        }

    }

    /**
     * Returns the internal list itself, so any change a caller makes to it shows up in this bean.
     */
    public List<OrderBean> getReturnGoodsList() {
        return returnList;
    }

    /**
     * Stores the caller's list by reference; later getReturnGoodsList calls return that same
     * object.
     */
    public void setReturnGoodsList(List<OrderBean> returnGoodsList) {
        this.returnList = returnGoodsList;
    }

    /**
     * 退货 指定商家的订单列表
     */
    public static class ReturnGoodsList extends CommonResponse {
        /**
         * Orders for one shop, one OrderBean per entry element, each carrying its line items in
         * getGoodsList.
         */
        List<OrderBean> mOrderList = new ArrayList<>();

        public ReturnGoodsList(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                fromJson(jsonObject);
                JSONArray entryArray = jsonObject.getJSONArray("entry");
                for (int i = 0; entryArray != null && i < entryArray.length(); i++) {
                    JSONObject jsonBean = entryArray.getJSONObject(i);
                    OrderBean bean = new OrderBean();
                    // Stored inverted: a forceDispatch of 1 yields false, and any other number,
                    // such as 0, yields true.
                    bean.setForceDispatch(jsonBean.getInt("forceDispatch") != 1);

                    JSONArray orderDetailArray = jsonBean.getJSONArray("orderDetail");
                    for (int j = 0; orderDetailArray != null && j < orderDetailArray.length(); j++) {
                        JSONObject orderDetail = (JSONObject) orderDetailArray.get(j);
                        Goods goods = new Goods();
                        // The Goods is attached before its fields are set, so if a key below is
                        // missing, the half-filled item stays in this bean's goods list. The bean
                        // itself is then dropped, because the add to mOrderList comes after both
                        // loops.
                        bean.getGoodsList().add(goods);
                        goods.setItemId(orderDetail.getLong("itemId"));
                        goods.setItemName(orderDetail.getString("itemName"));
                        goods.setItemPrice(orderDetail.getLong("itemPrice"));
                        goods.setBuyAmount(orderDetail.getInt("buyAmount"));
                        goods.setItemPicUrl(orderDetail.getString("itemPicUrl"));
                        goods.setTotalPrice(orderDetail.getLong("totalPrice"));
                        goods.setProperty(orderDetail.getString("property"));
                        goods.setUnit(orderDetail.getString("unit"));
                    }

                    // Order-level keys are read only after all line items, so a missing order key
                    // discards the whole order even when its items parsed.
                    bean.setFamily(jsonBean.getString("family"));
                    bean.setOrderSource(jsonBean.getInt("orderSource"));
                    bean.getShop().setShopId(jsonBean.getLong("shopId"));
                    bean.getCustomer().setPhone(jsonBean.getString("orderPhone"));
                    // The buyer nickname comes from the order object, not from the buyerNick
                    // inside each orderDetail element.
                    bean.getCustomer().setBuyerNick(jsonBean.getString("buyerNick"));
                    bean.setUpdateTime(jsonBean.getLong("updateTime"));
                    bean.setOrderAddress(jsonBean.getString("orderAddress"));
                    bean.setOutOrderId(jsonBean.getString("outOrderId"));
                    bean.setOrderId(jsonBean.getLong("orderId"));
                    bean.setCode(jsonBean.getInt("code"));
                    bean.setDailySequence(jsonBean.getInt("dailySequence"));

                    mOrderList.add(bean);
                }
            } catch (JSONException e) {
                // As in the outer constructor, orders parsed before the failing one remain in
                // mOrderList.
                e.printStackTrace();
            }
        }

        public List<OrderBean> getOrderList() {
            return mOrderList;
        }
    }


    /**
     * Input for the no-argument constructor: one flat shop entry holding every key the outer
     * parser requires.
     */
    private static final String testJson = "{\n" +
            "    \"status\": true,\n" +
            "    \"message\": \"正常\",\n" +
            "    \"responseCode\": \"000000\",\n" +
            "    \"entry\": [\n" +
            "        {\n" +
            "            \"shopAddress\": \"示例\",\n" +
            "            \"orderNums\": 1,\n" +
            "            \"shopName\": \"示例测试环境店铺\",\n" +
            "            \"shopId\": 3573,\n" +
            "            \"shopType\": 0,\n" +
            "            \"shopMobile\": \"13800000001\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";


    /**
     * Nests orders with an orderDetail array, the layout ReturnGoodsList walks. Its item shows
     * that totalPrice is copied as sent, not computed: itemPrice 1340 times buyAmount 2 gives the
     * 2680 the parser stores unchanged.
     */
    private static final String testReturnJson = "{\n" +
            "    \"status\": true,\n" +
            "    \"message\": \"正常\",\n" +
            "    \"responseCode\": \"000000\",\n" +
            "    \"entry\": [\n" +
            "        {\n" +
            "            \"forceDispatch\": 0,\n" +
            "            \"orderPhone\": \"13800000002\",\n" +
            "            \"orderDetail\": [\n" +
            "                {\n" +
            "                    \"bizOrderId\": 1856684,\n" +
            "                    \"payOrderId\": null,\n" +
            "                    \"buyerId\": \"929278\",\n" +
            "                    \"buyerNick\": \"张三\",\n" +
            "                    \"sellerId\": null,\n" +
            "                    \"sellerNick\": null,\n" +
            "                    \"itemId\": 387048,\n" +
            "                    \"skuId\": null,\n" +
            "                    \"itemName\": \"[久久丫]上海大红肠(250g)\",\n" +
            "                    \"itemPrice\": 1340,\n" +
            "                    \"buyAmount\": 2,\n" +
            "                    \"payStatus\": null,\n" +
            "                    \"logisticsStatus\": null,\n" +
            "                    \"logisticsNo\": null,\n" +
            "                    \"shipping\": null,\n" +
            "                    \"status\": 2,\n" +
            "                    \"refundStatus\": null,\n" +
            "                    \"refundNo\": null,\n" +
            "                    \"attributes\": null,\n" +
            "                    \"addressSnapshot\": \"3栋602\",\n" +
            "                    \"itemPicUrl\": \"390_1/35379.jpg\",\n" +
            "                    \"invoiceType\": null,\n" +
            "                    \"invoiceInfo\": null,\n" +
            "                    \"payType\": 3,\n" +
            "                    \"isDeleted\": null,\n" +
            "                    \"gmtCreate\": 1442453157000,\n" +
            "                    \"gmtModified\": 1442453157000,\n" +
            "                    \"comment\": \"\",\n" +
            "                    \"adminComment\": null,\n" +
            "                    \"type\": null,\n" +
            "                    \"parentOrderId\": 1189014,\n" +
            "                    \"shopId\": 3573,\n" +
            "                    \"totalPrice\": 2680,\n" +
            "                    \"mobile\": \"13800000002\",\n" +
            "                    \"communityId\": null,\n" +
            "                    \"feature\": \"\",\n" +
            "                    \"property\": \"250克\",\n" +
            "                    \"unit\": \"盒\",\n" +
            "                    \"landmarkId\": 527158\n" +
            "                }\n" +
            "            ],\n" +
            "            \"updateTime\": 1442824740327,\n" +
            "            \"orderAddress\": \"闪电狗小区3栋602\",\n" +
            "            \"payType\": 3,\n" +
            "            \"dailySequence\": 1,\n" +
            "            \"code\": 1031,\n" +
            "            \"orderUserName\": \"张三\",\n" +
            "            \"orderId\": 1189014,\n" +
            "            \"outOrderId\": \"201509170925579292783573\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";
}
