/*
 * Walks courier 1001 through the dispatch tab: openLandmark opens the first landmark's order
 * screen, whose rows are order 2022 at position 0 and 2021 at position 1. Each dialog is an
 * activity started for result. nextIntent takes the request, open shows the dialog, and answer
 * returns its result to the order screen once the dialog has finished. After each action the test
 * checks both the screen and server.state, using waitFor where the server answers asynchronously.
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
import static com.melteno.shandianxia.OrderScreens.waitPastRefreshGuard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.ConfirmDialogActivity;
import com.melteno.shandianxia.main.DialogActivity;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.main.OrderListActivity;

import courier.server.CourierServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The dispatch tab: a landmark's orders, confirming delivery through the confirm dialog,
 * the customer refusing, and the customer's delivery code.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchFragmentTest {
	/**
	 * Kept so the returns tab can be opened after the order screen finishes.
	 */
	private MySlidingActivity mMain;

	@Test
	public void deliversThroughTheDialogAndTheRefusedOrderGoesToReturns() throws Exception {
		CourierServer server = AppTestSupport.freshServer();
		// Set before openLandmark, so the order list loads 2022 with this value.
		server.state.order(2022).family = "20222022";
		final OrderListActivity screen = openLandmark();
		final ListView orders = (ListView) screen.findViewById(R.id.order_content_list);

		// 2022 has a pickup code: its button opens the bar-code popup
		row(orders, 0).findViewById(R.id.show_order_bar_code).performClick();
		View popup = screen.findViewById(R.id.popup_bar_code_layout);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("取货码", text(popup, R.id.pop_bar_code_title));
		popup.performClick();

		// 2022 is paid online: the dialog asks to check the consignee; cancel keeps the order
		row(orders, 0).findViewById(R.id.order_detail_root_item_confirm).performClick();
		// Takes, and so consumes, the request that the confirm tap started; answer needs this same
		// intent.
		Intent checkAsk = nextIntent();
		ConfirmDialogActivity check = open(ConfirmDialogActivity.class, checkAsk).get();
		// Checks which drawable resource the dialog's top image was built from.
		assertEquals(R.drawable.bg_hedui, shadowOf(((ImageView) check.findViewById(R.id.dialog_top_image)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, check.findViewById(R.id.confirm_monney_layout).getVisibility());
		assertEquals("确认送达", text(check.getWindow().getDecorView(), R.id.confirm_dialog_ok));
		assertEquals("冯雪", text(check.getWindow().getDecorView(), R.id.confirm_user_name));
		check.findViewById(R.id.confirm_dialog_cancel).performClick();
		// answer demands a finished dialog, which the cancel tap must have produced.
		answer(screen, checkAsk, check);
		// Cancelling leaves both orders in the list.
		assertEquals(2, orders.getCount());

		// 2021 is cash on delivery: the dialog shows the money to collect
		row(orders, 1).findViewById(R.id.order_detail_root_item_confirm).performClick();
		Intent cashAsk = nextIntent();
		ConfirmDialogActivity cash = open(ConfirmDialogActivity.class, cashAsk).get();
		assertEquals(View.VISIBLE, cash.findViewById(R.id.confirm_monney_layout).getVisibility());
		assertEquals("¥ 20.4元", text(cash.getWindow().getDecorView(), R.id.confirm_dialog_money));
		cash.findViewById(R.id.confirm_dialog_ok).performClick();
		answer(screen, cashAsk, cash);
		// Delivery goes through the server, so the row leaves only when its answer arrives.
		AppTestSupport.waitFor(() -> orders.getCount() == 1);
		assertEquals(3, server.state.order(2021).status);

		row(orders, 0).findViewById(R.id.order_detail_root_item_give_up).performClick();
		Intent refuseAsk = nextIntent();
		DialogActivity refuse = open(DialogActivity.class, refuseAsk).get();
		assertEquals("用户拒收原因", text(refuse.getWindow().getDecorView(), R.id.dialog_title));
		assertEquals(View.GONE, refuse.findViewById(R.id.dialog_other).getVisibility());
		ListView reasons = (ListView) refuse.findViewById(R.id.dialog_list);
		// Picks the second reason, with position and id 1; getChildAt relies on setup having laid
		// out the dialog's list.
		reasons.performItemClick(reasons.getChildAt(1), 1, 1);
		refuse.findViewById(R.id.dialog_ok).performClick();
		answer(screen, refuseAsk, refuse);
		// With its last order refused, the order screen closes itself.
		AppTestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(9, server.state.order(2022).status);
		assertEquals(1031, server.state.order(2022).returnCode);
		// Reads the event before the last one, which holds the chosen reason's description.
		assertEquals("送达超时", server.state.order(2022).events.get(server.state.order(2022).events.size() - 2).codeDesc);

		// the returns tab now lists two orders of shop 3001
		waitPastRefreshGuard();
		mMain.findViewById(R.id.return_goods).performClick();
		final ListView returns = list(mMain, R.id.return_goods_list);
		// rows idles the looper on each call, so the condition sees each new layout.
		AppTestSupport.waitFor(() -> rows(returns).size() > 0 && "2".equals(text(rows(returns).get(0), R.id.return_goods_count)));
	}

	@Test
	public void theDeliveryCodeIsCheckedUntilTheTriesRunOut() throws Exception {
		CourierServer server = AppTestSupport.freshServer();
		final OrderListActivity screen = openLandmark();
		final ListView orders = (ListView) screen.findViewById(R.id.order_content_list);
		final View popup = screen.findViewById(R.id.popup_edit_layout);
		EditText code = (EditText) screen.findViewById(R.id.deliver_code_edit);

		// Row 1 is order 2021, which the server later marks status 3.
		row(orders, 1).findViewById(R.id.order_detail_root_item_received).performClick();
		assertEquals(View.VISIBLE, popup.getVisibility());
		code.setText("12");
		screen.findViewById(R.id.deliver_code_confirm).performClick();
		// No wait is needed here: the toast is already shown when the click returns.
		assertEquals("收货码太短", ShadowToast.getTextOfLatestToast());
		code.setText("9999");
		screen.findViewById(R.id.deliver_code_confirm).performClick();
		// The server rejects the wrong code later, so the test waits for the error text to fill
		// in.
		AppTestSupport.waitFor(() -> text(popup, R.id.deliver_code_error_info).length() > 0);
		assertEquals("收货码错误，还可以输入2次", text(popup, R.id.deliver_code_error_info));
		// The popup stays open for another try.
		assertEquals(View.VISIBLE, popup.getVisibility());
		code.setText("1234");
		screen.findViewById(R.id.deliver_code_confirm).performClick();
		AppTestSupport.waitFor(() -> popup.getVisibility() == View.GONE);
		assertEquals(3, server.state.order(2021).status);
		AppTestSupport.waitFor(() -> orders.getCount() == 1);

		// Leaves one try, so the next wrong code uses up the last one.
		server.state.order(2022).codeTriesLeft = 1;
		row(orders, 0).findViewById(R.id.order_detail_root_item_received).performClick();
		code.setText("0000");
		screen.findViewById(R.id.deliver_code_confirm).performClick();
		AppTestSupport.waitFor(() -> popup.getVisibility() == View.GONE);
		// With no tries left, the row's receive button no longer responds, the server greys the
		// order, and its status stays 2.
		assertFalse(row(orders, 0).findViewById(R.id.order_detail_root_item_received).isClickable());
		assertTrue(server.state.order(2022).grayed);
		assertEquals(2, server.state.order(2022).status);
	}

	/** Opens the dispatch tab of courier 1001 and taps its first landmark. */
	private OrderListActivity openLandmark() throws Exception {
		// Builds the logged-in main screen for courier 1001.
		mMain = mainScreen(1001).get();
		mMain.findViewById(R.id.dispatch).performClick();
		final ListView landmarks = list(mMain, R.id.dispatch_list);
		// Waits for both landmark rows to load.
		AppTestSupport.waitFor(() -> rows(landmarks).size() == 2);
		View first = row(landmarks, 0);
		assertEquals("闪电狗小区", text(first, R.id.dispatch_title));
		assertEquals("2", text(first, R.id.dispatch_count));
		// its oldest order was promised 30 minutes ago
		assertEquals(View.VISIBLE, first.findViewById(R.id.dispatch_urgent).getVisibility());
		// Only the first landmark is marked urgent.
		assertEquals(View.GONE, row(landmarks, 1).findViewById(R.id.dispatch_urgent).getVisibility());
		tapRow(landmarks, 0);
		// peek waits for the start without taking the intent, which next then consumes.
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		OrderListActivity screen = next(OrderListActivity.class).get();
		assertEquals("闪电狗小区", text(screen.getWindow().getDecorView(), R.id.order_title));
		return screen;
	}
}
