/*
 * Drives WindVaneActivity under Robolectric against a CourierServer set up before each test. Its
 * web client is called directly, the way the page would call it. The static helpers open,
 * fragment, shadowWeb, client and body are also imported by WindVaneBridgeTest, so changing their
 * signatures affects both files. Intercepted responses are read back as UTF-8 text. Effects on the
 * server side are checked by counting entries in the server's request log.
 */
package com.melteno.shandianxia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.safejsinterface.HostJsScope_17;
import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebViewClient;

import courier.server.CourierServer;
import courier.server.CourierState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Web container: WindVaneActivity shows its entry page through WindVaneFragment's web view,
 * and the fragment's client answers the page's requests (synchronous bridge, simple web cache,
 * request/post? proxy) as the page would make them, and loads no page whose certificate failed.
 */
@RunWith(RobolectricTestRunner.class)
public class WindVaneActivityTest {
	/**
	 * Entry page for every test here and, through static import, for WindVaneBridgeTest. The proxy
	 * answers pages on this host, as postProxySendsTheStoredFormData shows, but not pages on
	 * other.example, as pageOfAnotherSiteGetsNoProxy shows.
	 */
	static final String PAGE = "http://www.app-host.example/o2o/app_config/buyerConfigCommunity.php";

	/**
	 * Set in setUp from AppTestSupport.freshServer(). count() and the message checks read its
	 * state.
	 */
	private CourierServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.freshServer();
	}

	/**
	 * The page goes in the extra "entry_url". setup() runs the activity through create, start,
	 * resume and visible, so the fragment has already loaded the page when this returns.
	 */
	static WindVaneActivity open(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("entry_url", url);
		return Robolectric.buildActivity(WindVaneActivity.class, intent).setup().get();
	}

	/**
	 * Finds the fragment by its container id. The cast fails if a fragment of another type sits in
	 * R.id.windvane_container.
	 */
	static WindVaneFragment fragment(WindVaneActivity activity) {
		return (WindVaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.windvane_container);
	}

	/**
	 * The fragment's webView returns a platform android.webkit.WebView from getView(). Shadowing
	 * it exposes the last loaded URL, the extra headers, the go-back count and the JS interfaces.
	 */
	static ShadowWebView shadowWeb(WindVaneActivity activity) {
		return shadowOf((android.webkit.WebView) fragment(activity).webView.getView());
	}

	static WebViewClient client(WindVaneActivity activity) {
		return fragment(activity).webView.getWebViewClient();
	}

	/**
	 * Reads the response stream in 4096-byte chunks until read returns -1, then closes it and
	 * decodes the bytes as UTF-8.
	 */
	static String body(WebResourceResponse response) throws Exception {
		InputStream in = response.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Makes a synchronous bridge call as the page does. The JSON is URL-encoded into the query of
	 * /bridge/operation? on the app host, and the body of the intercepted response is the answer.
	 */
	private String bridge(WindVaneActivity activity, String json) throws Exception {
		String url = "http://www.app-host.example/bridge/operation?" + URLEncoder.encode(json, "UTF-8");
		return body(client(activity).shouldInterceptRequest(fragment(activity).webView, url));
	}

	@Test
	public void showsTheEntryPageWithHeadersAndBackGoesBackFirst() {
		WindVaneActivity activity = open(PAGE);
		ShadowWebView web = shadowWeb(activity);
		assertEquals(PAGE, web.getLastLoadedUrl());
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		// The udid header must equal what DeviceUDIDFactory gives for the same application.
		assertEquals(new DeviceUDIDFactory(RuntimeEnvironment.getApplication()).getUdid(), headers.get("udid"));
		// Only checks that token and Cookie are present, not what they hold.
		assertTrue(headers.containsKey("token") && headers.containsKey("Cookie"));
		// Only checks that the marker app-version( appears somewhere in the user agent.
		assertTrue(fragment(activity).webView.getSettings().getUserAgentString().contains("app-version("));

		// a link on the page loads in place; Back returns to the entry page, then closes
		String next = "http://www.app-host.example/o2o/next.php";
		// The client loads the link itself, so the shadow's last loaded URL becomes the new page.
		client(activity).shouldOverrideUrlLoading(fragment(activity).webView, next);
		assertEquals(next, web.getLastLoadedUrl());
		// canGoBack is set by hand on the shadow. When it is true, Back calls goBack once and the
		// activity stays open. When it is false, Back finishes the activity.
		web.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void synchronousBridgeStoresReadsAndDeletes() throws Exception {
		WindVaneActivity activity = open(PAGE);
		// The value is non-ASCII text. It must survive URL encoding into the query and come back
		// unchanged from get_sync.
		assertEquals("set_success", bridge(activity, "{\"action\":\"set_sync\",\"params\":{\"key\":\"k\",\"value\":\"小区\"}}"));
		assertEquals("小区", bridge(activity, "{\"action\":\"get_sync\",\"params\":{\"key\":\"k\"}}"));
		assertEquals("delete_success", bridge(activity, "{\"action\":\"delete_sync\",\"params\":{\"key\":\"k\"}}"));
		// After delete_sync, get_sync answers with the literal text "no value", not with an empty
		// body.
		assertEquals("no value", bridge(activity, "{\"action\":\"get_sync\",\"params\":{\"key\":\"k\"}}"));
		// getnetwork_sync must match activity.getNetworkSync(), so the check holds for whatever
		// network state the test environment reports.
		assertEquals(activity.getNetworkSync(), bridge(activity, "{\"action\":\"getnetwork_sync\",\"params\":{}}"));
		// carrier and ad hosts get an empty answer
		assertNull(client(activity).shouldInterceptRequest(fragment(activity).webView,
				"http://adpro.cn/ad.js").getData());
	}

	@Test
	public void scriptIsFetchedOnceThenServedFromTheCache() throws Exception {
		WindVaneActivity activity = open(PAGE);
		WindVaneFragment f = fragment(activity);
		// Tells the client which page is current. The client uses that page to decide whether to
		// answer requests itself, as pageOfAnotherSiteGetsNoProxy shows.
		f.webView.getWebViewClient().onPageStarted(f.webView, PAGE, null);
		// The nanoTime query makes this URL new in this run. The same URL is then used for both
		// loads.
		String js = "http://www.app-host.example/o2o/static/app.js?v=" + System.nanoTime();
		// The expected script text comes from the server's page table under its path, so it is not
		// hard-coded.
		String script = mServer.state.pages.get("/o2o/static/app.js");

		WebResourceResponse first = client(activity).shouldInterceptRequest(f.webView, js);
		assertEquals("application/javascript", first.getMimeType());
		assertEquals(script, body(first));
		WebResourceResponse second = client(activity).shouldInterceptRequest(f.webView, js);
		assertEquals(script, body(second));
		// count() matches by prefix, so the query string does not matter. Two loads with only one
		// GET means the second load was served from the cache.
		assertEquals(1, count("GET /o2o/static/app.js"));

		// an error answer (404) is passed on but not kept: the next load asks the server again
		String missing = "http://www.app-host.example/img/missing.js?v=" + System.nanoTime();
		// The body is read even though it is not used, which drains and closes the stream.
		body(client(activity).shouldInterceptRequest(f.webView, missing));
		body(client(activity).shouldInterceptRequest(f.webView, missing));
		// Two GETs means the 404 answer was not cached.
		assertEquals(2, count("GET /img/missing.js"));
	}

	@Test
	public void postProxySendsTheStoredFormData() throws Exception {
		WindVaneActivity activity = open(PAGE);
		WindVaneFragment f = fragment(activity);
		f.webView.getWebViewClient().onPageStarted(f.webView, PAGE, null);
		// the page stores its form through the JS object "HostApp", then loads request/post?
		HostJsScope_17 hostApp = (HostJsScope_17) shadowWeb(activity).getJavascriptInterface("HostApp");
		// setFormdata stores the string in FormdataOperation under flag form1. The proxy reads it
		// back through the formdata_flag in the JSON below.
		hostApp.setFormdata("form1", "mobile=13800000000&name=%E5%BC%A0");
		// baseurl is the target that the proxy POSTs the stored form to.
		String json = "{\"baseurl\":\"http://daily.shop.example/msgcenter/msgack\",\"formdata_flag\":\"form1\"}";
		WebResourceResponse response = client(activity).shouldInterceptRequest(f.webView,
				"http://www.app-host.example/request/post?" + URLEncoder.encode(json, "UTF-8"));

		assertTrue(body(response).contains("\"status\":true"));
		// The last recorded message must be the proxied POST. Its body must be the stored form
		// exactly as given, still percent-encoded, and its content type must be form-urlencoded.
		CourierState.Record last = mServer.state.messages.get(mServer.state.messages.size() - 1);
		assertEquals("POST /msgcenter/msgack", last.method + " " + last.path);
		assertEquals("mobile=13800000000&name=%E5%BC%A0", last.body);
		assertTrue(last.contentType.startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void pageWithAnUntrustedCertificateIsNotLoadedEvenAfterOk() {
		WindVaneActivity activity = open(PAGE);
		final StringBuilder calls = new StringBuilder();
		// Records each call it receives. The expected outcome is exactly one cancel and no
		// proceed.
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() {
				calls.append("proceed ");
			}

			public void cancel() {
				calls.append("cancel ");
			}
		};
		// The client answers by showing an AlertDialog, which is then fetched as the latest
		// dialog.
		client(activity).onReceivedSslError(fragment(activity).webView, handler, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is pressed. Idling the main looper runs the work the click posted
		// before the checks, and the handler must still end up cancelled with the dialog closed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancel ", calls.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pageOfAnotherSiteGetsNoProxy() throws Exception {
		WindVaneActivity activity = open(PAGE);
		WindVaneFragment f = fragment(activity);
		// A page on other.example is started. Both proxy URLs must then return null, which leaves
		// the load to the web view itself.
		f.webView.getWebViewClient().onPageStarted(f.webView, "http://other.example/page.html", null);
		String get = "{\"baseurl\":\"http://www.app-host.example/o2o/app_config/config.php\"}";
		String post = "{\"baseurl\":\"http://daily.shop.example/msgcenter/msgack\"}";
		assertNull(client(activity).shouldInterceptRequest(f.webView,
				"http://other.example/request/get?" + URLEncoder.encode(get, "UTF-8")));
		assertNull(client(activity).shouldInterceptRequest(f.webView,
				"http://other.example/request/post?" + URLEncoder.encode(post, "UTF-8")));
		// Both counts must be zero. Either proxy call reaching the server would make the sum
		// positive.
		assertEquals(0, count("GET /o2o/app_config/config.php") + count("POST /msgcenter/msgack"));
	}

	/**
	 * Counts the request-log entries that start with the given method and path. The loop holds the
	 * log's monitor while it iterates, so appends that take the same lock wait until the count is
	 * finished.
	 */
	private int count(String request) {
		int n = 0;
		synchronized (mServer.state.requestLog) {
			for (String r : mServer.state.requestLog) {
				if (r.startsWith(request)) {
					n++;
				}
			}
		}
		return n;
	}
}
