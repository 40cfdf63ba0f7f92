package com.melteno.shandianxia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.mode.data.UserInfo;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Test wiring of the four order tabs: the main screen of a logged-in courier, the tabs' lists and
 * rows, and the order screen a tab opens.
 */
public final class OrderScreens {

	private OrderScreens() {
	}

	/** The main screen as the app shows it after the login of this courier. */
	public static ActivityController<MySlidingActivity> mainScreen(int courierId) {
		UserInfo user = new UserInfo();
		user.setUserId(courierId);
		// Stored before the activity is built, so MySlidingActivity finds this courier id.
		UserConfig.getInstance().storeUserInfo(user);
		return Robolectric.buildActivity(MySlidingActivity.class).setup();
	}

	/** The ListView inside a tab's pull-to-refresh list. */
	public static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** The rows the list shows on the screen (its footer left out), after a layout pass. */
	public static List<View> rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		List<View> rows = new ArrayList<View>();
		// The footer counts in getCount. Rows are taken only up to the adapter's own count, e.g. 3
		// children with the first visible at 0 and count 2 give 2 rows.
		int count = list.getCount() - list.getFooterViewsCount();
		for (int i = 0; i < list.getChildCount() && list.getFirstVisiblePosition() + i < count; i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** The row at this position, scrolled onto the screen. */
	public static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt takes an index among laid-out children, not an adapter position. Position 5
		// with the first visible at 3 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of a tab's list. */
	public static void tapRow(ListView list, int position) {
		View row = row(list, position);
		// The id comes from the adapter, so a listener using it gets what a real tap would give.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** Pulls the list down past its header and lets go. */
	public static void pullDown(View view) {
		// Down at y 100, then moves to 130, 400 and 700, and up there: 600 px in all, with events
		// 20 ms apart.
		int[] ys = {100, 130, 400, 700};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 100, ys[i], 0));
		}
	}

	/** The activity the app asked for last (OrderListActivity or a dialog), created and shown. */
	public static <T extends Activity> ActivityController<T> next(Class<T> type) {
		return open(type, nextIntent());
	}

	/** The intent of the activity the app asked for last. */
	public static Intent nextIntent() {
		// getNextStartedActivity takes the intent off the queue, so a second call returns the one
		// started after it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started");
		}
		return intent;
	}

	/** Starts the activity an intent asks for; the intent itself stays as the app sent it. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// A copy is opened, so answer() can hand back the request as the app sent it.
		return Robolectric.buildActivity(type, new Intent(intent)).setup();
	}

	/** Hands a finished dialog's result back to the screen that asked for it with this intent. */
	public static void answer(Activity screen, Intent request, Activity dialog) {
		// A result is read only after the dialog finished itself, as its buttons do.
		if (!dialog.isFinishing()) {
			throw new AssertionError("the dialog is still open");
		}
		shadowOf(screen).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a view tree shows, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden and gone views are skipped along with all their children. Empty texts are skipped
		// too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** IAdapter's refresh skips a refresh within 750 ms of the last one. */
	public static void waitPastRefreshGuard() throws InterruptedException {
		// Real time, 50 ms past the 750 ms guard.
		Thread.sleep(800);
	}
}
