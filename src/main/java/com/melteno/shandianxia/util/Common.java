/*
 * Holds the courier app's server endpoints and a few device helpers. Fixed endpoints are public
 * constants built on SHANDIANXIA_SERVER_URL. Endpoints that need ids keep a private format
 * template and expose a getter that fills it with String.format. The other helpers read the
 * installed package's version and manifest meta-data, inspect the active network, and keep a
 * version code in default SharedPreferences to detect the first launch after an install or update.
 * Storage paths are derived once, at class load, from the external storage directory.
 */
package com.melteno.shandianxia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;

public class Common {
	private static final String LOG_TAG = Common.class.getSimpleName();

	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	public static final long FIFTEEN_MIN = 15 * 60 * 1000;

	/**
	 * Template filled by getConfirmOrderUrl. It names SHANDIANXIA_SERVER_URL by qualified name;
	 * both are compile-time constants, so the concatenation is folded into one string even though
	 * the base is declared below.
	 */
	private static final String CONFIRM_ORDER_URL = Common.SHANDIANXIA_SERVER_URL
			+ "logistics/courier/pickup/confirm?courierId=%s&orderId=%s";

	/**
	 * Base for the logistics endpoints in this class; plain URLs ending in "courierId=" expect the
	 * caller to append the id.
	 */
	public static final String SHANDIANXIA_SERVER_URL = "http://www.courier.example/";
	public static final String SHANDIANXIA_URL = "http://song.courier.example/";

	/**
	 * 抢单列表
	 */
	public static final String GRAB_ORDER_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/grab/orders";

	/**
	 * 获取抢单列表
	 */
	public static final String GET_ORDER_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/grab/orderList?courierId=";

	/**
	 * 获取取货列表
	 */
	public static final String TAKE_GOODS_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/pickup/orderList?courierId=";

	/**
	 * 确认配送列表
	 */
	private static final String DISPATCH_CONFIRM_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/confirm/order?courierId=%s&orderId=%s";

	/**
	 * 放弃查询订单
	 */
	private static final String GIVE_UP_ORDER = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/giveup/order?courierId=%s&orderId=%s&code=%s&codeDesc=%s";

	/**
	 * 确认配送
	 */
	public static final String DISPATCH_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/delivery/order?courierId=";

	/**
	 * 放弃取货
	 */
	public static final String TAKE_GOODS_GIVE_UP = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/giveup/order";

	
	/**
	 * Uses %d rather than %s, so its getter takes long ids.
	 */
	private static final String DISPATCH_LANDMARK_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/landmark/delivery/order?courierId=%d&landmarkId=%d";
	
	public static String getDispatchLandmarkUrl(long courierId, long landmarkId) {
		return String.format(DISPATCH_LANDMARK_URL, courierId, landmarkId);
	}
	
	
	private static final String TAKE_GOODS_SHOP_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/pickup/order?courierId=%s&shopId=%s";

	public static String getTakeGoodsShopUrl(String courierId, String shopId) {
		return String.format(TAKE_GOODS_SHOP_URL, courierId, shopId);
	}

	/**
	 * 确认退货
	 */
	public static final String RETURN_CONFIRM_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/confirm/return";

	/**
	 * 退货列表
	 */
	public static final String RETURN_GOODS_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/confirm/return/orders?courierId=";

	private static final String RETURN_LIST_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/confirm/return/shop/orders?courierId=%s&shopId=%s";

	public static String getReturnListUrl(String courierId, String shopId) {
		return String.format(RETURN_LIST_URL, courierId, shopId);
	}

	public static final String DISPATCH_GIVE_UP_URL = SHANDIANXIA_SERVER_URL
			+ "logistics/courier/giveupconfirm/order";

	public static final String KEY_EXIT_APP = "key_exit_app";

	public static String getConfirmOrderUrl(String courierId, String orderId) {
		return String.format(CONFIRM_ORDER_URL, courierId, orderId);
	}

	/**
	 * The template's third slot is code and its fourth is codeDesc, so the arguments go in as
	 * courierId, orderId, code, reason. Values are inserted as given, with no URL encoding.
	 */
	public static String getGiveUpOrderUrl(String courierId, String orderId,
			String reason, String code) {
		return String
				.format(GIVE_UP_ORDER, courierId, orderId, code, reason);
	}

	public static String getConfirmOrderUri(String courierId, String orderId) {
		return String.format(DISPATCH_CONFIRM_URL, courierId, orderId);
	}

