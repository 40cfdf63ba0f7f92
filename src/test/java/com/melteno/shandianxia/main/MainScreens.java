package com.melteno.shandianxia.main;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test wiring for the screens behind the login: log in through LoginActivity and start the main
 * screen from the intent it started; pick menu items and answer MyDialog as a user would.
 */
public final class MainScreens {

	private MainScreens() {
	}

	/**
	 * Resets the app and logs in with the fixed password 123456. It then builds the main screen
	 * from the exact intent login started, so its extras match a real launch.
	 */
	public static MySlidingActivity login(String mobile) throws Exception {
		AppTestSupport.resetApp();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_phone)).setText(mobile);
		((EditText) login.findViewById(R.id.login_secret)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing());
		return Robolectric.buildActivity(MySlidingActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
	}

	/** Taps a view of the menu fragment (the live copy, not the behind view's static one). */
	public static void tapMenu(MySlidingActivity main, int id) throws Exception {
		// The menu ignores a second tap within 750 ms.
		Thread.sleep(800);
		main.mMenuFragment.getView().findViewById(id).performClick();
		// Idling runs the work the tap posted, so callers can check the screen right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static View menuView(MySlidingActivity main, int id) {
		return main.mMenuFragment.getView().findViewById(id);
	}

	public static String menuText(MySlidingActivity main, int id) {
		return ((TextView) menuView(main, id)).getText().toString();
	}

	/** The content fragment of that class the main screen holds. */
	public static <T> T fragment(MySlidingActivity main, Class<T> type) {
		// Returns the first match, or null when no fragment of that class is held.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	public static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is no longer showing.
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(R.id.mydialog_title)).getText().toString();
	}

	/** The right (confirm) button of the MyDialog on screen, after checking its title. */
	public static String confirmDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Title and content are read before the click and joined as "title|content", e.g.
		// "提示|确认开始接单吗？".
		String text = ((TextView) dialog.findViewById(R.id.mydialog_title)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.mydialog_content)).getText();
		dialog.findViewById(R.id.mydialog_right_button).performClick();
		return text;
	}
}
