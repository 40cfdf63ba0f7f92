package com.melteno.shandianxia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.toolkit.SetHeaders;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.UserConfig;

import courier.server.CourierServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared test wiring: one stand-in server per test JVM, with the app pointed at it through the
 * "courier.server" setting, and a wait that runs the main looper until the app's answer arrives.
 */
public final class AppTestSupport {
	private static CourierServer sServer;

	private AppTestSupport() {
	}

	/**
	 * Robolectric gives each test a new Application but keeps the app's singletons: point them at
	 * the new one, as a new process would have them.
	 */
	public static void resetApp() throws Exception {
		// a new Volley queue, as a new process would have: what an earlier test left in the old one
		// is cancelled and reaches no screen of this test
		RequestQueue old = AppController.getInstance().getRequestQueue(RuntimeEnvironment.getApplication());
		// The old queue is cancelled and stopped before the controller is cleared. After that,
		// getInstance hands out a new controller and the old queue can no longer be reached.
		old.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		old.stop();
		// Nulling the static instance makes the next getInstance build one bound to this test's
		// Application.
		Field controller = AppController.class.getDeclaredField("INSTANCE");
		controller.setAccessible(true);
		controller.set(null, null);
		Field user = UserConfig.class.getDeclaredField("INSTANCE");
		user.setAccessible(true);
		user.set(null, null);
		// Initialised with the new Application before any screen reads the stored user.
		UserConfig.getInstance().init(RuntimeEnvironment.getApplication());
		// a device has an ANDROID_ID; Robolectric's is empty
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1a7f0c3b9d2468");
		Field headers = SetHeaders.class.getDeclaredField("mInstance");
		headers.setAccessible(true);
		headers.set(null, null);
		// OrderManager keeps its instance. Only its observers are dropped, so screens of earlier
		// tests get no more notices.
		Field observers = OrderManager.class.getDeclaredField("mObserverMap");
		observers.setAccessible(true);
		((Map<?, ?>) observers.get(OrderManager.getInstance())).clear();
	}

	/** A fresh app and server state for each test: the seed is loaded again on a new port. */
	public static CourierServer freshServer() throws Exception {
		// Runs before the old server stops, so nothing of the old app still talks to it.
		resetApp();
		if (sServer != null) {
			sServer.stop();
		}
		// Port 0 lets the system pick a free port, so each test gets a new one.
		sServer = CourierServer.start(0);
		System.setProperty(AppController.KEY_SERVER, sServer.url());
		// Plain http URLs opened through java.net use this server as their proxy, whatever host
		// they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sServer.port()));
		return sServer;
	}

	/** Runs the main looper until the condition holds (Volley answers arrive on it), at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// idle() runs only what is queued now. The loop polls against the wall clock and sleeps 20
		// ms between passes while Volley's network threads work.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// fail throws, so a test that times out ends here.
		fail("condition not met in time");
	}
}
