package com.melteno.shandianxia.main;

import static com.melteno.shandianxia.main.WindVaneActivityTest.PAGE;
import static com.melteno.shandianxia.main.WindVaneActivityTest.client;
import static com.melteno.shandianxia.main.WindVaneActivityTest.fragment;
import static com.melteno.shandianxia.main.WindVaneActivityTest.open;
import static com.melteno.shandianxia.main.WindVaneActivityTest.shadowWeb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.DeviceUDIDFactory;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Web container: the page's asynchronous bridge ("daguanjia://operation?{json}" handed to
 * WindVaneFragment's client) and the answers it gets back through its JS callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WindVaneBridgeTest {
	private CourierServer mServer;
	/**
	 * Opened on PAGE in setUp with its page started. lastUrl() reads this activity's web view.
	 */
	private WindVaneActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.freshServer();
		mActivity = shown(PAGE);
	}

	/** Opens the container on url and starts the page as the web view does. */
	private static WindVaneActivity shown(String url) {
		WindVaneActivity activity = open(url);
		// The shadowed web view does not call client callbacks on its own, so onPageStarted is
		// sent by hand to set the current page.
		client(activity).onPageStarted(fragment(activity).webView, url, null);
		return activity;
	}

	/**
	 * The JSON is URL-encoded so that braces and quotes survive as the query of the operation URL.
	 */
	private void page(WindVaneActivity activity, String json) throws Exception {
		client(activity).shouldOverrideUrlLoading(fragment(activity).webView,
				"daguanjia://operation?" + URLEncoder.encode(json, "UTF-8"));
	}

	/**
	 * A callback answer is a URL loaded into the web view, so the last loaded URL is the latest
	 * answer.
	 */
	private String lastUrl() {
		return shadowWeb(mActivity).getLastLoadedUrl();
	}

	@Test
	public void saveThenGetAnswersTheValueAndMobileReachesTheMessageCentre() throws Exception {
		// save stores each key under params. The later get answers through the named callback with
		// the key and the value as two quoted arguments.
		page(mActivity, "{\"action\":\"save\",\"params\":{\"mobile\":\"13800000000\"}}");
		page(mActivity, "{\"action\":\"get\",\"params\":{\"key\":\"mobile\",\"callback\":\"onGet\"}}");
		assertEquals("javascript:onGet('mobile', '13800000000')", lastUrl());

		// Saving a mobile also sends two messages to the server, and they arrive asynchronously.
		// waitFor polls until both are recorded.
		AppTestSupport.waitFor(() -> mServer.state.messages.size() == 2);
		String udid = new DeviceUDIDFactory(mActivity).getUdid();
		// Both messages carry the udid. The one ending in /msgack also carries the mobile, and the
		// other must be /msgcenter/appcheck.
		for (CourierState.Record r : mServer.state.messages) {
			assertTrue(r.body, r.body.contains("udid=" + udid));
			if (r.path.endsWith("/msgack")) {
				assertTrue(r.body, r.body.contains("mobile=13800000000"));
			} else {
				assertEquals("/msgcenter/appcheck", r.path);
			}
		}
	}

	@Test
	public void sendPostAnswersTheCallbackWithTheServersBody() throws Exception {
		// The sequence value 7 comes back as the callback's first argument.
		page(mActivity, "{\"action\":\"sendPost\",\"params\":{\"url\":\"http://test.app-host.example/o2o/app_config/config.php\","
				+ "\"sequence\":7,\"callback\":\"onPost\",\"data\":{\"a\":\"1\"}}}");
		AppTestSupport.waitFor(() -> lastUrl().startsWith("javascript:onPost('7', '"));
		// The second argument is URL-encoded. The prefix and the two closing characters ') are cut
		// off before decoding. For example, javascript:onPost('7', 'abc') gives abc.
		String body = URLDecoder.decode(lastUrl().substring("javascript:onPost('7', '".length(), lastUrl().length() - 2), "UTF-8");
		// The decoded body must equal the text of the server's splash state.
		assertEquals(mServer.state.splash.toString(), body);
		assertTrue(mServer.state.requestLog.contains("POST /o2o/app_config/config.php"));
	}

	@Test
	public void sendGetIsSentForTheAppsPagesOnly() throws Exception {
		// from=%s marks in the server log which page sent the request, as from=other or from=app.
		String json = "{\"action\":\"sendGet\",\"params\":{\"url\":\"http://test.app-host.example/o2o/app_config/config.php?from=%s\","
				+ "\"sequence\":1,\"callback\":\"onGet\"}}";
		// Sent from a fresh activity whose started page is on other.example.
		page(shown("http://other.example/page.html"), String.format(json, "other"));
		// A plain get on mActivity still gets an answer after the foreign call.
		page(mActivity, "{\"action\":\"get\",\"params\":{\"key\":\"mobile\",\"callback\":\"onMobile\"}}");
		assertTrue(lastUrl().startsWith("javascript:onMobile("));
		page(mActivity, String.format(json, "app"));
		// Waits for the app page's answer before the log checks. The foreign request would have
		// been logged as from=other, and it must be absent.
		AppTestSupport.waitFor(() -> lastUrl().startsWith("javascript:onGet('1', '"));
		assertTrue(mServer.state.requestLog.contains("GET /o2o/app_config/config.php?from=app"));
		assertFalse(mServer.state.requestLog.contains("GET /o2o/app_config/config.php?from=other"));
	}

	@Test
	public void saveKeepsNumbersAndBooleansAsText() throws Exception {
		// Non-string JSON values are kept as their text. The number 3 comes back as '3' and true
		// comes back as 'true'.
		page(mActivity, "{\"action\":\"save\",\"params\":{\"count\":3,\"on\":true}}");
		page(mActivity, "{\"action\":\"get\",\"params\":{\"key\":\"count\",\"callback\":\"onGet\"}}");
		assertEquals("javascript:onGet('count', '3')", lastUrl());
		page(mActivity, "{\"action\":\"get\",\"params\":{\"key\":\"on\",\"callback\":\"onGet\"}}");
		assertEquals("javascript:onGet('on', 'true')", lastUrl());
	}

	@Test
	public void operationWithParamsNotAnObjectOrActionNotTextDoesNothing() throws Exception {
		// Both operations are ignored: params given as a string, and action given as a number.
		// Neither one loads a callback URL.
		page(mActivity, "{\"action\":\"get\",\"params\":\"mobile\"}");
		page(mActivity, "{\"action\":7,\"params\":{}}");
		assertFalse(lastUrl().startsWith("javascript:"));
	}

	@Test
	public void getUdidAnswersTheDeviceId() throws Exception {
		page(mActivity, "{\"action\":\"getUdid\",\"params\":{\"callback\":\"onUdid\"}}");
		// getUdid answers with a single argument, the same id DeviceUDIDFactory gives.
		assertEquals("javascript:onUdid('" + new DeviceUDIDFactory(mActivity).getUdid() + "')", lastUrl());
	}

	@Test
	public void locationIsAnsweredAndStoredForTheHeaders() throws Exception {
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.5);
		here.setTime(System.currentTimeMillis());
		// Enables the network provider and gives it a last known fix, which getLocation then
		// answers with.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		page(mActivity, "{\"action\":\"getLocation\",\"params\":{\"callback\":\"onLoc\"}}");
		// The callback gets latitude then longitude, each as text.
		assertEquals("javascript:onLoc('30.25', '120.5')", lastUrl());
		// The latitude is also stored in the JS shared preferences.
		assertEquals("30.25", new SharedPerferenceHelper(mActivity).getJsSharedPreferences().getString("latitude", ""));
		// A later load of PAGE through the client carries the stored longitude in the lng header.
		client(mActivity).shouldOverrideUrlLoading(fragment(mActivity).webView, PAGE);
		assertEquals("120.5", shadowWeb(mActivity).getLastAdditionalHttpHeaders().get("lng"));
	}

	@Test
	public void albumAndScannerResultsGoBackToThePage() throws Exception {
		ShadowActivity shadow = shadowOf(mActivity);
		page(mActivity, "{\"action\":\"openPicPicker\",\"params\":{\"callback\":\"onPic\"}}");
		// openPicPicker starts an ACTION_PICK for a result.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg")));
		// A file: URI is fed back, and the callback receives only its path, without the scheme.
		assertEquals("javascript:onPic('/sdcard/DCIM/a.jpg')", lastUrl());

		page(mActivity, "{\"action\":\"openScan\",\"params\":{\"callback\":\"onScan\"}}");
		Intent scan = shadow.getNextStartedActivityForResult().intent;
		// openScan passes the SCAN_RESULT extra of the result to the callback unchanged.
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234567892"));
		assertEquals("javascript:onScan('6901234567892')", lastUrl());
	}

	@Test
	public void goBackSpecifiedClosesTheGivenNumberOfScreens() throws Exception {
		WindVaneActivity second = open(PAGE);
		WindVaneActivity third = open(PAGE);
		// The stack is mActivity, second and third. A backNum of "2", given as text, finishes
		// third and second and leaves mActivity open.
		page(third, "{\"action\":\"gobackspecified\",\"params\":{\"backNum\":\"2\"}}");
		assertTrue(third.isFinishing());
		assertTrue(second.isFinishing());
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void payAnswersUnpaid() throws Exception {
		page(mActivity, "{\"action\":\"alipay\",\"params\":{\"productName\":\"水果\",\"amount\":\"9.90\",\"tradeNO\":\"T1\","
				+ "\"callbackURL\":\"http://www.app-host.example/o2o/pay/result.php\"}}");
		// No payment is completed here, so callbackURL is loaded with payResult=unpaid appended,
		// and a toast is shown.
		assertEquals("http://www.app-host.example/o2o/pay/result.php?payResult=unpaid", lastUrl());
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
	}
}
