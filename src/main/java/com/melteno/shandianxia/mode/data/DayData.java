/*
 * Adds an offline payment amount, kept as text, to the shared statistics; StatisticOrderEntry uses
 * it only for the day figures.
 */
package com.melteno.shandianxia.mode.data;

public class DayData extends StatisticsCommonData{
	/*
	 * 线下付款金额，仅在day数据里使用
	 */
	private String offlineMoney;

	public String getOfflineMoney() {
		return offlineMoney;
	}

	public void setOfflineMoney(String offlineMoney) {
		this.offlineMoney = offlineMoney;
	}
	

}
