/*
 * Date helpers built on SimpleDateFormat and Calendar in the device's default time zone. isExpired
 * compares today, as a yyyyMMdd integer, against a range. getRefreshDate turns a yyyyMMddHHmmss
 * stamp, the pattern getCurrentTimeString produces, into a relative label from string resources.
 * formatDate2String relies on isInCurrentDay to choose a short or a full pattern. The formatting
 * methods each build a new SimpleDateFormat per call, so no formatter is shared.
 */
package com.melteno.shandianxia.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.melteno.shandianxia.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	private static final String LOG_TAG = DateUtils.class.getSimpleName();
	/**
	 * 86,400,000 ms; the product fits in an int before it is widened to long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	public static boolean isEmpty(String str) {
		if (str == null || str.length() == 0 || str.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * 是否过期? 当前日期(yyyyMMdd)不在 [beginDate, endDate] 内即为过期
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean isExpired(int beginDate, int endDate) {
		boolean isExpired = true;
		// A zero bound counts as no range set, so the result stays expired.
		if (beginDate == 0 || endDate == 0) {
			isExpired = true;
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			int time = 0;
			try {
				time = Integer.parseInt(str);
			} catch (Exception e) {
				LogUtils.e(LOG_TAG, e.getMessage());
			}
			// Both bounds are inclusive, and yyyyMMdd integers sort in the same order as the dates
			// they hold. A parse failure leaves time at 0, so the result is expired.
			if (time != 0 && time >= beginDate && time <= endDate) {
				isExpired = false;
			}
		}

		return isExpired;
	}

	public static String getRefreshDate(Context context, String strDate) {

		Calendar calendar = Calendar.getInstance();
		Date curDate = calendar.getTime();

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date tagDate;
		String refreshDate = null;
		try {
			tagDate = format.parse(strDate);
		} catch (ParseException e) {
			// Unparseable input gives null instead of a label.
			return refreshDate;
		}
		Long timeDiff = curDate.getTime() - tagDate.getTime();
		if (timeDiff > DateUtils.ONE_DAY) { // could add more refined functions,
											// such as give actual date infor
											// for tag date. 1 day before,
											// etc...
			refreshDate = context.getString(R.string.long_long_ago);
		} else if (timeDiff > 1000 * 60 * 60) {
			// Hours are truncated: a 150-minute difference gives 2 followed by the hours_ago text.
			refreshDate = (int) (timeDiff / (1000 * 60 * 60))
					+ context.getString(R.string.hours_ago);
		} else if (timeDiff > 1000 * 60) {
			// Reached for differences up to and including one hour, so exactly 3,600,000 ms shows
			// as 60 plus the minutes_ago text.
			refreshDate = (int) (timeDiff / (1000 * 60))
					+ context.getString(R.string.minutes_ago);
		} else {
			// One minute or less, including a stamp later than now, which gives a negative
			// difference.
			refreshDate = context.getString(R.string.just_now);
		}

		return refreshDate;

	}

	public static String getCurrentTimeString() {
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = format.format(new Date());
		return dateString;
	}
	public static  String formatDate2String(long timeStill){
		String strDate;
		if(DateUtils.isInCurrentDay(timeStill)){
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			java.sql.Date date = new java.sql.Date(timeStill);
			strDate = "今天 "+formatter.format(date);
		}else{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			java.sql.Date date = new java.sql.Date(timeStill);
			strDate = formatter.format(date);
		}
		return strDate;
	}
	public static boolean isInCurrentDay(long millis) {
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);

		
		// Start of tomorrow. Calendar is lenient by default, so day d+1 past the end of a month
		// rolls into the next month. Together with today's midnight below, this gives the
		// half-open range [today 00:00, tomorrow 00:00).
		c.set(y, m, d+1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		long currDayMillions = c.getTimeInMillis();

		// Milliseconds stay at zero from above.
		c.set(y, m, d, 0, 0, 0);
		
		long preDayMillions = c.getTimeInMillis();
		return millis >= preDayMillions && millis < currDayMillions;
	}
}
