/*
 * Checks the bound shops screen against server.state. The adapter's row must match shop 3002's
 * name, address and phone. After shop 3001 is unbound on the server, a pull down must leave one
 * row.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.OrderScreens;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.MainScreens;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.view.PullToRefreshListView;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bound shops screen (menu item 2) lists the courier's shops as the server has them, and a
 * pull down shows a change of the bindings.
 */
@RunWith(RobolectricTestRunner.class)
public class BindShopFragmentTest {

	@Test
	public void listsTheBoundShopsAndAPullShowsAChange() throws Exception {
		CourierServer server = AppTestSupport.freshServer();
		MySlidingActivity main = MainScreens.login("13800000001");
		MainScreens.tapMenu(main, R.id.bind_shop_layout);
		final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.band_shop_list);
		final BindShopFragment shops = MainScreens.fragment(main, BindShopFragment.class);
		// The adapter fills only when the server's answer arrives, hence the wait.
		waitFor(() -> shops.mAdapter.getCount() == 2);

		CourierState.Shop shop = server.state.shop(3002);
		// A null convertView makes the adapter build row 1 afresh, with no layout pass needed.
		View row = shops.mAdapter.getView(1, null, list.getRefreshableView());
		assertEquals(shop.shopName, ((TextView) row.findViewById(R.id.bind_shop_name)).getText().toString());
		assertEquals(shop.shopAddress, ((TextView) row.findViewById(R.id.bind_shop_address)).getText().toString());
		assertEquals(shop.shopMobile, ((TextView) row.findViewById(R.id.bind_shop_phone)).getText().toString());

		synchronized (server.state) {
			// Long.valueOf selects remove(Object), which drops the id 3001; if shopIds is a list,
			// an int would call remove(int) and take 3001 as an index.
			server.state.courier(1001).shopIds.remove(Long.valueOf(3001));
		}
		// The gesture makes the screen ask the server again.
		OrderScreens.pullDown(list);
		waitFor(() -> shops.mAdapter.getCount() == 1);
		assertEquals("淘宝生鲜小铺", ((TextView) shops.mAdapter.getView(0, null, list.getRefreshableView())
				.findViewById(R.id.bind_shop_name)).getText().toString());
	}
}
