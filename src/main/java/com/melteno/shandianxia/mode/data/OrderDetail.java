/*
 * One status step of an order: time and status code parsed from JSON, plus two display strings
 * filled in later.
 */
package com.melteno.shandianxia.mode.data;

/**
 * 订单物流详情的一步 (Gson): createTime 与 orderStatus 来自服务端, 两个文字由 HistoryAdapter 填写.
 */
public class OrderDetail {
	private long createTime;
	private int orderStatus;

	// 本地字段
	private transient String timeString;
	/**
	 * transient makes Gson skip both text fields, so they are null right after parsing until set.
	 */
	private transient String statusString;

	public long getCreateTime() {
		return createTime;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public String getTimeString() {
		return timeString;
	}

	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}
}
