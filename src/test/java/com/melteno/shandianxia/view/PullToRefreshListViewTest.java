/*
 * Builds a PullToRefreshListView inside a plain activity under a bare Application and fills it
 * with 50 rows. Calls to its three listeners are counted in mCalls. Gestures are replayed as
 * synthetic MotionEvents. Scrolling uses setSelection and then idles the main looper so the posted
 * scroll callbacks run.
 */
package com.melteno.shandianxia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melteno.shandianxia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The rules the list screens rest on: refresh state, the pull gesture, last-row paging and the end of paging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the view needs no app wiring
public class PullToRefreshListViewTest {
	private PullToRefreshListView mList;
	private final int[] mCalls = new int[3]; // onRefresh, onLastItemVisible, onNoMoreRefresh

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty attribute set gives the view its default settings.
		mList = new PullToRefreshListView(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(mList);
		mList.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, Collections.nCopies(50, "row")));
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() { mCalls[0]++; }
		});
		mList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() { mCalls[1]++; }
		});
		mList.setOnRefreshNoMoreListener(new PullToRefreshBase.OnRefreshNoMoreListener() {
			public void onNoMoreRefresh() { mCalls[2]++; }
		});
		// Runs layout and any posted work before each test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setRefreshingDoesNotCallBackAndPullingPastTheHeaderDoes() {
		// setRefreshing only sets the state. It never calls onRefresh, which is why the count is
		// still zero after onRefreshComplete.
		mList.setRefreshing();
		assertTrue(mList.isRefreshing());
		mList.onRefreshComplete();
		assertFalse(mList.isRefreshing());
		assertEquals(0, mCalls[0]);

		// A press at y 100, moves to 130 and 400, and a release at 700, spaced 20 ms apart. This
		// 600-pixel downward drag must start exactly one refresh and leave the list refreshing.
		int[] ys = {100, 130, 400, 700};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			mList.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 100, ys[i], 0));
		}
		assertEquals(1, mCalls[0]);
		assertTrue(mList.isRefreshing());
	}

	@Test
	public void lastRowLoadsMoreUntilNoMoreLoad() {
		ListView list = mList.getRefreshableView();
		assertEquals(0, mCalls[1]);
		// Row 49 is the last of 50 rows. Selecting it calls onLastItemVisible once.
		scrollTo(49);
		assertEquals(1, mCalls[1]);

		mList.setNoMoreLoad();
		// After setNoMoreLoad the last adapter position is the footer, and its text must be the
		// no_more_load string.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals(list.getContext().getString(R.string.no_more_load),
				((TextView) footer.findViewById(R.id.pull_to_refresh_text)).getText().toString());

		// Scrolling away and back to the last row now calls onNoMoreRefresh, and onLastItemVisible
		// is not called again.
		scrollTo(0);
		scrollTo(49);
		assertEquals(1, mCalls[1]);
		assertEquals(1, mCalls[2]);
	}

	/**
	 * Scroll callbacks from setSelection are delivered only when the main looper runs, so it is
	 * idled here.
	 */
	private void scrollTo(int position) {
		mList.getRefreshableView().setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
