/*
 * One count row per status: nums is how many orders carry the status code orderStatus, so a list
 * of these gives a breakdown by status.
 */
package com.melteno.shandianxia.mode.data;

/**
 * 当日订单统计信息
 */
public class OrderStatic {
	/**
	 * 订单数量
	 */
	private int nums;
	
	/**
	 * 状态编码
	 */
	private int orderStatus;




	public int getNums() {
		return nums;
	}

	public void setNums(int nums) {
		this.nums = nums;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}


}
