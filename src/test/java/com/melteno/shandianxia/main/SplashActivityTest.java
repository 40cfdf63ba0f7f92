/*
 * Checks SplashActivity's config flow by pointing AppController.KEY_SERVER either at a fresh
 * server or at an address that cannot be reached. A successful config makes the splash start
 * WindVaneActivity with ACTION_VIEW and entry_url set to the config's params.url, then finish. A
 * failed config leaves the splash open with a toast until a tap on its container asks again. The
 * splash waits 200 ms before moving on, so the tests advance the main looper in steps until a
 * start is queued.
 */
package com.melteno.shandianxia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.util.AppController;

import courier.server.CourierServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SplashActivity's config flow: the server's config opens WindVaneActivity on its params.url; a
 * network error is toasted and a tap on the screen retries; Back twice exits.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private CourierServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.freshServer();
		// exitDoubleClicked is static, so it is cleared here to stop a first Back in one test from
		// counting as the second Back in the next.
		SplashActivity.exitDoubleClicked = null;
	}

	@After
	public void tearDown() {
		// Some tests point the server property at an unreachable address; restoring the test
		// server's URL keeps that setting from leaking into later tests.
		System.setProperty(AppController.KEY_SERVER, mServer.url());
	}

	/** Runs the main looper, with the splash's 200 ms delay, until the splash starts the next screen. */
	private Intent waitForNext(final SplashActivity splash) throws Exception {
		AppTestSupport.waitFor(() -> {
			// Each poll advances the clock by 250 ms, just past the splash's 200 ms delay, so one
			// poll after the reply is handled is enough to reveal the start.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void configOpensTheWebContainerOnItsUrl() throws Exception {
		final List<String> urls = new CopyOnWriteArrayList<String>();
		// Records the URL of every request the shared Volley queue finishes, to learn which scheme
		// the config was fetched over.
		AppController.getInstance().getRequestQueue(RuntimeEnvironment.getApplication()).addRequestFinishedListener(
				new RequestQueue.RequestFinishedListener<Object>() {
					@Override
					public void onRequestFinished(Request<Object> request) {
						urls.add(request.getUrl());
					}
				});
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = waitForNext(splash);
		assertEquals(WindVaneActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(mServer.state.splash.getAsJsonObject("params").get("url").getAsString(),
				next.getStringExtra("entry_url"));
		assertTrue(splash.isFinishing());
		// The server must have logged the config request by its path.
		assertTrue(mServer.state.requestLog.contains("GET /o2o/app_config/config.php"));
		// the config that chooses the page comes over https
		assertTrue(urls.toString(), urls.contains("https://test.app-host.example/o2o/app_config/config.php"));
		// the container the splash opened loads that page
		WindVaneActivity web = Robolectric.buildActivity(WindVaneActivity.class, next).setup().get();
		// WindVaneActivityTest.shadowWeb gives the shadow of the container's WebView, whose last
		// loaded URL must equal entry_url.
		assertEquals(next.getStringExtra("entry_url"), WindVaneActivityTest.shadowWeb(web).getLastLoadedUrl());
	}

	@Test
	public void viewLinkWithoutParamsStillOpensTheWebContainer() throws Exception {
		// The VIEW link carries only an action in its JSON query and no params, yet the splash
		// must still go on to the web container.
		Uri link = Uri.parse("shandianxia://open?" + URLEncoder.encode("{\"action\":\"page\"}", "UTF-8"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		assertEquals(WindVaneActivity.class.getName(), waitForNext(splash).getComponent().getClassName());
	}

	@Test
	public void networkErrorIsToastedAndATapRetries() throws Exception {
		System.setProperty(AppController.KEY_SERVER, "http://127.0.0.1:1");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppTestSupport.waitFor(() -> "您的网络发生故障了~".equals(ShadowToast.getTextOfLatestToast()));
		// Another 250 ms covers the 200 ms delay, showing that no start was scheduled after the
		// failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertFalse(splash.isFinishing());

		// With the server address restored, a tap on the container retries the config request.
		System.setProperty(AppController.KEY_SERVER, mServer.url());
		splash.findViewById(R.id.view_container).performClick();
		assertEquals(WindVaneActivity.class.getName(), waitForNext(splash).getComponent().getClassName());
	}

	@Test
	public void backTwiceExits() throws Exception {
		// An unreachable server means no config reply can move the splash on while Back is being
		// tested.
		System.setProperty(AppController.KEY_SERVER, "http://127.0.0.1:1");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.onBackPressed();
		assertFalse(splash.isFinishing());
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
	}
}
