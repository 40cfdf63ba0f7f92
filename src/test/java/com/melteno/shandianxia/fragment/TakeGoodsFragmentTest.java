/*
 * Drives the pickup tab. openShop opens courier 1001's main screen, switches to the pickup tab,
 * taps a shop row and returns the controller of the OrderListActivity it starts. Tests read
 * laid-out order rows and advance the main looper clock to check the per-second elapsed timer.
 * They confirm pickups directly or through the pickup code popup, give an order up through
 * DialogActivity, whose result answer hands back, and check server state after each action.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.OrderScreens.list;
import static com.melteno.shandianxia.OrderScreens.mainScreen;
import static com.melteno.shandianxia.OrderScreens.answer;
import static com.melteno.shandianxia.OrderScreens.next;
import static com.melteno.shandianxia.OrderScreens.nextIntent;
import static com.melteno.shandianxia.OrderScreens.open;
import static com.melteno.shandianxia.OrderScreens.row;
import static com.melteno.shandianxia.OrderScreens.rows;
import static com.melteno.shandianxia.OrderScreens.tapRow;
import static com.melteno.shandianxia.OrderScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.DialogActivity;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.main.OrderListActivity;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The pickup tab: a shop's orders in OrderListActivity, confirming a pickup with and
 * without the pickup code, and giving an order up with a reason.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeGoodsFragmentTest {

	@Test
	public void confirmsPickupsWithAndWithoutTheCodeUntilTheScreenCloses() throws Exception {
		CourierServer server = AppTestSupport.freshServer();
		OrderListActivity screen = openShop(0).get();
		assertEquals("闪电便利店", text(screen.getWindow().getDecorView(), R.id.order_title));
		assertEquals("2", text(screen.getWindow().getDecorView(), R.id.order_amount));
		final ListView orders = (ListView) screen.findViewById(R.id.order_content_list);
		// The first order has a pickup code; the second at 625 has none.
		View coded = orders.getChildAt(0);
		assertEquals("#12", text(coded, R.id.order_detail_head_index));
		assertEquals("货到付款", text(coded, R.id.order_detail_pay_type));
		assertEquals("请送到门口，不要敲门", text(coded, R.id.order_detail_root_comment));
		assertEquals("共3件", text(coded, R.id.order_detail_root_amount));
		assertEquals("¥31.3", text(coded, R.id.order_detail_root_money));
		assertEquals(2, ((ListView) coded.findViewById(R.id.order_detail_list)).getChildCount());
		assertEquals("6901234567892", text(coded, R.id.order_detail_bar_code));
		// the elapsed time ticks every second
		int seconds = seconds(text(coded, R.id.order_detail_head_pay_type_big));
		// Advancing the looper clock by one second runs the timer's next tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The row is fetched again since the tick may have rebound it.
		assertEquals(seconds + 1, seconds(text(orders.getChildAt(0), R.id.order_detail_head_pay_type_big)));

		View plain = row(orders, 1);
		plain.findViewById(R.id.order_detail_root_item_call).performClick();
		// The call button starts a dial intent with the customer's number.
		assertEquals("tel:13900000004", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		plain.findViewById(R.id.order_detail_root_item_confirm).performClick();
		// An order without a code is confirmed directly; its row goes once the server answers, and
		// the amount header drops to 1.
		AppTestSupport.waitFor(() -> orders.getCount() == 1);
		assertEquals(2, server.state.order(2011).status);
		assertEquals("1", text(screen.getWindow().getDecorView(), R.id.order_amount));

		// An order with a code opens the popup instead, and the server keeps status 1 until the
		// popup is confirmed.
		row(orders, 0).findViewById(R.id.order_detail_root_item_confirm).performClick();
		View popup = screen.findViewById(R.id.popup_bar_code_layout);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("提供取货码才能取货哦", text(popup, R.id.pop_bar_code_title));
		// The code is shown as its digits separated by spaces, between asterisks.
		assertEquals("* 6 9 0 1 2 3 4 5 6 7 8 9 2 *", text(popup, R.id.pop_bar_code_text));
		assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.pop_bar_code_image)).getDrawable()).getBitmap());
		assertEquals(1, server.state.order(2012).status);
		popup.findViewById(R.id.pop_bar_code_confirm).performClick();
		assertEquals(View.GONE, popup.getVisibility());
		// Confirming the last order closes the screen.
		AppTestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(2, server.state.order(2012).status);
	}

	@Test
	public void showingTheCodeHasNoButtons() throws Exception {
		AppTestSupport.freshServer();
		OrderListActivity screen = openShop(0).get();
		View coded = ((ListView) screen.findViewById(R.id.order_content_list)).getChildAt(0);
		coded.findViewById(R.id.show_order_bar_code).performClick();
		View popup = screen.findViewById(R.id.popup_bar_code_layout);
		assertEquals("取货码", text(popup, R.id.pop_bar_code_title));
		assertEquals(View.GONE, popup.findViewById(R.id.popup_bar_code_bottom).getVisibility());
		popup.performClick();
		assertEquals(View.GONE, popup.getVisibility());
	}

	@Test
	public void givesAnOrderUpWithTheOtherReason() throws Exception {
		CourierServer server = AppTestSupport.freshServer();
		OrderListActivity screen = openShop(1).get();
		// 2013 is force-dispatched
		assertEquals(View.VISIBLE, screen.findViewById(R.id.order_notify).getVisibility());
		assertEquals("您有1个强制派送订单，请优先处理", text(screen.getWindow().getDecorView(), R.id.order_notify_text));
		View order = ((ListView) screen.findViewById(R.id.order_content_list)).getChildAt(0);
		assertEquals(View.VISIBLE, order.findViewById(R.id.order_detail_head_force_dispatch).getVisibility());
		assertEquals("当日必送", text(order, R.id.order_detail_head_pay_type));

		order.findViewById(R.id.order_detail_root_item_give_up).performClick();
		// nextIntent takes the started dialog intent so answer can later deliver its result to the
		// screen.
		Intent ask = nextIntent();
		DialogActivity dialog = open(DialogActivity.class, ask).get();
		assertEquals("放弃取货原因", text(dialog.getWindow().getDecorView(), R.id.dialog_title));
		View ok = dialog.findViewById(R.id.dialog_ok);
		EditText other = (EditText) dialog.findViewById(R.id.dialog_other);
		ListView reasons = (ListView) dialog.findViewById(R.id.dialog_list);
		// Five reasons, with OK and the free-text field disabled until one is chosen.
		assertEquals(5, reasons.getCount());
		assertFalse(ok.isEnabled());
		assertFalse(other.isEnabled());

		// Choosing the fifth reason enables both; OK with an empty text leaves the dialog open.
		reasons.performItemClick(reasons.getChildAt(4), 4, 4);
		assertTrue(ok.isEnabled());
		assertTrue(other.isEnabled());
		ok.performClick();
		assertFalse(dialog.isFinishing());
		other.setText("电动车没电了");
		ok.performClick();

		// answer passes the dialog's result back to the order screen, which then sends the
		// give-up.
		answer(screen, ask, dialog);
		AppTestSupport.waitFor(() -> screen.isFinishing());
		CourierState.Order given = server.state.order(2013);
		assertEquals(4, given.status);
		// The give-up adds an event with code 5 and the typed reason.
		assertEquals(5, given.events.get(given.events.size() - 1).code);
		assertEquals("电动车没电了", given.events.get(given.events.size() - 1).codeDesc);
	}

	@Test
	public void aClosedScreenStopsItsClock() throws Exception {
		AppTestSupport.freshServer();
		ActivityController<OrderListActivity> shown = openShop(0);
		ListView orders = (ListView) shown.get().findViewById(R.id.order_content_list);
		shown.get().findViewById(R.id.order_back).performClick();
		// The screen is taken through to destroy, so the timer must no longer tick.
		shown.pause().stop().destroy();
		String elapsed = text(orders.getAdapter().getView(0, null, orders), R.id.order_detail_head_pay_type_big);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two seconds of looper time the elapsed text is unchanged.
		assertEquals(elapsed, text(orders.getAdapter().getView(0, null, orders), R.id.order_detail_head_pay_type_big));
	}

	/** Opens the pickup tab of courier 1001 and taps the shop at this row. */
	private static ActivityController<OrderListActivity> openShop(int position) throws Exception {
		MySlidingActivity main = mainScreen(1001).get();
		main.findViewById(R.id.take_goods).performClick();
		final ListView shops = list(main, R.id.take_goods_list);
		AppTestSupport.waitFor(() -> rows(shops).size() == 2);
		// Each caller relies on the first shop showing two orders.
		assertEquals("2", text(row(shops, 0), R.id.take_goods_count));
		tapRow(shops, position);
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ActivityController<OrderListActivity> screen = next(OrderListActivity.class);
		// Idling runs the new screen's pending work before the controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static int seconds(String minutesAndSeconds) {
		// Parses "mm:ss" into seconds: "01:05" gives 65; text without a colon throws.
		String[] parts = minutesAndSeconds.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
