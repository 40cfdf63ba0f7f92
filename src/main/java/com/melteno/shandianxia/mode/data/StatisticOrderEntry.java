/*
 * Bundles delivery statistics for four periods: day, week, month and all time. Day and all-time
 * use subclasses, so only the day slot carries the offline amount and only the all-time slot
 * carries the registration time; week and month hold just the shared fields.
 */
package com.melteno.shandianxia.mode.data;

public class StatisticOrderEntry {
	/*
	 * 周统计
	 */
	private StatisticsCommonData week;
	/*
	 * 当天统计
	 */
	private DayData day;
	/*
	 * 月统计
	 */
	private StatisticsCommonData month;
	/*
	 * 总统计
	 */
	private AllOrderData all;

	public StatisticsCommonData getWeek() {
		return week;
	}

	public void setWeek(StatisticsCommonData week) {
		this.week = week;
	}

	public AllOrderData getAll() {
		return all;
	}

	public void setAll(AllOrderData all) {
		this.all = all;
	}

	public DayData getDay() {
		return day;
	}

	public void setDay(DayData day) {
		this.day = day;
	}

	public StatisticsCommonData getMonth() {
		return month;
	}

	public void setMonth(StatisticsCommonData month) {
		this.month = month;
	}

}
