/*
 * Drives the grab tab of the main screen under Robolectric, with each test starting from a fresh
 * courier server whose state the assertions read back. Shop rows come from the pool ListView, and
 * each shop row holds a nested ListView of its orders. Tests click buttons in those rows and then
 * poll with AppTestSupport.waitFor until the screen or the server catches up. Several tests change
 * server state part way through so that the next answer differs. Before any load that must not be
 * dropped, waitPastRefreshGuard lets the adapter's refresh guard pass.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.OrderScreens.list;
import static com.melteno.shandianxia.OrderScreens.mainScreen;
import static com.melteno.shandianxia.OrderScreens.pullDown;
import static com.melteno.shandianxia.OrderScreens.row;
import static com.melteno.shandianxia.OrderScreens.rows;
import static com.melteno.shandianxia.OrderScreens.text;
import static com.melteno.shandianxia.OrderScreens.texts;
import static com.melteno.shandianxia.OrderScreens.waitPastRefreshGuard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.MainScreens;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.util.UserConfig;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The grab tab: the pool of the courier's shops, grabbing one order and all of a shop,
 * a grab the server refuses, and the offline, unbound and no-network pages.
 */
@RunWith(RobolectricTestRunner.class)
public class GetOrderFragmentTest {

	@Test
	public void showsThePoolAndGrabsOneThenAll() throws Exception {
		// Keeps the server so its orders, couriers and request log can be checked after each
		// action.
		final CourierServer server = AppTestSupport.freshServer();
		MySlidingActivity main = mainScreen(1001).get();
		final ListView shops = list(main, R.id.get_order_list);
		// The pool loads asynchronously, so rows exist only after the first answer has been
		// handled.
		AppTestSupport.waitFor(() -> rows(shops).size() > 0);
		// getCount includes footer views, so subtracting them leaves the two shops of courier
		// 1001.
		assertEquals(2, shops.getCount() - shops.getFooterViewsCount());

		View shop = row(shops, 0);
		assertEquals("闪电便利店", text(shop, R.id.get_order_header_title));
		assertEquals("共2个订单", text(shop, R.id.get_order_header_count));
		// 2002 was promised 20 minutes ago: urgent; 2001 is not due yet
		assertEquals("阳光花园5号楼101", text(order(shops, 0), R.id.get_order_detail_address));
		assertEquals(R.drawable.ic_urgent_order, icon(order(shops, 0), R.id.get_order_detail_status));
		assertEquals(R.drawable.ic_location, icon(order(shops, 1), R.id.get_order_detail_status));
		// The second shop's header icon is checked by drawable resource id through the icon
		// helper.
		assertEquals(R.drawable.taobao_shop_icon, icon(row(shops, 1), R.id.get_order_header_icon));

		// the pickup tab loaded at start; its next load must pass IAdapter's 750 ms guard
		waitPastRefreshGuard();
		// getChildAt returns the laid-out order views, so index 1 is the second order of shop 0,
		// here 2001.
		ListView orders = (ListView) row(shops, 0).findViewById(R.id.orderContentList);
		orders.getChildAt(1).findViewById(R.id.get_order_detail_grab_order).performClick();
		// rebound asks the adapter for a new view, so it shows the in-progress text set at the
		// click, before the server answers.
		assertEquals("抢单中", rebound(orders, 1));
		// grab reads the laid-out row, which shows success only once the answer has been applied.
		AppTestSupport.waitFor(() -> "抢单成功".equals(grab(shops, 1)));
		// Status 1 with courierId 1001 shows the server recorded the grab for this courier.
		assertEquals(1, server.state.order(2001).status);
		assertEquals(1001, server.state.order(2001).courierId);
		// the pickup tab reloads: shop 3001 now has three orders to pick up
		final ListView pickup = list(main, R.id.take_goods_list);
		// getView with a null convertView builds the first pickup row from the reloaded data,
		// whose count becomes "3".
		AppTestSupport.waitFor(() -> "3".equals(text(pickup.getAdapter().getView(0, null, pickup), R.id.take_goods_count)));

		// Select-all on shop 0 reveals the grab-all button and marks each of its orders selected.
		row(shops, 0).findViewById(R.id.get_order_all_select_container).performClick();
		assertEquals(View.VISIBLE, row(shops, 0).findViewById(R.id.get_order_grab_all).getVisibility());
		assertEquals(R.drawable.ic_selected, icon(order(shops, 0), R.id.get_order_detail_status));
		// The nested list is looked up again after the click instead of reusing the earlier
		// reference.
		orders = (ListView) row(shops, 0).findViewById(R.id.orderContentList);
		row(shops, 0).findViewById(R.id.get_order_grab_all).performClick();
		assertEquals("抢单中", rebound(orders, 0));
		// Order 1, grabbed already, keeps its success text while order 0 shows the in-progress
		// text.
		assertEquals("抢单成功", rebound(orders, 1));
		AppTestSupport.waitFor(() -> "抢单成功".equals(grab(shops, 0)));
		assertEquals(1001, server.state.order(2002).courierId);
		// Two grab POSTs in all, one for the single grab and one for grab-all, so grab-all sends
		// its orders in one request.
		assertEquals(2, count(server, "POST /logistics/courier/grab/orders"));
	}

