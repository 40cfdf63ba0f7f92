/*
 * Exercises the history screen opened from the side menu: paging of finished orders, the exception
 * tab, pull-down reload, phone search, the logistics trail and the blank page. open logs in a
 * courier against a fresh server and keeps the server, main screen and pull-to-refresh list in
 * fields that the helpers read. Rows are read from the fragment's adapter, not from laid-out
 * views. Paging is driven by selecting the last row and idling the main looper so the list's end
 * asks for the next page, and pagesAsked counts those requests in the server log. Some tests hold
 * the server state lock to keep answers back until several requests are in flight.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.OrderScreens;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.OrderInfo;
import com.melteno.shandianxia.main.MainScreens;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.view.PullToRefreshListView;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * The history screen (menu item 1) against the stand-in server, whose courier 1001 has 14 finished
 * orders (5 of them exceptions) and a page size of 10.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
	private CourierServer mServer;
	private MySlidingActivity mMain;
	private PullToRefreshListView mList;

	/**
	 * Every test calls this first; the fields stay null until it has run.
	 */
	private void open(String mobile) throws Exception {
		mServer = AppTestSupport.freshServer();
		mMain = MainScreens.login(mobile);
		MainScreens.tapMenu(mMain, R.id.history_layout);
		mList = (PullToRefreshListView) mMain.findViewById(R.id.history_list);
	}

	private ListView rows() {
		// This is the ListView inside the pull-to-refresh wrapper, so positions include its header
		// views.
		return mList.getRefreshableView();
	}

	private HistoryFragment history() {
		return MainScreens.fragment(mMain, HistoryFragment.class);
	}

	private int count() {
		return history().mAdapter.getCount();
	}

	private OrderInfo row(int i) {
		return (OrderInfo) history().mAdapter.getItem(i);
	}

	private View rowView(int i) {
		// A null convertView makes the adapter build a fresh row from its current data.
		return history().mAdapter.getView(i, null, rows());
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The click checks the field at once, so error toasts can be read without waiting.
	 */
	private void search(String phone) {
		((EditText) mMain.findViewById(R.id.his_search_edit)).setText(phone);
		mMain.findViewById(R.id.his_search_btn).performClick();
	}

	@Test
	public void firstPageShowsFinishedOrdersAndTheLastRowAppendsTheNext() throws Exception {
		open("13800000001");
		waitFor(() -> count() == 10);
		View first = rowView(0);
		assertEquals("成功送达", text(first, R.id.order_status));
		assertEquals("201600000000002043", text(first, R.id.outOrderId));
		assertEquals("韩梅", text(first, R.id.his_user_name));
		assertEquals("13900000013", text(first, R.id.his_user_phone));
		assertEquals("闪电便利店", text(first, R.id.shop_name));
		assertEquals(View.GONE, mMain.findViewById(R.id.progressbar_layout).getVisibility());

		// The header count plus count minus 1 is the last adapter row; idling lets the scroll
		// callback ask for page 1, giving 10 + 4 = 14 rows.
		rows().setSelection(rows().getHeaderViewsCount() + count() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> count() == 14);
		// The appended page goes after the first, so row 0 is unchanged.
		assertEquals("201600000000002043", row(0).getOutOrderId());
	}

	@Test
	public void exceptionTabAndPullDownReloadPageZero() throws Exception {
		open("13800000001");
		waitFor(() -> count() == 10);
		mMain.findViewById(R.id.his_bottom_exception).performClick();
		waitFor(() -> count() == 5);
		for (int i = 0; i < 5; i++) {
			assertTrue(row(i).getOrderStatus() != 3);
		}

		// The server finishes another exception; pulling the list down shows it first.
		synchronized (mServer.state) {
			CourierState.Order o = mServer.state.order(2012);
			o.courierId = 1001;
			// Order 2012 becomes this courier's with status 7 at the current time, and the reload
			// lists it first.
			o.move(7, System.currentTimeMillis());
		}
		OrderScreens.pullDown(mList);
		waitFor(() -> count() == 6);
		assertEquals("客服取消", row(0).getOrderStatusString());
	}

	@Test
	public void eachAnswerFillsThePageItAskedFor() throws Exception {
		open("13800000001");
		waitFor(() -> count() == 10);
		// both answers wait until the exception tab's first page and the next page are asked for
		synchronized (mServer.state) {
			mMain.findViewById(R.id.his_bottom_exception).performClick();
			scrollToTheEnd();
		}
		// Only the exception tab's five rows remain once the list stops refreshing.
		waitFor(() -> count() == 5 && !mList.isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(5, count());
		// Three history GETs were made: the first page of all orders, exception page 0 and the
		// next page; the count staying 5 shows each answer filled only the page its request asked
		// for.
		assertEquals(3, pagesAsked());
	}

	@Test
	public void aFailedPageIsAskedAgainAndAnEmptyPageEndsPaging() throws Exception {
		open("13800000001");
		waitFor(() -> count() == 10);
		CourierState.Courier courier = mServer.state.courier(1001);
		synchronized (mServer.state) {
			// Without the courier the server answers the page with an error, shown as a toast.
			mServer.state.couriers.remove(courier);
		}
		scrollToTheEnd();
		waitFor(() -> "配送员不存在".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (mServer.state) {
			mServer.state.couriers.add(courier);
		}
		// Once the courier is back, reaching the end asks for the same page again and adds its 4
		// rows.
		scrollToTheEnd();
		waitFor(() -> count() == 14);
		// page 2 is empty: later ends of the list ask for nothing
		scrollToTheEnd();
		// The fourth GET is for page 2, which comes back empty.
		waitFor(() -> pagesAsked() == 4 && !mList.isRefreshing());
		scrollToTheEnd();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Still four GETs after another end, so the empty page stopped further paging.
		assertEquals(4, pagesAsked());
	}

	/** Shows the first row, then the last one, so that the list reaches its end again. */
	private void scrollToTheEnd() {
		// Selecting the first row before the last one makes the scroll callback see the end again.
		rows().setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		rows().setSelection(rows().getHeaderViewsCount() + count() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private int pagesAsked() {
		int n = 0;
		// Synchronized on the log because server threads append to it while it is counted.
		synchronized (mServer.state.requestLog) {
			for (String line : mServer.state.requestLog) {
				n += line.startsWith("GET /logistics/courier/history/order?") ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void searchByPhoneChecksTheNumber() throws Exception {
		open("13800000001");
		waitFor(() -> count() == 10);
		// Ten digits trigger the length message; at 432 a number starting with 2 triggers the
		// format message.
		search("1390000009");
		assertEquals("手机号码位数不对", ShadowToast.getTextOfLatestToast());
		search("23900000099");
		assertEquals("手机号码格式不对", ShadowToast.getTextOfLatestToast());

		search("13900000099");
		waitFor(() -> count() == 4);
		for (int i = 0; i < 4; i++) {
			assertEquals("13900000099", row(i).getUserPhone());
		}
		// An empty search shows the unfiltered first page of 10 again.
		search("");
		waitFor(() -> count() == 10);
	}

	@Test
	public void showLogisticsFetchesTheTrailOnce() throws Exception {
		open("13800000001");
		waitFor(() -> count() == 10);
		rowView(0).findViewById(R.id.show_detail_btn).performClick();
		// The detail flag is set once the trail has been fetched.
		waitFor(() -> row(0).isHaveOrderDetail());

		CourierState.Order order = mServer.state.order(2043);
		View first = rowView(0);
		ViewGroup steps = (ViewGroup) first.findViewById(R.id.order_detail_layout);
		assertEquals(View.VISIBLE, steps.getVisibility());
		assertEquals("收起物流详情", text(first, R.id.show_detail_text));
		// One step view for each event the server holds for the order.
		assertEquals(order.events.size(), steps.getChildCount());
		View last = steps.getChildAt(steps.getChildCount() - 1);
		assertEquals("订单已送达给客户", text(last, R.id.orderdetail_status_string));
		// The last step's time is the delivery time in the same pattern.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(order.deliverTime)),
				text(last, R.id.orderdetail_time_string));

		// The goods button shows the goods list, with one entry for each good of the order.
		rowView(0).findViewById(R.id.show_good_detail_btn).performClick();
		View goods = rowView(0);
		assertEquals(View.VISIBLE, goods.findViewById(R.id.order_goods_list).getVisibility());
		assertEquals(order.goods.size(), ((ListView) goods.findViewById(R.id.order_goods_list)).getCount());
	}

	@Test
	public void noHistoryShowsTheBlankPageWhoseButtonGoesHome() throws Exception {
		// This courier has no finished orders, so the blank page shows.
		open("13800000003");
		waitFor(() -> mMain.findViewById(R.id.his_blank_view).getVisibility() == View.VISIBLE);
		View blank = mMain.findViewById(R.id.his_blank_view);
		assertEquals("暂无历史订单", ((TextView) blank.findViewById(R.id.bland_tip1)).getText().toString());
		blank.findViewById(R.id.blank_btn).performClick();
		// Idling runs the switch back to the home page, whose title is then checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("闪电侠", ((TextView) mMain.findViewById(R.id.main_title)).getText().toString());
	}
}
