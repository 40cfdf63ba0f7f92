/*
 * Parses a shop order response into one OrderBean per shop, each holding that shop's orders in its
 * orders list. Shop fields go into the group bean's Shop; each order is built on that same Shop
 * instance, copies the shop-level nowTime and is appended with addOrder. The group's orderNumbers
 * is then set to how many orders were added. The no-argument constructor parses a built-in sample,
 * and a JSONException ends parsing with shops added before it kept.
 */
package com.melteno.shandianxia.mode;

import com.melteno.shandianxia.network.CommonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderList extends CommonResponse {
    /**
     * Sample response with one shop holding one order.
     */
    private static final String testJson = "{\"status\":true,\"message\":\"正常\",\"responseCode\":\"000000\",\"entry\":[{\"shopAddress\":\"示例\",\"shopName\":\"示例测试环境\",\"shopId\":3573,\"shopOrder\":[{\"id\":0,\"orderId\":1188996,\"orderAddress\":\"闪电狗小区高级技工楼\",\"orderStatus\":0,\"orderPhone\":\"13800000000\",\"syncResult\":0,\"paymentStatus\":0,\"payTime\":null,\"orderSendTime\":1442229247000,\"shopId\":3573,\"courierId\":null,\"createTime\":0,\"updateTime\":null,\"forceDispatch\":null,\"landmarkId\":0,\"money\":null,\"dailySequence\":0,\"extendAttributes\":{\"dailySequence\":9,\"orderUserName\":\"呵呵\"}}],\"nowTime\":1442225734373,\"shopMobile\":\"13900000000\"}]}";
    private List<OrderBean> getOrderList = new ArrayList<OrderBean>();

    public GetOrderList(){
        this(testJson);
    }

    public GetOrderList(String info) {
        try {
            JSONObject json = new JSONObject(info);
            fromJson(json);
            // Without an entry key the list stays empty and no exception is raised.
            if (json.has("entry")) {
                JSONArray array = json.getJSONArray("entry");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject shopObject = (JSONObject) array.get(i);
                    OrderBean shopOrder = new OrderBean();
                    shopOrder.getShop().setShopAddress(shopObject.getString("shopAddress"));
                    shopOrder.getShop().setShopName(shopObject.getString("shopName"));
                    shopOrder.getShop().setShopId(shopObject.getLong("shopId"));
                    shopOrder.getShop().setShopPhone(shopObject.getString("shopMobile"));
                    shopOrder.getShop().setShopType(shopObject.getInt("shopType"));
                    shopOrder.setNowTime(shopObject.getLong("nowTime"));
                    JSONArray orderArray = shopObject.getJSONArray("shopOrder");
                    for (int j = 0; j < orderArray.length(); j++) {
                        JSONObject orderObject = (JSONObject) orderArray.get(j);
                        // Every order of the shop shares the parent's Shop object, so a change to
                        // it shows in all of them.
                        OrderBean orderBean = new OrderBean(shopOrder.getShop());
                        orderBean.setOrderId(orderObject.getLong("orderId"));
                        orderBean.setOrderAddress(orderObject.getString("orderAddress"));
                        orderBean.setOrderSendTime(orderObject.getLong("orderSendTime"));
                        // Orders carry no nowTime of their own, so each gets the shop-level value
                        // read above.
                        orderBean.setNowTime(shopOrder.getNowTime());
                        orderBean.setOrderSource(orderObject.getInt("orderSource"));
                        // A JSON null or an absent key means the order is not force-dispatched.
                        orderBean.setForceDispatch(!orderObject.isNull("forceDispatch"));
                        // extendAttributes must be a JSON object; a missing or null value throws
                        // and stops parsing.
                        JSONObject ext = orderObject.getJSONObject("extendAttributes");
                        orderBean.getCustomer().setPhone(orderObject.getString("orderPhone"));
                        orderBean.getCustomer().setBuyerNick(ext.getString("orderUserName"));
                        shopOrder.addOrder(orderBean);
                    }
                    //set sub order number
                    shopOrder.setOrderNumbers(shopOrder.getOrders().size());
                    // A shop is appended only after all its orders parse, so one failing order
                    // drops the shop.
                    getOrderList.add(shopOrder);//shop
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<OrderBean> getGetOrderList() {
        return getOrderList;
    }

    public void setGetOrderList(List<OrderBean> getOrderList) {
        this.getOrderList = getOrderList;
    }
}
