/*
 * Walks one return from the returns tab of courier 1001 to confirming it on the server. The test
 * taps the tab, waits for two shop rows, checks and dismisses the notice bar, then opens
 * OrderListActivity from the intent the row tap started. On that screen it checks the order row,
 * opens and closes the pickup code popup and confirms the return.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.OrderScreens.list;
import static com.melteno.shandianxia.OrderScreens.mainScreen;
import static com.melteno.shandianxia.OrderScreens.next;
import static com.melteno.shandianxia.OrderScreens.row;
import static com.melteno.shandianxia.OrderScreens.rows;
import static com.melteno.shandianxia.OrderScreens.tapRow;
import static com.melteno.shandianxia.OrderScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.main.OrderListActivity;

import courier.server.CourierServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The returns tab: shops with orders to take back, a shop's returns with their reason,
 * and confirming a return.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnGoodsFragmentTest {

	@Test
	public void aRefusedOrderIsTakenBackToTheShop() throws Exception {
		CourierServer server = AppTestSupport.freshServer();
		// Order 2031 gets this family value before the main screen loads its lists.
		server.state.order(2031).family = "20312031";
		MySlidingActivity main = mainScreen(1001).get();
		main.findViewById(R.id.return_goods).performClick();
		final ListView shops = list(main, R.id.return_goods_list);
		AppTestSupport.waitFor(() -> rows(shops).size() == 2);
		View notify = main.findViewById(R.id.order_notify);
		assertEquals("您有2个订单需要退货", text(notify, R.id.order_notify_text));
		notify.findViewById(R.id.order_notify_dismiss).performClick();
		// Dismissing hides the whole notice bar.
		assertEquals(View.GONE, notify.getVisibility());
		assertEquals("闪电便利店", text(row(shops, 0), R.id.return_goods_title));
		assertEquals("1", text(row(shops, 0), R.id.return_goods_count));

		tapRow(shops, 0);
		// The row tap starts the screen asynchronously, so the test waits for the intent before
		// building the activity with next.
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		final OrderListActivity screen = next(OrderListActivity.class).get();
		assertEquals("闪电便利店", text(screen.getWindow().getDecorView(), R.id.order_title));
		// This screen hides its notice bar.
		assertEquals(View.GONE, screen.findViewById(R.id.order_notify).getVisibility());
		View order = row((ListView) screen.findViewById(R.id.order_content_list), 0);
		assertEquals("#9", text(order, R.id.order_detail_head_index));
		assertEquals("用户拒收", text(order, R.id.order_detail_head_pay_type_big));
		assertEquals("订单号 201600000000002031", text(order, R.id.order_detail_id));
		assertTrue(text(order, R.id.order_detail_address).startsWith("退货时间 "));
		assertEquals("褚亮", text(order, R.id.get_order_detail_customer));
		assertEquals("共需退还: 2件商品", text(order, R.id.return_detail_root_amount));

		order.findViewById(R.id.show_order_bar_code).performClick();
		View popup = screen.findViewById(R.id.popup_bar_code_layout);
		assertEquals("取货码", text(popup, R.id.pop_bar_code_title));
		// Shown only for viewing, the code popup has no bottom bar, and a tap on it closes it.
		assertEquals(View.GONE, popup.findViewById(R.id.popup_bar_code_bottom).getVisibility());
		popup.performClick();

		order.findViewById(R.id.return_detail_root_confirm).performClick();
		// The screen finishes after the server accepts the return, which sets order 2031 to status
		// 8.
		AppTestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(8, server.state.order(2031).status);
	}
}
