/*
 * Drives the about screen through MainScreens and checks it against a local CourierServer. It
 * covers the update row appearing, the update dialog and the download, the screen staying
 * unchanged when nothing newer is offered, and answers arriving after the page was removed. Each
 * test first calls freshServer so the app's singletons point at a new server, then logs a courier
 * in by phone number.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.MainScreens;
import com.melteno.shandianxia.main.MySlidingActivity;

import courier.server.CourierServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The about screen (menu item 4) with the update check, the update dialog and the download, against
 * the stand-in server that offers build 1.1 (version code 2; the app is 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
	private MySlidingActivity mMain;

	/**
	 * Logs a courier in and opens the about screen from the menu; view and text then read from
	 * mMain.
	 */
	private void open() throws Exception {
		mMain = MainScreens.login("13800000001");
		MainScreens.tapMenu(mMain, R.id.about_version_layout);
	}

	private View view(int id) {
		return mMain.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void aNewerBuildIsOfferedAndDownloads() throws Exception {
		AppTestSupport.freshServer();
		open();
		assertEquals("闪电侠 v1.0", text(R.id.cur_version_name));
		// The update check answers later; waitFor runs the main looper until its row shows.
		waitFor(() -> view(R.id.update_version_text).getVisibility() == View.VISIBLE);
		assertEquals("发现新版本：1.1", text(R.id.new_version_text));

		view(R.id.update_version_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This is the dialog that the click on the update row opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// only the button's message: the download's reports come after it
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.GONE, view(R.id.update_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.about_download_layout).getVisibility());

		// The download is over once the update row comes back.
		waitFor(() -> view(R.id.update_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.about_download_layout).getVisibility());
		assertEquals("已更新100%", text(R.id.cur_download_text));
		assertEquals(100, ((ProgressBar) view(R.id.download_progressbar)).getProgress());
	}

	@Test
	public void noNewerBuildLeavesTheScreenAsItIs() throws Exception {
		final CourierServer server = AppTestSupport.freshServer();
		// Setting the app's own version code leaves nothing newer to offer.
		server.state.build.versionCode = 1;
		open();
		// the main screen's, the menu's and this screen's checks
		waitFor(() -> count(server, "GET /umeng/update") == 3);
		// The log count can reach 3 before the last answer is handled, so the test waits and idles
		// once more before reading the screen.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view(R.id.update_version_text).getVisibility());
		assertEquals("", text(R.id.new_version_text));
		assertEquals(View.GONE, MainScreens.menuView(mMain, R.id.new_version_point).getVisibility());
	}

	@Test
	public void anAnswerAfterThePageClosedChangesNothing() throws Exception {
		final CourierServer server = AppTestSupport.freshServer();
		mMain = MainScreens.login("13800000001");
		Thread.sleep(800);
		MainScreens.menuView(mMain, R.id.about_version_layout).performClick();
		// the page opens and goes (as when the main screen closes) before the checks answer
		FragmentManager fm = mMain.getSupportFragmentManager();
		fm.executePendingTransactions();
		// Removes the page while its check is still outstanding.
		fm.beginTransaction().remove(MainScreens.fragment(mMain, AboutFragment.class)).commit();
		fm.executePendingTransactions();
		// The test has no asserts: handling the late answers must not throw.
		waitFor(() -> count(server, "GET /umeng/update") == 3);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts logged lines that start with the request, so a query string after it still counts; it
	 * iterates while holding the log's lock.
	 */
	private static int count(CourierServer server, String request) {
		int n = 0;
		synchronized (server.state.requestLog) {
			for (String line : server.state.requestLog) {
				n += line.startsWith(request) ? 1 : 0;
			}
		}
		return n;
	}
}
