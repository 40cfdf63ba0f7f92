/*
 * Hosts a single WindVaneFragment that loads the entry_url extra, and serves page requests through
 * public methods: photo picking, scanning, location, payment, sharing, analytics, back-key
 * behaviour, cache size and cleanup, the loading view and the network type. Results go back to the
 * page through callJs, which builds a javascript: URL with escaped single-quoted arguments, or,
 * for payment, by loading a callback URL with a payResult parameter. Callbacks for the picker and
 * the scanner wait in fields until onActivityResult takes them. The activity registers with
 * OneApplication on create and removes itself on destroy, so finishAll and finishSpecified can
 * close it.
 */
package com.melteno.shandianxia.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.toolkit.SetHeaders;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.standin.services.Analytics;
import com.standin.services.Billing;
import com.standin.services.Share;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 网页容器: 显示 entry_url 的 WindVaneFragment, 并完成页面通过 WebViewActionProcesser(_sync)
 * 交给界面的动作 (相册、扫码、定位、支付、分享、返回方式、缓存、loading、网络类型)。
 * 回调的约定: webView.loadUrl("javascript:" + callback + "('" + arg + "')")
 */
public class WindVaneActivity extends FragmentActivity {
	/**
	 * Intent extra holding the first URL; it is read only when onCreate finds no restored
	 * fragment.
	 */
	public static final String EXTRA_ENTRY_URL = "entry_url";

	/**
	 * Request codes that onActivityResult uses to tell a picked photo from a scan result.
	 */
	private static final int REQUEST_PHOTO = 201;
	private static final int REQUEST_SCAN = 202;
	// 扫码应用 (如 Barcode Scanner) 的 Intent 和结果
	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Extra key under which the scanning app returns the decoded text.
	 */
	private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
	/**
	 * One name used twice: as a subfolder of the external files folder and as a private app
	 * directory, both counted and emptied as cache.
	 */
	private static final String WEB_CACHE_DIR = "web_cache";

