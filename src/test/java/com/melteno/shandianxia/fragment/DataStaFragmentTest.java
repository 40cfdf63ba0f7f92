/*
 * Checks the data statistics screen against figures computed from the server's own orders. setUp
 * gives each test a new server, logs a courier in and opens the screen. delivered sums courier
 * 1001's orders with status 3 delivered within one local day. pick chooses a date through the date
 * picker. The tests wait for the day's count, and mostly for the hidden progress layout, before
 * reading the other figures.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.MainScreens;
import com.melteno.shandianxia.main.MySlidingActivity;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The data statistics screen (menu item 3): a day's figures as the server computes them from the
 * courier's deliveries, another day through the date picker, and the week and month ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStaFragmentTest {
	private CourierServer mServer;
	private MySlidingActivity mMain;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.freshServer();
		mMain = MainScreens.login("13800000001");
		MainScreens.tapMenu(mMain, R.id.data_statictis_layout);
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	private String rowText(int row, int id) {
		return ((TextView) mMain.findViewById(row).findViewById(id)).getText().toString();
	}

	/** The delivered orders of courier 1001 on that day: {count, cash in cents}. */
	private long[] delivered(LocalDate day) {
		// The day runs from local midnight, inclusive, to the next midnight, exclusive, so an
		// order delivered exactly at midnight counts for the later day.
		long from = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long to = day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long[] sum = new long[2];
		for (CourierState.Order o : mServer.state.orders) {
			if (o.courierId == 1001 && o.status == 3 && o.deliverTime >= from && o.deliverTime < to) {
				sum[0]++;
				// Only orders with payType 3 add their totalPrice to the cash; the others count
				// but add 0.
				sum[1] += o.payType == 3 ? o.totalPrice() : 0;
			}
		}
		return sum;
	}

	private void pick(LocalDate day) {
		mMain.findViewById(R.id.curr_choose_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months run from 0, so March is passed as 2.
		dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the date change queued before the caller waits on the answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void todayShowsWhatTheServerDelivered() throws Exception {
		final long[] today = delivered(LocalDate.now());
		waitFor(() -> String.valueOf(today[0]).equals(text(R.id.curr_date_order_count))
				&& mMain.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		assertEquals("今天", text(R.id.curr_choose_date));
		// Cash is shown as cents divided by 100 as a float: 2040 cents reads "20.4" and 0 reads
		// "0.0".
		assertEquals(String.valueOf(today[1] / 100f), text(R.id.curr_date_all_money));
		assertEquals("累计", rowText(R.id.curr_all_data, R.id.time_part_text));

		// The switch opens and closes a row's details.
		View week = mMain.findViewById(R.id.curr_week_data);
		week.findViewById(R.id.data_item_switch).performClick();
		assertEquals(View.VISIBLE, week.findViewById(R.id.data_item_bottom).getVisibility());
		week.findViewById(R.id.data_item_switch).performClick();
		assertEquals(View.GONE, week.findViewById(R.id.data_item_bottom).getVisibility());
	}

	@Test
	public void aPickedDayShowsItsFiguresAndItsWeekAndMonth() throws Exception {
		// Order 2045 was delivered about two days ago.
		final LocalDate day = java.time.Instant.ofEpochMilli(mServer.state.order(2045).deliverTime)
				.atZone(ZoneId.systemDefault()).toLocalDate();
		final long[] figures = delivered(day);
		pick(day);
		// The month is padded to two digits but the day is not: 1 March 2024 reads 2024年03月1日.
		assertEquals(day.getYear() + "年" + String.format("%02d", day.getMonthValue()) + "月" + day.getDayOfMonth() + "日",
				text(R.id.curr_choose_date));
		waitFor(() -> String.valueOf(figures[0]).equals(text(R.id.curr_date_order_count))
				&& mMain.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		assertEquals(String.valueOf(figures[1] / 100f), text(R.id.curr_date_all_money));

		// Friday 1 March 2024: the week runs from Monday 26 February to Sunday 3 March.
		pick(LocalDate.of(2024, 3, 1));
		// The range rows are read once that day's count has loaded.
		waitFor(() -> "0".equals(text(R.id.curr_date_order_count)));
		// The week row uses dashes and an unpadded day, so Sunday 3 March ends in "-3".
		assertEquals("2024-02-26 - 2024-03-3", rowText(R.id.curr_week_data, R.id.time_part_string));
		// The month row runs from the 1st to the month's last day, which is 31 for March.
		assertEquals("2024年03月1日 - 2024年03月31日", rowText(R.id.curr_month_data, R.id.time_part_string));
	}
}
