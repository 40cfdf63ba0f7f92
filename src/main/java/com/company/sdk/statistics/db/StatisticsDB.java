/*
 * Stores, counts, pages through and removes StatisticsInfo rows through the db handle inherited
 * from BaseDB. Each method catches DbException and prints its trace. On failure, callers get no
 * change, a null list or a zero count.
 */
package com.company.sdk.statistics.db;

import android.content.Context;

import com.company.sdk.db.BaseDB;
import com.company.sdk.statistics.data.StatisticsInfo;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class StatisticsDB extends BaseDB {

	private Context ctx;

	public StatisticsDB(Context ctx, String config) {
		super(config);
		this.ctx = ctx;
	}

	/**
	 * Null input is ignored and no database call is made.
	 */
	public void insert(StatisticsInfo statisticsInfo) {
		if (null == statisticsInfo) {
			return;
		}
		try {
			db.saveBindingId(statisticsInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteAll(List<StatisticsInfo> statisticsList) {
		try {
			db.deleteAll(statisticsList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the StatisticsInfo rows whose ids are in the list.
	 */
	public void deleteAllById(List<Integer> list) {
		try {
			db.deleteAllById(StatisticsInfo.class, list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteAll() {
		try {
			db.deleteAll(StatisticsInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one page of rows ordered by the time column, skipping offset rows and returning at
	 * most limit of them; for example, offset 20 and limit 10 give rows 21 to 30.
	 */
	public List<StatisticsInfo> getStatisticsList(int offset, int limit) {
		List<StatisticsInfo> statisticsList = null;
		try {
			statisticsList = db.findAll(Selector.from(StatisticsInfo.class).orderBy(
					"time", false).limit(limit).offset(offset));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return statisticsList;
	}

	public long getCount() {
		long count = 0;
		try {
			count = db.count(StatisticsInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}

}
