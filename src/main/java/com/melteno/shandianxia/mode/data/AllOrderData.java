/*
 * Adds a registration timestamp to the shared period statistics; StatisticOrderEntry uses it only
 * for the all-time figures.
 */
package com.melteno.shandianxia.mode.data;

public class AllOrderData extends StatisticsCommonData{
	/*
	 * 骑士注册时间
	 */
	private long registerTime;
	public long getRegisterTime() {
		return registerTime;
	}
	public void setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
	}

}
