/*
 * Mutable record of one past order as HistoryAdapter shows it. It holds raw order fields, display
 * strings that HistoryAdapter fills in, lazily loaded logistics entries and the open or closed
 * state of the row's two panels. Keeping the panel state here rather than in views lets it survive
 * row recycling.
 */
package com.melteno.shandianxia.adapter;

import com.melteno.shandianxia.mode.Goods;
import com.melteno.shandianxia.mode.data.OrderDetail;

import java.util.List;

public class OrderInfo {
	private String orderId, logisticsId, outOrderId, userName, orderUserAddress, userPhone;
	/**
	 * orderStatusString, orderSendDec, crateTimeString and sendTimeString are derived values that
	 * formatList writes from orderStatus and the two times.
	 */
	private String shopName, shopAddress,sellerPhone,family,orderSendDec,orderStatusString,crateTimeString,sendTimeString;
	/**
	 * The two times are milliseconds since the epoch, as formatDate2String reads them.
	 */
	private long courierId, userId, orderCreateTime, orderSendTime;
	/**
	 * In formatList, orderStatus codes 3, 4, 6, 7 and 8 are the only ones that get a label.
	 */
	private int orderStatus, forceDispatch, dailySequence;
	/**
	 * Logistics timeline entries, null until getOrderDetail succeeds; getView draws one item per
	 * entry.
	 */
	private List<OrderDetail> list;
	/**
	 * All three flags start false, so each row begins with both panels collapsed and no timeline
	 * loaded. isHaveOrderDetail is set true only after a successful fetch, and it keeps later
	 * expansions from fetching again.
	 */
	private boolean isDetailShow = false, isHaveOrderDetail = false, isGoodsShow = false;
	/**
	 * The order's goods, passed to the row's GoodsListAdapter.
	 */
	private List<Goods> orderDetail;
	public String getOutOrderId() {
		return outOrderId;
	}
	public void setOutOrderId(String outOrderId) {
		this.outOrderId = outOrderId;
	}
	public long getCourierId() {
		return courierId;
	}
	public void setCourierId(long courierId) {
		this.courierId = courierId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	public long getOrderCreateTime() {
		return orderCreateTime;
	}
	public void setOrderCreateTime(long orderCreateTime) {
		this.orderCreateTime = orderCreateTime;
	}
	public long getOrderSendTime() {
		return orderSendTime;
	}
	public void setOrderSendTime(long orderSendTime) {
		this.orderSendTime = orderSendTime;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getOrderUserAddress() {
		return orderUserAddress;
	}
	public void setOrderUserAddress(String orderUserAddress) {
		this.orderUserAddress = orderUserAddress;
	}
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getShopAddress() {
		return shopAddress;
	}
	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}
	public int getForceDispatch() {
		return forceDispatch;
	}
	public void setForceDispatch(int forceDispatch) {
		this.forceDispatch = forceDispatch;
	}
	public int getDailySequence() {
		return dailySequence;
	}
	public void setDailySequence(int dailySequence) {
		this.dailySequence = dailySequence;
	}
	/**
	 * The number filled into the dialer by the seller call button.
	 */
	public String getSellerPhone() {
		return sellerPhone;
	}
	public void setSellerPhone(String sellerPhone) {
		this.sellerPhone = sellerPhone;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getLogisticsId() {
		return logisticsId;
	}
	public void setLogisticsId(String logisticsId) {
		this.logisticsId = logisticsId;
	}
	public List<OrderDetail> getList() {
		return list;
	}
	public void setList(List<OrderDetail> list) {
		this.list = list;
	}
	public boolean isDetailShow() {
		return isDetailShow;
	}
	public void setDetailShow(boolean isDetailShow) {
		this.isDetailShow = isDetailShow;
	}
	public String getOrderSendDec() {
		return orderSendDec;
	}
	public void setOrderSendDec(String orderSendDec) {
		this.orderSendDec = orderSendDec;
	}
	public String getOrderStatusString() {
		return orderStatusString;
	}
	public void setOrderStatusString(String orderStatusString) {
		this.orderStatusString = orderStatusString;
	}
	public String getCrateTimeString() {
		return crateTimeString;
	}
	public void setCrateTimeString(String crateTimeString) {
		this.crateTimeString = crateTimeString;
	}
	public String getSendTimeString() {
		return sendTimeString;
	}
	public void setSendTimeString(String sendTimeString) {
		this.sendTimeString = sendTimeString;
	}
	public boolean isHaveOrderDetail() {
		return isHaveOrderDetail;
	}
	public void setHaveOrderDetail(boolean isHaveOrderDetail) {
		this.isHaveOrderDetail = isHaveOrderDetail;
	}
	/**
	 * HistoryAdapter shows this code in the family row only when it is non-null and non-empty.
	 */
	public String getFamily() {
		return family;
	}
	public void setFamily(String family) {
		this.family = family;
	}
	public List<Goods> getOrderDetail() {
		return orderDetail;
	}
	public void setOrderDetail(List<Goods> orderDetail) {
		this.orderDetail = orderDetail;
	}
	public boolean isGoodsShow() {
		return isGoodsShow;
	}
	public void setIsGoodsShow(boolean isGoodsShow) {
		this.isGoodsShow = isGoodsShow;
	}
	
	
}
