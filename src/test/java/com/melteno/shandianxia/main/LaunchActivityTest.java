/*
 * Drives LaunchActivity under Robolectric and advances the main looper's clock by hand, so the
 * launch delay can be checked from both sides. With no stored user, the delayed start opens
 * LoginActivity with from_launch set. Once a user id is stored, it opens MySlidingActivity
 * instead. Back followed by teardown during the delay starts nothing, and the force_first extra
 * replaces the timed path with a four-page welcome pager whose last page leads to login.
 */
package com.melteno.shandianxia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.mode.data.UserInfo;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.PageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The launch job from OneApplication and LaunchActivity: the timed path leads a logged-out user to
 * the login screen and a logged-in one to the main screen; force_first shows the welcome pager.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Before
	public void setUp() throws Exception {
		// The first assertions of timedPathGoesToLoginOrMain expect no stored user, so the reset
		// must leave none behind.
		AppTestSupport.resetApp();
	}

	@Test
	public void timedPathGoesToLoginOrMain() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Nothing has started after two seconds, but three more seconds (five in all) must bring
		// the login screen, so the delay lies between 2 and 5 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(launch).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("from_launch", false));
		assertTrue(launch.isFinishing());

		// Storing a user with id 1001 is enough for a second launch to pick the main screen over
		// login.
		UserInfo user = new UserInfo();
		user.setUserId(1001);
		UserConfig.getInstance().storeUserInfo(user);
		launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(MySlidingActivity.class.getName(),
				shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backDuringTheDelayOpensNothing() {
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
		controller.get().onBackPressed();
		// Destroying the activity after Back must also drop the pending delayed start, so after
		// five idle seconds nothing has been queued.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(controller.get()).peekNextStartedActivity());
	}

	@Test
	public void forceFirstShowsTheWelcomePager() {
		Intent intent = new Intent().putExtra("force_first", true);
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) launch.findViewById(R.id.theme_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((PageIndicator) launch.findViewById(R.id.page_indicator)).getChildCount());
		// With force_first the timed path is not taken: five seconds pass and no screen starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(launch).peekNextStartedActivity());

		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup last = null;
		// Keeps the last ViewGroup among the pager's children, taken here as the fourth page's
		// view once the pager sits on index 3; that view's second child is the button that opens
		// login.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof ViewGroup) {
				last = (ViewGroup) pager.getChildAt(i);
			}
		}
		last.getChildAt(1).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
	}
}
