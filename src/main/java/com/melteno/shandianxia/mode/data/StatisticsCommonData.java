/*
 * Shared per-period statistics: on-time rate, delivered order count and average duration. All
 * three are held as strings exactly as received, so callers must parse them before any arithmetic.
 * DayData and AllOrderData extend it with period-specific fields.
 */
package com.melteno.shandianxia.mode.data;

public class StatisticsCommonData {
	/*
	 * 准时率 0%
	 */
	private String hourReach;
	/*
	 * 时段内配送订单量
	 */
	private String deliveryOrders;
	/*
	 * 平均耗时
	 */
	private String timeConsume;

	public String getHourReach() {
		return hourReach;
	}

	public void setHourReach(String hourReach) {
		this.hourReach = hourReach;
	}

	public String getDeliveryOrders() {
		return deliveryOrders;
	}

	public void setDeliveryOrders(String deliveryOrders) {
		this.deliveryOrders = deliveryOrders;
	}

	public String getTimeConsume() {
		return timeConsume;
	}

	public void setTimeConsume(String timeConsume) {
		this.timeConsume = timeConsume;
	}
}
