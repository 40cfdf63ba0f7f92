/*
 * Sends requests through AppController's queue to the CourierServer hosts. Delivery is
 * asynchronous, so each test waits with waitFor until a listener fires or a side effect appears.
 * Success answers reach a Response.Listener as the parsed class. Failures reach a
 * CommonErrorListener, whose onErrorResponse(Context, VolleyError) acts on the error code. In
 * grabList, the courierId in the URL selects which answer the server gives.
 */
package com.melteno.shandianxia.network;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.main.LoginActivity;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.OrderContentListener;
import com.melteno.shandianxia.mode.data.LoginRes;
import com.melteno.shandianxia.mode.data.UserStaticRes;
import com.melteno.shandianxia.util.AppController;

import courier.server.CourierServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The request layer against the stand-in server: CommonRequest delivers status true answers parsed
 * and turns status false ones into a CommonError, whose codes 26, 9 and 8 take their own paths;
 * LoginRequest hands the session cookie over.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
	private CourierServer mServer;
	/**
	 * Application context passed to each request and to the queue.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.freshServer();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void statusTrueReachesTheListenerParsed() throws Exception {
		// A one-element array lets the anonymous listener store a result that the test thread then
		// reads.
		final UserStaticRes[] got = new UserStaticRes[1];
		AppController.getInstance().addToRequestQueue(new CommonRequest<UserStaticRes>(mApp, Request.Method.GET,
				"http://www.shop-delivery.example/logistics/courier/statistics?courierId=1001", null, UserStaticRes.class,
				new Response.Listener<UserStaticRes>() {
					@Override
					public void onResponse(UserStaticRes response) {
						got[0] = response;
					}
				}, null), mApp);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null;
			}
		});
		// For courier 1001 the parsed entry list holds three items, and the first item's count is
		// 3.
		assertEquals(3, got[0].getEntry().size());
		assertEquals(3, got[0].getEntry().get(0).getNums());
	}

	@Test
	public void errorCodesTakeTheirPaths() throws Exception {
		final boolean[] offline = new boolean[1];
		final OrderManager.ObservedContent[] seen = new OrderManager.ObservedContent[1];
		// The observer registered under id 99 receives the content sent for code 8.
		OrderManager.getInstance().registerOrderObserver(99, new OrderContentListener() {
			@Override
			public void onContentChanged(int id, OrderManager.ObservedContent content) {
				seen[0] = content;
			}
		});
		// Forwards to the base class's handler with the app context. Only onCourierOffLine is
		// overridden, so that code 9 can be observed.
		CommonErrorListener listener = new CommonErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onErrorResponse(mApp, error);
			}

			@Override
			protected void onCourierOffLine() {
				offline[0] = true;
			}
		};
		// 26: the frozen courier goes back to the login screen
		grabList(1002, listener, new Callable<Boolean>() {
			public Boolean call() {
				// Code 26 starts an activity from the application context. peek leaves it in place
				// for the assertion that follows.
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		assertEquals(LoginActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// 9: the offline courier
		grabList(1004, listener, new Callable<Boolean>() {
			public Boolean call() {
				return offline[0];
			}
		});
		// 8: the unbound courier tells every observer
		grabList(1003, listener, new Callable<Boolean>() {
			public Boolean call() {
				return seen[0] != null;
			}
		});
		// isBind false on the content sent out means the courier is unbound.
		assertFalse(seen[0].isBind);
		// any other code shows the server's message
		grabList(424242, listener, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// For an unknown courier the server's message text is shown as a toast.
		assertEquals("配送员不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAnswerThatIsNoJsonReachesTheErrorListener() throws Exception {
		final VolleyError[] got = new VolleyError[1];
		// The response class and the success listener are both null. This page answers with text
		// that is not JSON, so only the error listener fires, and it receives a ParseError.
		AppController.getInstance().addToRequestQueue(new CommonRequest<CommonResponse>(mApp, Request.Method.GET,
				"http://www.shop-delivery.example/o2o/app_config/buyerConfigCommunity.php", null, null, null,
				new CommonErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						got[0] = error;
					}
				}), mApp);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null;
			}
		});
		assertTrue(got[0] instanceof ParseError);
	}

	/**
	 * Requests the grab order list for the given courier, then blocks until done returns true.
	 */
	private void grabList(int courierId, CommonErrorListener listener, Callable<Boolean> done) throws Exception {
		AppController.getInstance().addToRequestQueue(new CommonRequest<CommonResponse>(mApp, Request.Method.GET,
				"https://www.courier.example/logistics/courier/grab/orderList?courierId=" + courierId, null, null,
				null, listener), mApp);
		waitFor(done);
	}

	@Test
	public void loginRequestHandsOverTheCookie() throws Exception {
		final LoginRes[] got = new LoginRes[1];
		// The body is passed as a JSON string. The session the server created for that mobile must
		// start the returned cookie string.
		AppController.getInstance().addToRequestQueue(new LoginRequest<LoginRes>("https://api.courier.example/member/login.do",
				"{\"mobile\":\"13800000001\",\"password\":\"123456\"}", LoginRes.class, new Response.Listener<LoginRes>() {
					@Override
					public void onResponse(LoginRes response) {
						got[0] = response;
					}
				}, null), mApp);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null;
			}
		});
		assertTrue(got[0].isStatus());
		assertTrue(got[0].getCookies().startsWith("SESSION=" + mServer.state.courierByMobile("13800000001").session));
		assertEquals(1001, got[0].getEntry().getUserInfo().getUserId());
	}
}