	@Test
	public void anOrderTakenMeanwhileReadsGrabFailed() throws Exception {
		final CourierServer server = AppTestSupport.freshServer();
		MySlidingActivity main = mainScreen(1001).get();
		final ListView shops = list(main, R.id.get_order_list);
		AppTestSupport.waitFor(() -> rows(shops).size() > 0);
		// Giving 2002 to courier 1004 before the click makes the server refuse this courier's
		// grab.
		CourierState.Order taken = server.state.order(2002);
		taken.status = 1;
		taken.courierId = 1004;

		order(shops, 0).findViewById(R.id.get_order_detail_grab_order).performClick();
		AppTestSupport.waitFor(() -> "抢单失败".equals(grab(shops, 0)));
		// A refused order is dimmed to exactly half alpha; the delta of 0 allows no difference.
		assertEquals(0.5f, order(shops, 0).findViewById(R.id.get_order_detail_container).getAlpha(), 0f);
		// The refusal leaves the other courier's ownership as it was.
		assertEquals(1004, server.state.order(2002).courierId);
	}

	@Test
	public void aGrabThatFailsCanBeTriedAgain() throws Exception {
		final CourierServer server = AppTestSupport.freshServer();
		MySlidingActivity main = mainScreen(1001).get();
		final ListView shops = list(main, R.id.get_order_list);
		AppTestSupport.waitFor(() -> rows(shops).size() > 0);
		// An offline courier makes the grab fail on the server.
		server.state.courier(1001).online = false;
		final ListView orders = (ListView) row(shops, 0).findViewById(R.id.orderContentList);
		orders.getChildAt(0).findViewById(R.id.get_order_detail_grab_order).performClick();
		assertEquals("抢单中", rebound(orders, 0));
		// The button returns to its idle text after the failure, so the row can be clicked again.
		AppTestSupport.waitFor(() -> "抢单".equals(rebound(orders, 0)));

		// Going online again lets the same order succeed on a second click.
		server.state.courier(1001).online = true;
		order(shops, 0).findViewById(R.id.get_order_detail_grab_order).performClick();
		AppTestSupport.waitFor(() -> "抢单成功".equals(grab(shops, 0)));
	}