	/**
	 * Evaluated once when the class is first loaded, so this and the paths built from it don't
	 * follow later storage changes.
	 */
	public static final String SDCARD_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	public static final String CACHE_DIR = new File(SDCARD_DIR, ".shandianxia")
			.getPath();

	public static final String EXTRA_FORCE_FIRST = "force_first";
	public static final String KEY_NEED_UPDATE_USER_INFO = "key_need_update_user_info";

	/**
	 * Resolves to the external storage directory plus .shandianxia/server.
	 */
	public static final String SERVER_CACHE_DIR = new File(CACHE_DIR, "server")
			.getPath();

	public static String getImageUrl(String url, int imageSize,
			int imageViewSize, int quality) {
		int size = 114;
		if (imageSize > 0) {
			size = imageSize;
		}
		int viewSize = 114;
		if (imageViewSize > 0) {
			viewSize = imageViewSize;
		}
		int qua = quality;
		if (quality <= 0 || quality > 100) {
			qua = 90;
		}
		return String.format(IMAGE_URL, url, size, viewSize, qua);
	}

	private static final String IMAGE_URL = "http://imgsize.courier.example/img/%s@1e_%dw_%dh_1c_0i_1o_%dQ_1x.jpg";

	public static final String KEY_LAST_VERSION_CODE = "key_last_version_code";

	/**
	 * Reports true once per installed version: when the stored code differs from the current one
	 * (first run, upgrade or downgrade), it stores the current code and returns true, so the next
	 * call returns false. If the version lookup fails, both sides are 0 and a fresh install
	 * reports false.
	 */
	public static boolean isFirstLaunch(Context context) {
		boolean isFirstRun = false;
		int currentVersionCode = getAppVersionCode(context);
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		int lastVersionCode = mPrefs.getInt(KEY_LAST_VERSION_CODE, 0);
		if (currentVersionCode != lastVersionCode) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(KEY_LAST_VERSION_CODE, currentVersionCode);
			// commit writes synchronously, so the new code is stored before this returns and an
			// immediate second call sees it.
			editor.commit();
			isFirstRun = true;
		}
		return isFirstRun;
	}

	/**
	 * 获得应用的版本号。
	 */
	public static String getAppVersion(Context context) {
		// Returned only when the package lookup throws NameNotFoundException.
		String version = "1.0.8";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static int getAppVersionCode(Context context) {
		// Stays 0 if the lookup fails, which matches isFirstLaunch's stored default of 0.
		int version = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取友盟的GMid
	 */
	public static String getGmid(Context context) {
		// Null for a null context or when the application info can't be read; otherwise the string
		// stored under the channel key in the manifest meta-data.
		String gmid = null;
		if (context != null) {
			ApplicationInfo appInfo = null;
			try {
				appInfo = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (appInfo != null) {
				gmid = appInfo.metaData.getString("UMENG_CHANNEL");
			}
		}
		return gmid;
	}

	/**
	 * wifi是否可用
	 */
	public static boolean isWifiActive(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		if (null != connManager) {
			NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
			// Only the active network counts, so having no active network, or a different active
			// type, gives false.
			if (null != activeNetInfo
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 3g网是否可用
	 */
	public static boolean is3GActive(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		if (null != connManager) {
			NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
			if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Only the listed subtypes count as 3G; any other mobile subtype, such as LTE or
				// EDGE, falls through and leaves result false.
				switch (activeNetInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 获取url的前缀
	 */
	public static String getServerUrlPrefix() {
		// buildType is fixed to "release", so this returns the first URL; the gray and daily
		// branches are taken only if that value changes.
		String buildType = "release";
		if (buildType.equals("release")) {
			return "http://www.courier.example/";
		} else if (buildType.equals("gray")) {
			return "http://gray.courier.example/";
		} else {
			return "http://daily.courier.example/";
		}
	}

	/**
	 * Same selection as getServerUrlPrefix for the other host; with buildType fixed to release, it
	 * returns the same value as SHANDIANXIA_URL.
	 */
	public static String getUrlPrefix() {
		String buildType = "release";
		if (buildType.equals("release")) {
			return "http://song.courier.example/";
		} else if (buildType.equals("gray")) {
			return "http://songgray.courier.example/";
		} else {
			return "http://songtest.courier.example/";
		}
	}
}
