/*
 * Response wrapper whose entry holds the day, week, month and all-time statistics bundle.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.network.CommonResponse;

public class StatisticsRes extends CommonResponse{
	private StatisticOrderEntry entry;

	public StatisticOrderEntry getEntry() {
		return entry;
	}

	public void setEntry(StatisticOrderEntry entry) {
		this.entry = entry;
	}

}