	private WindVaneFragment mFragment;
	/**
	 * Created with the activity on the main thread; it runs the two-second reset of mExitClicked
	 * and is cleared in onDestroy so no reset runs after the activity is gone.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Kept from getPhoto or goToScanActivity until the matching onActivityResult takes and clears
	 * it.
	 */
	private String mPhotoCallback;
	private String mScanCallback;
	// 页面重新可见时重新加载或回调
	private boolean mNeedDisplayReload = false;
	private String mDisplayReloadCallback;
	/**
	 * Set in onPause so onResume can tell a return to the page from the first resume after
	 * onCreate.
	 */
	private boolean mPaused = false;
	// 返回键交给页面处理
	private String mGoBackSelfCallback;
	// 双击返回退出
	private boolean mDoubleBack = false;
	/**
	 * True for 2000 ms after the first back press in double-back mode; a second press inside that
	 * window exits.
	 */
	private boolean mExitClicked = false;
	// 支付后通知页面的地址
	private String mPayCallbackUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_windvane);
		((OneApplication) getApplication()).addActivity(this);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager restores the fragment, so a new one is built and
		// added only when none is found, which avoids two stacked pages.
		mFragment = (WindVaneFragment) fm.findFragmentById(R.id.windvane_container);
		if (mFragment == null) {
			String url = getIntent().getStringExtra(EXTRA_ENTRY_URL);
			mFragment = WindVaneFragment.newInstance(url, null, null, true, false);
			fm.beginTransaction().add(R.id.windvane_container, mFragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mNeedDisplayReload is never cleared, so once set, every return after a pause calls the
		// page callback, or reloads when the callback is empty or the text null.
		if (mPaused && mNeedDisplayReload) {
			if (isCallback(mDisplayReloadCallback)) {
				callJs(mDisplayReloadCallback);
			} else {
				mFragment.reload();
			}
		}
		mPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}

	@Override
	protected void onDestroy() {
		((OneApplication) getApplication()).getMainAct().remove(this);
		// Drops a pending exit-flag reset so it cannot run after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 返回: 页面要自己处理时回调页面, 否则先在网页历史中后退, 最后关闭 (或双击退出)
	 */
	@Override
	public void onBackPressed() {
		// Order matters: a page callback takes every press first, then the fragment's onKeyBack,
		// then the double-back rule, and only then the default finish.
		if (isCallback(mGoBackSelfCallback)) {
			callJs(mGoBackSelfCallback);
			return;
		}
		if (mFragment != null && mFragment.onKeyBack()) {
			return;
		}
		if (mDoubleBack) {
			if (mExitClicked) {
				((OneApplication) getApplication()).finishAll();
				finish();
			} else {
				mExitClicked = true;
				// After 2 s the next press counts as a first press again; for example presses 1 s
				// apart exit, while presses 3 s apart only show the toast twice.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mExitClicked = false;
					}
				}, 2000);
				Toast.makeText(getApplicationContext(), "再按一次退出闪电侠", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO) {
			// The callback is taken and cleared before the result check, so a cancelled pick drops
			// it without calling the page and a later pick starts clean.
			String callback = mPhotoCallback;
			mPhotoCallback = null;
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// The page receives a file path when one can be found, otherwise the content URI
				// text.
				callJs(callback, getImagePath(data.getData()));
			}
		} else if (requestCode == REQUEST_SCAN) {
			String callback = mScanCallback;
			mScanCallback = null;
			if (resultCode == RESULT_OK && data != null) {
				// A null scan text reaches the page as the quoted text null, through
				// escapeJsString.
				callJs(callback, data.getStringExtra(EXTRA_SCAN_RESULT));
			}
		}
	}

	/**
	 * 从相册选一张图片, 其路径交给 callback
	 */
	public void getPhoto(String callback) {
		mPhotoCallback = callback;
		// Asks a gallery app to pick from external image storage; the reply carries a content or
		// file URI.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startForResult(intent, REQUEST_PHOTO, "没有可用的相册");
	}

	/**
	 * 打开扫码应用, 扫得的文字交给 callback
	 */
	public void goToScanActivity(String callback) {
		mScanCallback = callback;
		startForResult(new Intent(ACTION_SCAN), REQUEST_SCAN, "没有可用的扫码应用");
	}

	/**
	 * 取位置: 存入 latitude/longitude (请求头会带上), 并回调 callback(纬度, 经度)
	 */
	public void getLocation(final String callback) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists only enabled providers; with none enabled the user sees the
			// toast below.
			List<String> providers = lm.getProviders(true);
			Location best = null;
			// Keeps the newest cached fix by time across all providers, for example a 10 s old
			// network fix wins over a 1 h old GPS fix.
			for (String provider : providers) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			if (best != null) {
				onLocation(callback, best);
			} else if (!providers.isEmpty()) {
				// With no cached fix, asks the first enabled provider for one update delivered on
				// the main looper, so onLocation runs on the UI thread and the page is called back
				// later.
				lm.requestSingleUpdate(providers.get(0), new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						onLocation(callback, location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, getMainLooper());
			} else {
				Toast.makeText(this, "定位失败，请打开定位服务", Toast.LENGTH_SHORT).show();
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "定位失败，请打开定位服务", Toast.LENGTH_SHORT).show();
		}
	}

	private void onLocation(String callback, Location location) {
		String lat = String.valueOf(location.getLatitude());
		String lng = String.valueOf(location.getLongitude());
		SharedPreferences sp = new SharedPerferenceHelper(getApplicationContext()).getJsSharedPreferences();
		// commit saves synchronously, before the page is told the position.
		sp.edit().putString("latitude", lat).putString("longitude", lng).commit();
		// Both values go as strings, for example javascript:cb('30.25', '120.16').
		callJs(callback, lat, lng);
	}

	/**
	 * 分享链接给微信好友
	 */
	public void shareLinkToWeixin(String title, String des, String url) {
		Share.shareLink(this, Share.SCENE_SESSION, title, des, url);
	}

	/**
	 * 分享链接到朋友圈
	 */
	public void shareLinkToFriends(String title, String des, String url) {
		Share.shareLink(this, Share.SCENE_TIMELINE, title, des, url);
	}

	/**
	 * 页面重新可见时回调 callback, 没有 callback 时重新加载页面
	 */
	public void needDisplayReload(String callback) {
		mNeedDisplayReload = true;
		// An empty or null-text callback here means reload the page instead of calling it, as
		// isCallback decides in onResume.
		mDisplayReloadCallback = callback;
	}

	/**
	 * 设备ID
	 */
	public void getUniqueUuid(String callback) {
		callJs(callback, new DeviceUDIDFactory(getApplicationContext()).getUdid());
	}

	/**
	 * 表示手机的唯一UUID
	 */
	public void getUdid(String callback) {
		callJs(callback, new DeviceUDIDFactory(getApplicationContext()).getUdid());
	}

	/**
	 * 支付宝支付
	 */
	public void pay(String subject, String body, String amount, String tradeNo, String notifyUrl,
			String callbackUrl) {
		// Billing.alipay's result goes straight to onPayResult with the page's callback URL.
		onPayResult(Billing.alipay(subject, body, amount, tradeNo, notifyUrl), callbackUrl);
	}

	/**
	 * 支付宝支付结果查询, 结果发到上次支付的 callbackURL
	 */
	public void check() {
		// Reuses the URL saved by the last payment result that had a valid callback URL; with none
		// saved only the toast appears.
		onPayResult(Billing.check(), mPayCallbackUrl);
	}

	/**
	 * 微信支付
	 */
	public void weiXinPay(String partnerId, String prepayId, String nonce, String timestamp, String sign,
			String callbackUrl) {
		onPayResult(Billing.weixinPay(partnerId, prepayId, nonce, timestamp, sign), callbackUrl);
	}

	/**
	 * 告诉页面支付结果: 打开 callbackUrl 并带上 payResult (paid 或 unpaid)
	 */
	private void onPayResult(String result, String callbackUrl) {
		Toast.makeText(this, Billing.PAID.equals(result) ? "支付成功" : "支付未完成", Toast.LENGTH_SHORT).show();
		// An empty or null-text callback URL leaves the page where it is; only a valid one is
		// saved for check.
		if (isCallback(callbackUrl)) {
			mPayCallbackUrl = callbackUrl;
			String url = Uri.parse(callbackUrl).buildUpon().appendQueryParameter("payResult", result).build()
					.toString();
			// Loaded as a normal page with the app's request headers, not through callJs.
			mFragment.webView.loadUrl(url, SetHeaders.getInstance(getApplicationContext()).setHeaders());
		}
	}

	/**
	 * 友盟统计事件
	 */
	public void umengEvent(String event) {
		Analytics.onEvent(this, event);
	}

	/**
	 * 之后返回键要按两次才退出
	 */
	public void doubleBackApp() {
		mDoubleBack = true;
	}

	/**
	 * 之后返回键回调页面的 callback, 不关闭页面
	 */
	public void goBackSelf(String callback) {
		mGoBackSelfCallback = callback;
	}

	/**
	 * 关闭最近的 num 个页面
	 */
	public void goBackSpecified(int num) {
		((OneApplication) getApplication()).finishSpecified(num);
	}

	/**
	 * 缓存大小 (如 "1.25MB") 交给 callback
	 */
	public void getTotalCacheSize(String callback) {
		long size = 0;
		// Sums all four cache folders; a folder that is null or missing adds zero.
		for (File dir : getCacheDirs()) {
			size += getFolderSize(dir);
		}
		callJs(callback, formatSize(size));
	}

	/**
	 * 清除缓存, 然后回调 callback
	 */
	public void cleanExternalCache(String callback) {
		for (File dir : getCacheDirs()) {
			// Empties each folder but keeps the folder itself; a null folder is skipped.
			deleteContents(dir);
		}
		mFragment.webView.clearCache(true);
		// The page is called only after deletion finishes, with no arguments.
		callJs(callback);
	}

	public void showLoading() {
		mFragment.webView.getWvUIModel().showLoadingView();
	}

	public void hideLoading() {
		mFragment.webView.getWvUIModel().hideLoadingView();
	}

	/**
	 * 网络类型交给 callback
	 */
	public void getNetwork(String callback) {
		callJs(callback, getNetworkSync());
	}

	/**
	 * 网络类型: wifi, 2g, 3g, 4g, mobile (其他移动网络) 或 none; 可在非 UI 线程调用
	 */
	public String getNetworkSync() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both give none.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Wi-Fi is decided by type; any other connected type is sorted by subtype below, so an
		// unlisted subtype, 0 included, gives mobile.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Subtypes are grouped by radio generation; HSPAP counts as 3g and only LTE as 4g.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3g";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4g";
		default:
			return "mobile";
		}
	}

	/**
	 * Shows failText when no installed app can handle the intent, instead of letting
	 * ActivityNotFoundException end the activity.
	 */
	private void startForResult(Intent intent, int requestCode, String failText) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, failText, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 相册返回的图片路径; 查不到文件路径时用 uri 本身
	 */
	private String getImagePath(Uri uri) {
		// file URIs already carry the path; other URIs are looked up in the media DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null,
					null);
			// moveToFirst fails on an empty result and the DATA value may be null; both fall back
			// to the URI text.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri.toString();
	}

	private File[] getCacheDirs() {
		// getExternalCacheDir and getExternalFilesDir return null when external storage is
		// unavailable, so every caller accepts null entries; getDir creates its folder if absent.
		return new File[] { getCacheDir(), getExternalCacheDir(), getExternalFilesDir(WEB_CACHE_DIR),
				getDir(WEB_CACHE_DIR, Context.MODE_PRIVATE) };
	}

	/**
	 * Recursive byte count: a file gives its length, a folder the sum of its tree, and a folder
	 * that cannot be listed gives zero.
	 */
	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	/**
	 * Depth-first: each child folder is emptied before it is deleted, since a folder must be empty
	 * to delete; dir itself stays in place.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteContents(f);
				f.delete();
			}
		}
	}

	private static String formatSize(long size) {
		// Steps of 1024 with two decimals, for example 1023 gives 1023B, 1536 gives 1.50KB and
		// 1310720 gives 1.25MB.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.2fKB", size / 1024.0);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
	}

	private static boolean isCallback(String callback) {
		// The literal text null counts as no callback, as do an empty string and a null reference.
		return !TextUtils.isEmpty(callback) && !"null".equals(callback);
	}

	/**
	 * 调用页面的 JS 函数 callback('arg1', 'arg2', ...)
	 */
	private void callJs(String callback, String... args) {
		// No call is made without a usable callback or web view, so callers may pass page input
		// straight through.
		if (!isCallback(callback) || mFragment == null || mFragment.webView == null) {
			return;
		}
		StringBuilder js = new StringBuilder("javascript:").append(callback).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				js.append(", ");
			}
			// Each argument is single-quoted and escaped; a null argument becomes the text null
			// inside quotes.
			js.append('\'').append(escapeJsString(args[i])).append('\'');
		}
		js.append(')');
		mFragment.webView.loadUrl(js.toString());
	}

	/**
	 * 转义为 JavaScript 单引号字符串的内容 (% 也转义, 因为 javascript: 地址会先被解码)
	 */
	private static String escapeJsString(String s) {
		// String.valueOf turns a null into the four letters null.
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Quotes, backslash, percent, angle brackets and control characters become a
			// backslash, the letter u and four lowercase hex digits, so a single quote becomes
			// code 0027 and a newline code 000a; other characters, non-ASCII included, pass
			// unchanged.
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c < 0x20) {
				sb.append("\\u").append(String.format("%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
