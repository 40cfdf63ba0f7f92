/*
 * Shows one courier's delivery statistics for a chosen day. Each resume selects today, and tapping
 * the title opens a date picker that selects another day. Either path stores the chosen instant in
 * mCurrChooseTimeStill, sets the title and calls queryData with a yyyy-MM-d date. queryData shows
 * the progress layout and sends a GET request. On success it hides the progress layout and passes
 * the parsed StatisticsRes to setData. setData fills the day panel and the week, month and
 * cumulative rows, and takes the week and month ranges from mCurrChooseTimeStill, so that field
 * must be set before each query is sent.
 */
package com.melteno.shandianxia.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.mode.data.StatisticsRes;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.DateUtils;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.DataStaticsItemView;
import com.melteno.shandianxia.view.RingView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataStaFragment extends Fragment {
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000, used to step whole days in
	 * getCurrWeekString.
	 */
	private static final long dayTime = 24 * 60*60*1000L;
	/**
	 * Null until onCreateView runs, which is why showProgressLayout and hideProgressLayout check
	 * it first.
	 */
	public View mProgressLayout;
	/**
	 * The chosen day as epoch milliseconds, written by onResume and the date picker. setData reads
	 * it only when a response arrives, so the range labels follow the latest choice even if an
	 * older response comes back later.
	 */
	private long mCurrChooseTimeStill = 0;
	//控件
	private TextView mTitle;
	//中间View
	private RingView mRingView;
	private TextView mCurrAngle;
	private TextView mTodayOrderCount;
	private TextView mTodaySendTime;
	private TextView mTodayMoney;
	private DataStaticsItemView mCurrWeekData;
	private DataStaticsItemView mCurrMonthData;
	private DataStaticsItemView mCurrAllData;
	private View mView = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.data_statistics, null);
		mTitle =(TextView)mView. findViewById(R.id.curr_choose_date);
		mProgressLayout = mView.findViewById(R.id.progress_layout);
		mRingView = (RingView)mView. findViewById(R.id.ring_view);
		mCurrAngle = (TextView)mView. findViewById(R.id.curr_date_angle);
		mTodayOrderCount = (TextView)mView. findViewById(R.id.curr_date_order_count);
		mTodaySendTime =(TextView) mView.findViewById(R.id.curr_date_send_time);
		mTodayMoney = (TextView)mView. findViewById(R.id.curr_date_all_money);
		mCurrWeekData =(DataStaticsItemView)mView. findViewById(R.id.curr_week_data);
		mCurrMonthData = (DataStaticsItemView)mView.findViewById(R.id.curr_month_data);
		mCurrAllData = (DataStaticsItemView)mView.findViewById(R.id.curr_all_data);
		// One Calendar shared by every dialog opened from the title. onDateSet overwrites its date
		// fields, so the next dialog opens on the last picked day, while its time of day stays the
		// moment the view was created.
		final Calendar calendar = Calendar.getInstance();
		mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog  dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
						//获取选中时间
						mCurrChooseTimeStill = calendar.getTimeInMillis();
						//格式化时间为yyyy-MM-d
						String chooseTime = formatDateByTime(calendar.getTimeInMillis());
						// The title shows "今天" for the current day and a Chinese-pattern date
						// otherwise, while the request uses the yyyy-MM-d string built just above.
						mTitle.setText(formatDateByTimeStill(mCurrChooseTimeStill));
						queryData(chooseTime);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		// Fixed labels for the three summary rows (this week, this month, cumulative); their
		// contents are filled in by setData.
		mCurrWeekData.setTimePartText("本周");
		mCurrMonthData.setTimePartText("本月");
		mCurrAllData.setTimePartText("累计");
		return mView;
	}
	

	/**
	 * Runs on every return to the fragment, so a date picked earlier is replaced by today and the
	 * data is fetched again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//更新Title时间选择为今天
		mCurrChooseTimeStill = System.currentTimeMillis();
		String today = formatDateByTimeStill(mCurrChooseTimeStill);
		mTitle.setText(today);
		//请求网络数据
		queryData(formatDateByTime(mCurrChooseTimeStill));
	}
	 
	public void showProgressLayout() {
		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressLayout() {
		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * The user id comes from UserConfig, and the date is appended unescaped as the dayTime
	 * parameter in yyyy-MM-d form.
	 */
	private void queryData(String date) {
		int userId = UserConfig.getInstance().getUserId();
		String url = "http://www.courier-api.example/logistics/courier/delivery/statistics" + "?courierId=" + userId + "&dayTime="
				+ date;
		// The progress layout stays visible until one of the two callbacks below hides it; both
		// hide it before doing anything else.
		showProgressLayout();
		CommonRequest<?> strReq = new CommonRequest<StatisticsRes>(
				getActivity(), Method.GET,
				url,  null, StatisticsRes.class,
				new Response.Listener<StatisticsRes>() {
					@Override
					public void onResponse(StatisticsRes response) {
						hideProgressLayout();
						setData(response);
					}
				}, new CommonErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgressLayout();
						super.onErrorResponse(getActivity(), error);
					}
				});
		// The request runs only once it is added to the app-wide queue, and the activity is passed
		// along with it.
		AppController.getInstance().addToRequestQueue(strReq,getActivity());
	}

	/**
	 * Expects the response to carry entry with day, week, month and all sections. hourReach is a
	 * numeric string used both as the ring's angle value and as a percent label.
	 */
	private void setData(StatisticsRes res) {
		mRingView.setAngle(Float.valueOf(res.getEntry().getDay().getHourReach()));
		mCurrAngle.setText(res.getEntry().getDay().getHourReach() + "%");
		mTodayOrderCount.setText(res.getEntry().getDay().getDeliveryOrders());
		mTodaySendTime.setText(res.getEntry().getDay().getTimeConsume());
		String money = res.getEntry().getDay().getOfflineMoney();
		// offlineMoney is parsed and divided by 100, so "1250" becomes 1250.0f / 100 = 12.5 and
		// shows as "12.5"; a non-numeric string throws NumberFormatException.
		float f_money = Float.valueOf(money)/100;
		String y_money = String.valueOf(f_money);
		mTodayMoney.setText(y_money);
		//周数据:周X-周X 总送货数量  准点率 送货时长平均
		mCurrWeekData.setContent(getCurrWeekString(mCurrChooseTimeStill), res.getEntry().getWeek().getDeliveryOrders(), res.getEntry().getWeek().getHourReach() + "%", res.getEntry().getWeek().getTimeConsume());
		//月数据需要进行时间的格式化为中文
		mCurrMonthData.setContent(getCurrMonthString(mCurrChooseTimeStill), res.getEntry().getMonth().getDeliveryOrders(), res.getEntry().getMonth().getHourReach() + "%", res.getEntry().getMonth().getTimeConsume());
		// The cumulative range starts at the registration time from the server, read as epoch
		// milliseconds.
		mCurrAllData.setContent(getAllString(res.getEntry().getAll().getRegisterTime()), res.getEntry().getAll().getDeliveryOrders(), res.getEntry().getAll().getHourReach() + "%", res.getEntry().getAll().getTimeConsume());

	}

	/**
	 * 根据时间，计算出本周周一至周日的日期范围
	 */
	private String getCurrWeekString(long times){
		/**
		 * 设置时间，时间统一调成00:00.保证差值是整的天数
		 */
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(times);
		Calendar nowCalendar = Calendar.getInstance();
		// Midnight of the chosen day, so subtracting whole days lands on a midnight.
		nowCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		//获取是一周的某一天
		int mDay = calendar.get(Calendar.DAY_OF_WEEK);
		//转化为0-6
		mDay = mDay -1;
		// Example: Wednesday gives DAY_OF_WEEK 4, then 3, then 2, so Monday is two days back.
		// Sunday gives 1, then 0, is mapped to 7, then 6, so the week reaches back to the previous
		// Monday and Sunday ends it.
		if (mDay == 0) {//为0代表是周日,替换成7
			mDay = 7;
		}
		//00:00时间  减去 某一天  得到周一的毫秒数
		mDay = mDay - 1; 
		long firstDateTime = nowCalendar.getTimeInMillis() - mDay * dayTime;
		//周天的毫秒数为周一+6天   【0-6】的一周时间
		long lastDateTime = firstDateTime + 6 * dayTime;
		// Both ends use the yyyy-MM-d pattern, unlike the month and cumulative rows, which use the
		// Chinese pattern.
		return formatDateByTime(firstDateTime) + " - " + formatDateByTime(lastDateTime);
	}
	/**
	 * 通过时间计算当前月的第一天至最后一天
	 */
	private String getCurrMonthString(long times){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(times);
		Calendar nowCalendar = Calendar.getInstance();
		// The range starts on the 1st of the chosen month at 00:00.
		nowCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
		//通过该月的第一天，求出本月的最后一天，不可以直接使用总天数，因为这样临近下个月第一天的时间点d影响月份
		int month = calendar.get(Calendar.MONTH);
		Calendar nextCalendar = Calendar.getInstance();
		// The last day is found as the day before the 1st of the next month, so Calendar handles
		// month lengths and leap years. For example, in a leap-year February, March 1 minus one
		// day gives the 29th.
		if (month == Calendar.DECEMBER) {
			//如果是12月，则切换到下一年的一月
			nextCalendar.set(calendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
		}else {
			//不是12月则是下月的1日
			nextCalendar.set(calendar.get(Calendar.YEAR), month+1, 1, 0, 0, 0);
		}
		//再减去一天
		nextCalendar.add(Calendar.DAY_OF_MONTH, -1 );
		SimpleDateFormat time = new SimpleDateFormat("yyyy年MM月d日");
		return time.format(nowCalendar.getTime()) + " - " + time.format(nextCalendar.getTime());
	}
	/**
	 * 根据注册时间，画出起止的时间
	 */
	private String getAllString(long timeStill){
		SimpleDateFormat time = new SimpleDateFormat("yyyy年MM月d日");
		java.sql.Date date = new java.sql.Date(timeStill);
		String s = time.format(date);
		return s + "起  至今";
	}
	/**
	 * 当天返回"今天"，否则为yyyy年MM月d日
	 */
	public String formatDateByTimeStill(long timeStill) {
		// DateUtils decides what counts as today; any other day uses the Chinese year-month-day
		// pattern with an unpadded day.
		boolean isCurrentDay = DateUtils.isInCurrentDay(timeStill);
		String s = null;
		if (isCurrentDay) {
			s = "今天";
		} else {
			SimpleDateFormat time = new SimpleDateFormat("yyyy年MM月d日");
			java.sql.Date date = new java.sql.Date(timeStill);
			s = time.format(date);
		}
		return s;
	}
	/**
	 * yyyy-MM-d
	 */
	public String formatDateByTime(long timeStill) {
		// The month is zero-padded but the day is not, so day 5 of month 3 renders as yyyy-03-5.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-d");
		java.sql.Date date = new java.sql.Date(timeStill);
		return time.format(date);
	}
	
}
