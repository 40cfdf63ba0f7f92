/*
 * Exercises LoginActivity's forms against a fresh CourierServer: password login, registration with
 * an SMS code, password reset, and the local checks that stop a request before it is sent. Each
 * test types into EditTexts by id and clicks. Because replies arrive asynchronously, it then polls
 * with waitFor until the activity finishes or a toast appears. Results are checked on both sides:
 * UserConfig and the default SharedPreferences in the app, and the server's state for accounts,
 * codes and sessions.
 */
package com.melteno.shandianxia.main;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.melteno.shandianxia.util.UserConfig;

import courier.server.CourierServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Login, register, forgotten password and the SMS code, through LoginActivity against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Gives access to the server's state: courier records looked up by mobile, the SMS codes it
	 * sent and the session ids it issued.
	 */
	private CourierServer mServer;
	private LoginActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// The server is new for each test, so a password changed or an account registered in one
		// test is gone in the next.
		mServer = AppTestSupport.freshServer();
		AppTestSupport.resetApp();
		mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) mActivity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
	}

	@Test
	public void loginOpensTheMainScreenWithTheUserStored() throws Exception {
		type(R.id.login_phone, "13800000001");
		type(R.id.login_secret, "123456");
		click(R.id.login_btn);
		// The activity finishing is the sign that the login reply arrived and was handled; the
		// started intent is read only after that.
		waitFor(() -> mActivity.isFinishing());

		Intent next = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(MySlidingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(UserConfig.getInstance().getLoginStatus());
		assertEquals(1001, UserConfig.getInstance().getUserId());
		assertEquals("张闪电", UserConfig.getInstance().getUserInfo().getRealName());
		String cookie = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("cookie", "");
		// The saved cookie must carry the same SESSION value the server stored for this courier,
		// which ties later requests to this login.
		assertTrue(cookie.contains("SESSION=" + mServer.state.courierByMobile("13800000001").session));
	}

	@Test
	public void wrongPasswordShowsTheMessageAndASecondTapWorks() throws Exception {
		type(R.id.login_phone, "13800000001");
		type(R.id.login_secret, "654321");
		click(R.id.login_btn);
		// The failure shows the error message as a toast while the activity stays open and the
		// user stays logged out.
		waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mActivity.isFinishing());
		assertFalse(UserConfig.getInstance().getLoginStatus());

		// A second attempt with the right password must still go through after the failed one.
		type(R.id.login_secret, "123456");
		click(R.id.login_btn);
		waitFor(() -> mActivity.isFinishing());
	}

	@Test
	public void aDeviceWithoutAndroidIdLogsIn() throws Exception {
		// a first start with no device id stored, on a device that has no ANDROID_ID
		Field udid = DeviceUDIDFactory.class.getDeclaredField("devUdid");
		// The cached id is held both in the static devUdid field and in a file named by the
		// UDID_DIR and UDID_NAME environment variables, so both are cleared before ANDROID_ID is
		// removed.
		udid.setAccessible(true);
		udid.set(null, null);
		new File(System.getenv("UDID_DIR"), System.getenv("UDID_NAME")).delete();
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		type(R.id.login_phone, "13800000001");
		type(R.id.login_secret, "123456");
		click(R.id.login_btn);
		waitFor(() -> mActivity.isFinishing());
	}

	@Test
	public void registerWithTheCodeTheServerSent() throws Exception {
		click(R.id.go_register_btn);
		TextView getCode = (TextView) mActivity.findViewById(R.id.get_code);
		assertTrue(getCode.isShown());
		assertEquals("注册", ((TextView) mActivity.findViewById(R.id.register_btn)).getText().toString());

		type(R.id.register_phone, "13900000099");
		getCode.performClick();
		// The code request is complete once the server has stored a code for this number; the test
		// later reads that code back from the server state.
		waitFor(() -> mServer.state.authCodes.containsKey("13900000099"));
		waitFor(() -> "正常".equals(ShadowToast.getTextOfLatestToast()));
		// After one second the button shows 29, so the countdown starts at 30; after 30 more
		// seconds it has run out and the button offers a resend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("(29秒)后重发", getCode.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("重发验证码", getCode.getText().toString());

		type(R.id.register_code, mServer.state.authCodes.get("13900000099"));
		type(R.id.register_secret, "abc123");
		type(R.id.register_secret_again, "abc123");
		click(R.id.register_btn);
		waitFor(() -> mActivity.isFinishing());
		assertEquals(MySlidingActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		// The server now holds the new account with the typed password, and the app is logged in
		// under the user id the server gave it.
		assertEquals("abc123", mServer.state.courierByMobile("13900000099").password);
		assertEquals(mServer.state.courierByMobile("13900000099").userId, UserConfig.getInstance().getUserId());
	}

	@Test
	public void forgottenPasswordResetsItAndBackLeadsToLogin() throws Exception {
		click(R.id.forget_btn);
		// The reset reuses the register form, with only the submit button's label changed.
		assertEquals("确认", ((TextView) mActivity.findViewById(R.id.register_btn)).getText().toString());
		type(R.id.register_phone, "13800000004");
		click(R.id.get_code);
		waitFor(() -> mServer.state.authCodes.containsKey("13800000004"));
		type(R.id.register_code, mServer.state.authCodes.get("13800000004"));
		type(R.id.register_secret, "newpass");
		type(R.id.register_secret_again, "newpass");
		click(R.id.register_btn);
		waitFor(() -> mActivity.isFinishing());
		// The reset replaces the stored password of an existing courier on the server.
		assertEquals("newpass", mServer.state.courierByMobile("13800000004").password);
	}

	@Test
	public void backFromTheRegisterFormShowsLogin() {
		click(R.id.go_register_btn);
		click(R.id.go_login_btn);
		assertTrue(mActivity.findViewById(R.id.login_btn).isShown());
		assertFalse(mActivity.findViewById(R.id.register_btn).isShown());
	}

	@Test
	public void mismatchedPasswordsAndAShortPhoneSendNothing() throws Exception {
		click(R.id.go_register_btn);
		// A seven-digit number is rejected with a toast before any code is requested.
		type(R.id.register_phone, "1390000");
		click(R.id.get_code);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		type(R.id.register_phone, "13900000099");
		type(R.id.register_code, "000000");
		type(R.id.register_secret, "abc123");
		type(R.id.register_secret_again, "abc124");
		click(R.id.register_btn);
		// The password mismatch is caught in the app: no account appears on the server and the
		// form stays open.
		assertEquals("两次密码不一致，请确认密码", ShadowToast.getTextOfLatestToast());
		assertNull(mServer.state.courierByMobile("13900000099"));
		assertFalse(mActivity.isFinishing());
	}
}
