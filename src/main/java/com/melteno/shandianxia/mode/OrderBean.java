/*
 * Serializable data holder used at three levels: a single order with customer, shop, landmark and
 * goods; a shop group whose orders list holds child OrderBeans; or a landmark summary using
 * minTime and orderNumbers. It also carries list UI state (selection, expansion, elapsed time) and
 * turns numeric codes into display text. Getters and setters hand over the stored references
 * themselves, so lists and nested objects are shared with callers. Serializing succeeds only if
 * the Shop, Customer and Goods objects it holds are serializable too.
 */
package com.melteno.shandianxia.mode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderBean implements Serializable {

    /**
     * Plain location record; DispatchBean fills it from the landmark fields of each entry.
     */
    public static class Landmark implements Serializable {
        protected String landmarkName;
        protected String landmarkAddress;
        protected long landmarkId;

        public String getLandmarkName() {
            return landmarkName;
        }

        public void setLandmarkName(String landmarkName) {
            this.landmarkName = landmarkName;
        }

        public String getLandmarkAddress() {
            return landmarkAddress;
        }

        public void setLandmarkAddress(String landmarkAddress) {
            this.landmarkAddress = landmarkAddress;
        }

        public long getLandmarkId() {
            return landmarkId;
        }

        public void setLandmarkId(long landmarkId) {
            this.landmarkId = landmarkId;
        }

    }

    /**
     * None of these three is null after any constructor unless null is passed in or set later.
     */
    protected Shop shop;
    protected Customer customer;
    protected Landmark landmark;

    protected long orderId;
    protected String outOrderId;
    protected String orderAddress;
    protected int payType;
    protected long orderCreateTime;
    protected long updateTime;
    protected long orderSendTime;
    protected long totalPrice;
    /**
     * DispatchBean sets it from an integer field and GetOrderList from whether the field is
     * non-null.
     */
    protected boolean forceDispatch;//强制分单
    protected List<Goods> goodsList = new ArrayList<Goods>();

    /**
     * Child orders when this bean stands for a shop group; filled by addOrder.
     */
    protected List<OrderBean> orders = new ArrayList<OrderBean>();
    protected long nowTime;
    protected long minTime;//landmark use
    /**
     * GetOrderList sets the size of orders here; DispatchBean stores the server's orderNums.
     */
    protected int orderNumbers;
    protected String comments;
    /**
     * Read by getCodeText; only 1031 and 1032 map to text.
     */
    protected int code;
    protected boolean grayed;
    protected int orderSource;
    protected int deliveryTime;//0 :当日必送 1: 可次日送

    protected boolean isAllSelected = false;
    protected boolean isContentExpand = true;
    /**
     * Treated as seconds by getTimeSpendString.
     */
    protected long timeSpend = 0;
    protected int dailySequence;

    protected String family;

    public OrderBean() {
        shop = new Shop();
        customer = new Customer();
        landmark = new Landmark();
    }

    /**
     * Keeps the passed Landmark reference, so beans built from one Landmark share it.
     */
    public OrderBean(Landmark landmark) {
        this.landmark = landmark;
        shop = new Shop();
        customer = new Customer();
    }

    /**
     * Keeps the passed Shop reference; GetOrderList relies on this to share one Shop across a
     * shop's orders.
     */
    public OrderBean(Shop shop) {
        this.shop = shop;
        customer = new Customer();
        landmark = new Landmark();
    }

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getOutOrderId() {
        return outOrderId;
    }

    public void setOutOrderId(String outOrderId) {
        this.outOrderId = outOrderId;
    }

    public String getOrderAddress() {
        return orderAddress;
    }

    public void setOrderAddress(String orderAddress) {
        this.orderAddress = orderAddress;
    }

    public int getPayType() {
        return payType;
    }

    /**
     * Type 2 and type 3 each map to a fixed text; any other value, including the default 0,
     * returns null.
     */
    public String getPayTypeString() {

        if (payType == 2) {
            return "在线支付";
        } else if (payType == 3) {
            return "货到付款";
        }
        return null;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public long getOrderCreateTime() {
        return orderCreateTime;
    }

    public void setOrderCreateTime(long orderCreateTime) {
        this.orderCreateTime = orderCreateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public long getOrderSendTime() {
        return orderSendTime;
    }

    public void setOrderSendTime(long orderSendTime) {
        this.orderSendTime = orderSendTime;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(long totalPrice) {
        this.totalPrice = totalPrice;
    }

    public boolean isForceDispatch() {
        return forceDispatch;
    }

    public void setForceDispatch(boolean forceDispatch) {
        this.forceDispatch = forceDispatch;
    }

    public List<OrderBean> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderBean> orders) {
        this.orders = orders;
    }

    public List<Goods> getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(List<Goods> goodsList) {
        this.goodsList = goodsList;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addOrder(OrderBean order) {
        orders.add(order);
    }

    public Landmark getLandmark() {
        return landmark;
    }

    public void setLandmark(Landmark landmark) {
        this.landmark = landmark;
    }

    public long getNowTime() {
        return nowTime;
    }

    public void setNowTime(long nowTime) {
        this.nowTime = nowTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public int getOrderNumbers() {
        return orderNumbers;
    }

    public void setOrderNumbers(int orderNumbers) {
        this.orderNumbers = orderNumbers;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isGrayed() {
        return grayed;
    }

    public void setGrayed(boolean grayed) {
        this.grayed = grayed;
    }

    public int getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(int orderSource) {
        this.orderSource = orderSource;
    }

    public int getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(int deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    /**
     * Any code other than 1031 or 1032, including the default 0, returns null.
     */
    public String getCodeText() {
        if (code == 1031) {
            return "用户拒收";
        } else if (code == 1032) {
            return "客服取消";
        } else {
            return null;
        }
    }

    /**
     * Example: timeSpend 125 gives min 2 and sec 5, so "2:5" with seconds not zero-padded; zero or
     * negative returns null.
     */
    public String getTimeSpendString() {
        String timeSpendString = null;
        if (timeSpend > 0) {
            int min = ((int) timeSpend) / 60;
            int sec = ((int) timeSpend) % 60;
            timeSpendString = min + ":" + sec;
        }
        return timeSpendString;
    }

    /**
     * deliveryTime 0, also the value when never set, gives the same-day text; every other value
     * gives the next-day text.
     */
    public String getTaoBaoTimeString() {
        if (deliveryTime == 0) {
            return "当日必送";
        } else {
            return "可次日送";
        }
    }

    public int getDailySequence() {
        return dailySequence;
    }

    public void setDailySequence(int dailySequence) {
        this.dailySequence = dailySequence;
    }

    public boolean isAllSelected() {
        return isAllSelected;
    }

    /**
     * Plain setter; nothing here updates the orders list when the flag changes.
     */
    public void setIsAllSelected(boolean isAllSelected) {
        this.isAllSelected = isAllSelected;
    }

    public boolean isContentExpand() {
        return isContentExpand;
    }

    public void setIsContentExpand(boolean isContentExpand) {
        this.isContentExpand = isContentExpand;
    }

    public long getTimeSpend() {
        return timeSpend;
    }

    public void setTimeSpend(long timeSpend) {
        this.timeSpend = timeSpend;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }
}
