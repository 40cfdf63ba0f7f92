/*
 * Covers MySlidingActivity after a real login through MainScreens.login: the workspace with its
 * four tab views and child fragments, and the sliding menu with the user's name, phone, avatar and
 * new-version dot. Menu items that swap the content fragment and title are covered too. Going
 * online, going offline and logging out each pass through a MyDialog confirmation, and results are
 * checked in both UserConfig and the server's courier record. Asynchronous effects are awaited
 * with waitFor. Menu taps go through MainScreens.tapMenu, which waits out the menu's double-tap
 * guard and then idles the looper.
 */
package com.melteno.shandianxia.main;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.LeftFragment;
import com.melteno.shandianxia.fragment.WorkspaceFragment;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.BubbleTextView;

import courier.server.CourierServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The main screen after login: the workspace tabs, the sliding menu with the user header and the
 * new-version dot, switching content, online/offline and logout, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MySlidingActivityTest {
	private CourierServer mServer;
	private MySlidingActivity mMain;

	@Before
	public void setUp() throws Exception {
		// The server is made fresh before logging in, so every test starts logged in as courier
		// 1001 against untouched server state.
		mServer = AppTestSupport.freshServer();
		mMain = MainScreens.login("13800000001");
	}

	private String title() {
		return ((TextView) mMain.findViewById(R.id.main_title)).getText().toString();
	}

	@Test
	public void loginShowsTheWorkspaceAndTheMenu() throws Exception {
		assertEquals("闪电侠", title());
		for (int id : new int[] { R.id.get_order, R.id.take_goods, R.id.dispatch, R.id.return_goods }) {
			assertTrue(mMain.findViewById(id) instanceof BubbleTextView);
		}
		// The workspace pager holds one child fragment per tab, four in all.
		assertEquals(4, mMain.viewPageFragment.getChildFragmentManager().getFragments().size());
		assertEquals("张闪电", MainScreens.menuText(mMain, R.id.user_name));
		assertEquals("13800000001", MainScreens.menuText(mMain, R.id.user_phone));

		// The avatar comes from the server and is kept in a file; the server offers a newer build.
		waitFor(() -> UserConfig.getInstance().getUserInfo().getUserIconFilePath() != null);
		// The avatar file written from the server's image must not be empty.
		assertTrue(new File(UserConfig.getInstance().getUserInfo().getUserIconFilePath()).length() > 0);
		waitFor(() -> mMain.mMenuFragment.mNewVersionPoint.getVisibility() == View.VISIBLE);

		assertFalse(mMain.getSlidingMenu().isMenuShowing());
		// btnLeft toggles the menu: the first tap opens it and the second closes it.
		mMain.findViewById(R.id.btnLeft).performClick();
		assertTrue(mMain.getSlidingMenu().isMenuShowing());
		assertTrue(mMain.mMenuFragment.getView().isShown());
		mMain.findViewById(R.id.btnLeft).performClick();
		assertFalse(mMain.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void aRecreatedScreenHoldsOneMenuAndOneWorkspace() throws Exception {
		// A screen built and then recreated must not stack a second menu or workspace fragment on
		// the restored ones; counting fragments by type catches any duplicate.
		MySlidingActivity again = Robolectric.buildActivity(MySlidingActivity.class).setup().recreate().get();
		int menus = 0;
		int workspaces = 0;
		for (Fragment f : again.getSupportFragmentManager().getFragments()) {
			menus += f instanceof LeftFragment ? 1 : 0;
			workspaces += f instanceof WorkspaceFragment ? 1 : 0;
		}
		assertEquals(1, menus);
		assertEquals(1, workspaces);
	}

	@Test
	public void aCourierWithoutAvatarDownloadsNone() throws Exception {
		// Clearing the log drops the requests from the setUp login, so only this second login's
		// requests are inspected below.
		mServer.state.requestLog.clear();
		mMain = MainScreens.login("13800000003");
		assertEquals("王新人", MainScreens.menuText(mMain, R.id.user_name));
		// Waiting for the new-version dot gives the startup requests time to run before the log is
		// read.
		waitFor(() -> MainScreens.menuView(mMain, R.id.new_version_point).getVisibility() == View.VISIBLE);
		assertNull(UserConfig.getInstance().getUserInfo().getUserIconUrl());
		for (String request : mServer.state.requestLog) {
			// No request may fetch from the image path, since this courier has no avatar URL.
			assertFalse(request, request.startsWith("GET /img/"));
		}
		assertFalse("加载头像出错".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuPicksSwitchTheContentAndBackTwiceExits() throws Exception {
		// The menu is opened first so the tap lands on a showing menu; the assertions below show
		// that the pick also closes it.
		mMain.toggle();
		MainScreens.tapMenu(mMain, R.id.history_layout);
		assertEquals("历史订单", title());
		assertTrue(mMain.mHistoryFragment.isVisible());
		assertFalse(mMain.viewPageFragment.isVisible());
		assertFalse(mMain.getSlidingMenu().isMenuShowing());

		MainScreens.tapMenu(mMain, R.id.about_version_layout);
		assertEquals("关于版本", title());
		assertTrue(mMain.mAboutFragment.isVisible());
		assertFalse(mMain.mHistoryFragment.isVisible());

		MainScreens.tapMenu(mMain, R.id.bind_shop_layout);
		assertTrue(mMain.mBindShopFragment.isVisible());
		MainScreens.tapMenu(mMain, R.id.data_statictis_layout);
		assertTrue(mMain.mDataStaFragment.isVisible());
		MainScreens.tapMenu(mMain, R.id.order_list_layout);
		assertEquals("闪电侠", title());
		assertTrue(mMain.viewPageFragment.isVisible());

		// The first Back only shows a hint toast and keeps the screen; a second Back right after
		// finishes it.
		mMain.onBackPressed();
		assertEquals("再按一次退出闪电侠", ShadowToast.getTextOfLatestToast());
		assertFalse(mMain.isFinishing());
		mMain.onBackPressed();
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void goOnlineThenOffline() throws Exception {
		// after a login the courier is offline, on the server as in the app
		assertFalse(mServer.state.courier(1001).online);
		assertEquals("开始接单", MainScreens.menuText(mMain, R.id.line_status));
		MainScreens.tapMenu(mMain, R.id.line_status);
		// confirmDialog returns the title and content joined by a bar, then presses the confirm
		// button, so the online request is sent only after this line.
		assertEquals("提示|确认开始接单吗？", MainScreens.confirmDialog());
		waitFor(() -> "开始接单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("停止接单", MainScreens.menuText(mMain, R.id.line_status));
		assertTrue(UserConfig.getInstance().getOnlineStatus());
		assertTrue(mServer.state.courier(1001).online);

		MainScreens.tapMenu(mMain, R.id.line_status);
		// Going offline asks in a different dialog, whose content gives the count of this
		// courier's orders still waiting for pickup, three here.
		waitFor(() -> "确认停止接单吗".equals(MainScreens.dialogTitle()));
		assertTrue(MainScreens.confirmDialog().contains("3条订单待取货"));
		waitFor(() -> "停止接单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("开始接单", MainScreens.menuText(mMain, R.id.line_status));
		assertFalse(mServer.state.courier(1001).online);
	}

	@Test
	public void logoutGoesOfflineFirstAndShowsLogin() throws Exception {
		// Both sides are marked online first, so the logout must take the courier offline on the
		// server as well as end the session.
		UserConfig.getInstance().setOnlineStatus(true);
		mServer.state.courier(1001).online = true;
		MainScreens.tapMenu(mMain, R.id.exit_account);
		waitFor(() -> "确认退出账户吗？".equals(MainScreens.dialogTitle()));
		assertTrue(MainScreens.confirmDialog().contains("条订单待配送"));
		waitFor(() -> mMain.isFinishing());

		Intent next = shadowOf(mMain).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Logout clears the login in the app and, on the server, both the online flag and the
		// session.
		assertFalse(UserConfig.getInstance().getLoginStatus());
		assertFalse(mServer.state.courier(1001).online);
		assertNull(mServer.state.courier(1001).session);
	}
}