	@Test
	public void aRecycledShopRowShowsTheStateOfItsNewShop() throws Exception {
		AppTestSupport.freshServer();
		MySlidingActivity main = mainScreen(1001).get();
		final ListView shops = list(main, R.id.get_order_list);
		AppTestSupport.waitFor(() -> rows(shops).size() > 0);
		// Selecting all and collapsing shop 0 give its row view state that must not carry over to
		// another shop.
		View first = row(shops, 0);
		first.findViewById(R.id.get_order_all_select_container).performClick();
		first.findViewById(R.id.get_order_header_expand).performClick();
		assertEquals(View.GONE, first.findViewById(R.id.get_order_content).getVisibility());

		// the list hands the row view of the first shop over to the second
		View recycled = shops.getAdapter().getView(1, first, shops);
		// For the new shop the grab-all button is hidden, the select circle empty and the content
		// expanded, so getView resets each of these from the shop it is given.
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.get_order_grab_all).getVisibility());
		assertEquals(R.drawable.bg_empty_circle, icon(recycled, R.id.get_order_all_select));
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.get_order_content).getVisibility());
	}

	@Test
	public void anUpdateBeforeTheViewExistsIsHandledOnceItDoes() throws Exception {
		AppTestSupport.freshServer();
		// A one-element array lets the anonymous listener store a value the test reads; -1 means
		// onUpdate was never called.
		final int[] shown = { -1 };
		GetOrderFragment page = GetOrderFragment.instance(new WorkspaceFragment.ActiveListener() {
			@Override
			public void onSelected(int tab) {
			}

			@Override
			public void onUpdate(int amount) {
				shown[0] = amount;
			}
		});
		// The host is only created, not started, so the fragment gets its view but is not started
		// yet.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		OrderManager.ObservedContent content = new OrderManager.ObservedContent();
		content.orderAmount = 3;
		// The change with amount 3 is sent while the fragment is not started.
		OrderManager.getInstance().notifyOrderChanged(0, content);
		// No callback arrives while the host is only created.
		assertEquals(-1, shown[0]);
		host.start();
		// Starting the host delivers the held update, so the listener receives 3.
		assertEquals(3, shown[0]);
	}

	@Test
	public void goingOfflineShowsTheGoOnlinePageWhichGoesOnline() throws Exception {
		final CourierServer server = AppTestSupport.freshServer();
		final MySlidingActivity main = mainScreen(1001).get();
		final ListView shops = list(main, R.id.get_order_list);
		AppTestSupport.waitFor(() -> rows(shops).size() > 0);
		// With the courier offline on the server, the next pool load answers with the offline
		// state.
		server.state.courier(1001).online = false;

		// Without waiting past the guard, a pull-down this soon after the first load would not
		// reload.
		waitPastRefreshGuard();
		pullDown(main.findViewById(R.id.get_order_list));
		final View blank = main.findViewById(R.id.get_order_blank_layout);
		AppTestSupport.waitFor(() -> blank.isShown());
		// The offline answer empties the pool and shows the blank page.
		assertEquals(0, shops.getCount() - shops.getFooterViewsCount());
		// texts gives the blank page's texts in order: the tip, then the button label.
		assertEquals("[您当前处于停止接单状态, 开始接单]", texts(blank).toString());

		// The reload the button starts must also pass the guard.
		waitPastRefreshGuard();
		blank.findViewById(R.id.blank_btn).performClick();
		AppTestSupport.waitFor(() -> "开始接单成功".equals(ShadowToast.getTextOfLatestToast()));
		// The button set the courier online on the server, and the pool reloads with both shops.
		assertTrue(server.state.courier(1001).online);
		// the pool loads again at once
		AppTestSupport.waitFor(() -> rows(shops).size() == 2);
	}

	@Test
	public void goingOfflineFromTheMenuKeepsTheGoOnlinePage() throws Exception {
		AppTestSupport.freshServer();
		MySlidingActivity main = mainScreen(1001).get();
		final ListView shops = list(main, R.id.get_order_list);
		AppTestSupport.waitFor(() -> rows(shops).size() > 0);
		// The local flag is set online so the menu item offers to stop taking orders.
		UserConfig.getInstance().setOnlineStatus(true);
		MainScreens.tapMenu(main, R.id.line_status);
		AppTestSupport.waitFor(() -> "确认停止接单吗".equals(MainScreens.dialogTitle()));
		MainScreens.confirmDialog();
		AppTestSupport.waitFor(() -> "停止接单成功".equals(ShadowToast.getTextOfLatestToast()));
		// the list is cleared first, so its reset does not replace the page (slip S9)
		assertEquals("[您当前处于停止接单状态, 开始接单]", texts(main.findViewById(R.id.get_order_blank_layout)).toString());
	}

	@Test
	public void anUnboundCourierIsAskedToCallTheHotLine() throws Exception {
		AppTestSupport.freshServer();
		// Courier 1003 has no site, so the grab tab shows the hot-line page.
		MySlidingActivity main = mainScreen(1003).get();
		final View blank = main.findViewById(R.id.get_order_blank_layout);
		// The page is filled only after the load answers, so the test waits for its button text.
		AppTestSupport.waitFor(() -> texts(blank).contains("联系客服"));
		assertEquals("[您还未绑定站点，请联系客服绑定, 联系客服]", texts(blank).toString());

		blank.findViewById(R.id.blank_btn).performClick();
		// The button starts a dial intent, read from the application shadow.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	/** An order row of a shop row, as the screen shows it now. */
	private static View order(ListView shops, int shop, int position) {
		// getChildAt returns null for a position that is not laid out, so callers pass visible
		// rows only.
		ListView orders = (ListView) row(shops, shop).findViewById(R.id.orderContentList);
		return orders.getChildAt(position);
	}

	private static View order(ListView shops, int position) {
		// Reads from shop 0, the shop the tests act on.
		return order(shops, 0, position);
	}

	private static String grab(ListView shops, int position) {
		// Reads the laid-out row, so it reflects the server's answer once that has been applied.
		return text(order(shops, position), R.id.get_order_detail_grab_order);
	}

	/** The button text the order row gets at once, before the server's answer is let in. */
	private static String rebound(ListView orders, int position) {
		return text(orders.getAdapter().getView(position, null, orders), R.id.get_order_detail_grab_order);
	}

	private static int icon(View row, int id) {
		// getCreatedFromResId gives the drawable's resource id, so tests compare with R.drawable
		// constants.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int count(CourierServer server, String request) {
		int n = 0;
		// Lines are matched by method and path prefix, so request bodies and queries do not
		// matter.
		for (String line : server.state.requestLog) {
			if (line.startsWith(request)) {
				n++;
			}
		}
		return n;
	}
}
