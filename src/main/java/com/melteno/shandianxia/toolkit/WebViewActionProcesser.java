/*
 * Dispatches one named action from a web page's JavaScript bridge call to local storage, to an
 * HTTP request, or to a method on the hosting WindVaneActivity, with a new processor built for
 * each call from the action name and its parameter map. process() walks a case-insensitive if/else
 * chain over the ACTION_ constants, and most branches read string values from mParams and hand
 * them, often with a JavaScript callback name, to the activity. The save, get and delete actions
 * share a preferences file and editor that initJsSharedPreferences() opens lazily. The sendGet and
 * sendPost actions go through sendhttp(), which issues a request only when mPageHost belongs to
 * APP_PAGE_DOMAIN and answers the page later by loading a javascript: URL that calls the named
 * callback.
 */
package com.melteno.shandianxia.toolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.company.sdk.util.StringUtil;
import com.company.sdk.util.UriBuilder;
import com.company.sdk.webview.connect.constant.MethodEnum;
import com.melteno.shandianxia.main.WindVaneActivity;
import com.melteno.shandianxia.push.DataInteraction;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.RequestWithCustom;
import com.tencent.smtt.sdk.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 自定义一个actionProcessor处理类
 */
public class WebViewActionProcesser {

	public static final String ACTION_HIDE_LOADING = "hideLoading"; // 隐藏loading
	public static final String ACTION_SHOW_LOADING = "showLoading"; // 显示loading
	public static final String ACTION_BACK_NAVIGATION = "backNavigation"; // 返回上一级页面
	public static final String ACTION_GET_LOCATION = "getLocation"; // 获取经纬度
	public static final String ACTION_GET_DEVICE_ID = "getDeviceID"; // 获取设备ID
	public static final String ACTION_GET_UDID = "getUdid"; // 获取表示手机的唯一UUID
	public static final String ACTION_UPDATE_NERBUTTON = "updateNTRButton"; // 设置导航右侧按钮
	public static final String ACTION_UPDATE_PLUS = "updateNTRPlus"; // 设置导航右侧图标
	public static final String ACTION_UPDATE_TITLE = "updateNTitle"; // 设置导航标题
	public static final String ACTION_OPEN_PICTURE = "openPicPicker"; // 打开相册
	public static final String ACTION_OPEN_SCAN = "openScan"; // 打开扫描
	public static final String ACTION_WEI_XIN = "weixin"; // 打开微信分享功能
	public static final String ACTION_NEED_DISPLAY_RELOAD = "displayReload"; // 是否需重新加载数据
	public static final String ACTION_ALIPAY = "alipay"; // 利用支付宝支付
	public static final String ACTION_WEIXINPAY = "weixinpay"; // 利用微信支付
	public static final String ACTION_ALIPAY_CHECK = "alipayCheck"; // 支付宝支付结果查询
	public static final String ACTION_UMENG_EVENT = "umengEvent"; // 友盟统计
	public static final String ACTION_DOUBLE_BACK = "doubleback"; // 双击退出应用
	public static final String ACTION_GO_BACK_SELF = "gobackself"; // 返回特定页面
	public static final String ACTION_GO_BACK_SPECIFIED = "gobackspecified"; // 返回特定页面
	public static final String ACTION_GET_CACHE = "getCacheSize"; // 获取缓存大小
	public static final String ACTION_CLEAN_CACHE = "clearCache"; // 清除缓存
	public static final String ACTION_GET_NETWORK = "getNetwork"; // 获取网络类型

	public static final String ACTION_GET = "get"; // 取本地值
	public static final String ACTION_SAVE = "save"; // 保存
	public static final String ACTION_DELETE = "delete"; // 删除

	public static final String ACTION_SEND_GET = "sendGet"; // sendGet方法
	public static final String ACTION_SEND_POST = "sendPost"; // sendPost方法
	public static final String ACTION_SHOW_ALERT = "showAlert"; // 显示 alert
	public static final String ACTION_PAGE = "page"; // 页面跳转
	public static final String ACTION_TAB_PAGE = "tabPage"; // 标签页面跳转

	// 应用自己页面的域名：只有这里（含子域名）的页面能让应用带着自己的请求头代发请求
	public static final String APP_PAGE_DOMAIN = "app-host.example";

	/**
	 * Arguments of the bridge call, keyed by name; only the save branch checks it for null, so it
	 * must be non-null for every action that reads a parameter.
	 */
	protected Map<String, Object> mParams;
	/**
	 * Compared case-insensitively with the ACTION_ constants; a null or empty value gives a
	 * (false, true) result.
	 */
	protected String mAction;
	protected WebView mWebView;
	protected Context mContext;
	// 当前显示页面的域名（不随 javascript: 回调改变）
	protected String mPageHost;
	/**
	 * Stays null until a save, get or delete action calls initJsSharedPreferences().
	 */
	protected SharedPreferences mJsSharedPreferences;
	/**
	 * One editor is reused for every write this instance makes, and its changes reach storage only
	 * when commit() is called.
	 */
	protected SharedPreferences.Editor mJsEditor;
	protected DataInteraction dataInteraction ;
	// 提供网络请求头的对象
	private SetHeaders setHeaders ;

	/**
	 * Stores the inputs without checking them and obtains DataInteraction and SetHeaders through
	 * their getInstance(context) methods; pageHost should be the host of the page being shown,
	 * because sendhttp() decides on it.
	 */
	public WebViewActionProcesser(Context context, WebView webView, String action,
                                  Map<String, Object> params, String pageHost) {
		mContext = context;
		mPageHost = pageHost;
		mWebView = webView;
		mAction = action;
		mParams = params;

		dataInteraction = DataInteraction.getInstance(context);
		setHeaders = SetHeaders.getInstance(context);
	}

	@SuppressLint("ShowToast")
	public ActionProcessResult process() {
		// Branches that do not set this leave it null, and the fallback before the return fills it
		// in.
		ActionProcessResult result = null;

		if (StringUtil.isEmpty(mAction)) {
			result = new ActionProcessResult(false, true);
		} else if (ACTION_SAVE.equalsIgnoreCase(mAction)) {
			initJsSharedPreferences();
			if (mParams != null && mParams.size() > 0) {
				for (Entry<String, Object> entry : mParams.entrySet()) {
					// A null value is stored as null and any other value as its String.valueOf
					// text, so numbers and booleans are saved as strings.
					String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
					mJsEditor.putString(entry.getKey(), value);
					// Storing the exact key mobile also calls DataInteraction login() and
					// sendInfo() with the value and copies the value into the separate save
					// preferences file.
					if(entry.getKey().equals("mobile")){
						dataInteraction.login();
						dataInteraction.sendInfo(value);
						SharedPreferences indicator = mContext.getSharedPreferences("save",Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = indicator.edit();
						edit.putString("mobile",value).commit();
					}
				}

				// All pairs are written by one commit after the loop; a null or empty map commits
				// nothing but still reports success.
				mJsEditor.commit();
			}

			result = new ActionProcessResult(true, false);
		} else if (ACTION_GET.equalsIgnoreCase(mAction)) {
			initJsSharedPreferences();
			// A missing key reads as an empty string, so the page cannot tell an absent key from
			// an empty stored value.
			String key = (String) mParams.get("key");
			String value = mJsSharedPreferences.getString(key, "");
			String callback = (String) mParams.get("callback");
			if (StringUtil.isNotEmpty(callback)) {
				mWebView.loadUrl("javascript:" + callback + "('" + escapeJsString(key) + "', '" + escapeJsString(value) + "')");
			}
			result = new ActionProcessResult(true, false);
		} else if (ACTION_DELETE.equalsIgnoreCase(mAction)) {
			initJsSharedPreferences();
			String key = (String) mParams.get("key");
			//删除本地键值对
			mJsEditor.remove(key);

			// The toast reads the key again after the commit, so for a removed key named token it
			// shows token: followed by an empty value.
			mJsEditor.commit();
			Toast.makeText(mContext, key + ":" + mJsSharedPreferences.getString(key, ""), Toast.LENGTH_LONG).show();
			result = new ActionProcessResult(true, false);
		}else if (ACTION_SEND_GET.equalsIgnoreCase(mAction)) {
			// The url is cast directly, so a non-string value throws ClassCastException.
			String url = (String) mParams.get("url");
			// 回调序号
			String sequence = String.valueOf(mParams.get("sequence"));
			// 回调方法
			String callback =String.valueOf(mParams.get("callback"));
			//请求参数
			Map<String,Object> data;
			// Only a Map under data is used as request parameters; any other value, such as a JSON
			// string, is ignored and data becomes null.
			Object requestParams = mParams.get("data");
			if (requestParams instanceof Map) {
				data = (Map) requestParams;
			}else{
				data = null;
			}

			// The flag returned by sendhttp() is ignored, so a request refused for a foreign page
			// host still reports success to the caller.
			sendhttp(url,data,callback,sequence,MethodEnum.GET.getMethod());

			result = new ActionProcessResult(true, false);
		}else if (ACTION_SEND_POST.equalsIgnoreCase(mAction)) {
			String url = (String) mParams.get("url");
			// 回调序号
			String sequence = String.valueOf(mParams.get("sequence"));
			// 回调方法
			String callback = (String) mParams.get("callback");
			//请求参数
			Object requestParams = mParams.get("data");
			// As in sendGet, a data value that is not a Map is passed on as null.
			Map<String,Object> data = requestParams instanceof Map ? (Map) requestParams : null;
			sendhttp(url,data,callback,sequence,MethodEnum.POST.getMethod());

			result = new ActionProcessResult(true, false);
		}else if (ACTION_SHOW_ALERT.equalsIgnoreCase(mAction)) {
			String title = String.valueOf(mParams.get("title"));

			String content = (String) mParams.get("content");

			// String.valueOf makes a missing title print as null; from this branch on, result
			// stays null until the fallback at the end.
			Toast.makeText(mContext, title + " : " + content, 2).show();

		} else if (ACTION_PAGE.equalsIgnoreCase(mAction)) {

			// A missing url becomes the text null and is still passed to the new activity.
			String url = String.valueOf(mParams.get("url"));

			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(mContext, WindVaneActivity.class);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity,
			// such as an application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The same URL is given as both the entry page and the originating page, with
			// is_from_html marking that the page opened it.
			intent.putExtra("entry_url", url);
			intent.putExtra("is_from_html", true);
			intent.putExtra("from_html_url", url);

			mContext.startActivity(intent);
		}
		else if (ACTION_OPEN_PICTURE.equalsIgnoreCase(mAction)){
			String callback = String.valueOf(mParams.get("callback"));
			// This and the following activity-backed branches do nothing when the context is not a
			// WindVaneActivity.
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).getPhoto(callback);
			}
		}
		else if (ACTION_OPEN_SCAN.equalsIgnoreCase(mAction)){
			String callback = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).goToScanActivity(callback);
			}
		}
		else if (ACTION_BACK_NAVIGATION.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).finish();
			}
		}
		else if (ACTION_GET_LOCATION.equalsIgnoreCase(mAction)){
			String callback = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).getLocation(callback);
			}
		}
		else if (ACTION_WEI_XIN.equalsIgnoreCase(mAction)){
			final String flag = String.valueOf(mParams.get("type"));
			final String title = String.valueOf(mParams.get("title"));
			final String des = String.valueOf(mParams.get("description"));
			final String url = String.valueOf(mParams.get("url"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				// Only the exact, case-sensitive type shareFriend calls shareLinkToWeixin; any
				// other value, including a missing one read as null, calls shareLinkToFriends.
				if (flag.equals("shareFriend")){
					((WindVaneActivity)mContext).shareLinkToWeixin(title, des, url);
				}
				else{
					((WindVaneActivity)mContext).shareLinkToFriends(title, des, url);
				}
			}
		}
		else if (ACTION_NEED_DISPLAY_RELOAD.equalsIgnoreCase(mAction)){
			final String callback = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).needDisplayReload(callback);
			}
		}
		else if (ACTION_GET_DEVICE_ID.equalsIgnoreCase(mAction)){
			// The getDeviceID action is served by getUniqueUuid.
			final String callback = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).getUniqueUuid(callback);
			}
		}
		else if (ACTION_ALIPAY.equalsIgnoreCase(mAction)){
			String subject = String.valueOf(mParams.get("productName"));
			String body = String.valueOf(mParams.get("productDescription"));
			String amount = String.valueOf(mParams.get("amount"));
			// Keys must be sent with this exact spelling, such as tradeNO and notifyURL, and any
			// absent one reaches pay() as the text null.
			String tradeNo = String.valueOf(mParams.get("tradeNO"));
			String notify_url = String.valueOf(mParams.get("notifyURL"));
			String callbackUrl = String.valueOf(mParams.get("callbackURL"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).pay(subject, body, amount, tradeNo, notify_url,callbackUrl);
			}
		}
		else if (ACTION_ALIPAY_CHECK.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).check();
			}
		}
		else if (ACTION_WEIXINPAY.equalsIgnoreCase(mAction)){
			// All six values are passed as text, so a numeric timestamp arrives as its decimal
			// string.
			String partnerId = String.valueOf(mParams.get("partnerid"));
			String prepayId = String.valueOf(mParams.get("prepayid"));
			String nonce = String.valueOf(mParams.get("noncestr"));
			String timestamp = String.valueOf(mParams.get("timestamp"));
			String sign = String.valueOf(mParams.get("sign"));
			String callbackUrl = String.valueOf(mParams.get("callbackURL"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).weiXinPay(partnerId,prepayId,nonce,timestamp,sign,callbackUrl);
			}
		}
		else if (ACTION_UMENG_EVENT.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				String umengEvent = String.valueOf(mParams.get("umengevent"));
				((WindVaneActivity)mContext).umengEvent(umengEvent);
			}
		}
		else if (ACTION_DOUBLE_BACK.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).doubleBackApp();
			}
		}
		else if (ACTION_GO_BACK_SELF.equalsIgnoreCase(mAction)){
			String callbackUrl = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).goBackSelf(callbackUrl);
			}
		}
		else if (ACTION_GO_BACK_SPECIFIED.equalsIgnoreCase(mAction)){
			// backNum may be a number or a numeric string, since it goes through String.valueOf
			// first; both 2 and "2" give num 2, and a missing or non-numeric value throws
			// NumberFormatException before the context check.
			int num = Integer.valueOf(String.valueOf(mParams.get("backNum")));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).goBackSpecified(num);
			}
		}
		else if (ACTION_GET_CACHE.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				String back = String.valueOf(mParams.get("callback"));
				((WindVaneActivity)mContext).getTotalCacheSize(back);
			}
		}
		else if (ACTION_CLEAN_CACHE.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				String callback = String.valueOf(mParams.get("callback"));
				((WindVaneActivity)mContext).cleanExternalCache(callback);

			}
		}
		else if (ACTION_SHOW_LOADING.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).showLoading();
			}
		}
		else if (ACTION_HIDE_LOADING.equalsIgnoreCase(mAction)){
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).hideLoading();
			}
		}
		else if (ACTION_GET_NETWORK.equalsIgnoreCase(mAction)){
			String callback = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).getNetwork(callback);
			}
		}
		else if (ACTION_GET_UDID.equalsIgnoreCase(mAction)){
			String callback = String.valueOf(mParams.get("callback"));
			if (mContext != null && mContext instanceof WindVaneActivity){
				((WindVaneActivity)mContext).getUdid(callback);
			}
		}

		// 其余动作统一视为已处理
		if (result == null) {
			// Actions without their own result, including unknown action names, end here as (true,
			// false).
			result = new ActionProcessResult(true, false);
		}

		return result;
	}
	

	/**
	 * 转义为 JavaScript 单引号字符串字面量的内容
	 */
	private static String escapeJsString(String s) {
		// String.valueOf turns a null input into the text null, so the result is never null.
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append("\\u").append(String.format("%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * host 是否为应用自己页面的域名或其子域名
	 */
	public static boolean isAppPageHost(String host) {
		// Locale.US keeps locale rules such as the Turkish dotless i out of the lower-casing; a
		// null host becomes empty and never matches.
		String h = host == null ? "" : host.toLowerCase(Locale.US);
		// The leading dot in the suffix lets sub.app-host.example match while
		// otherapp-host.example does not.
		return h.equals(APP_PAGE_DOMAIN) || h.endsWith("." + APP_PAGE_DOMAIN);
	}

	/**
	 * 初始化 sharedPreferences
	 * 
	 * @return 始终为 true
	 */
	private boolean initJsSharedPreferences() {
		// The preferences and editor are created once per instance and reused by later calls.
		if (mJsSharedPreferences == null) {
			// 实例化 SharedPerferenceHelper
			SharedPerferenceHelper spHelper = new SharedPerferenceHelper(mContext);

			mJsSharedPreferences = spHelper.getJsSharedPreferences();
			mJsEditor = mJsSharedPreferences.edit();
		}
		return true;
	}
	
	/**
	 * 设置http请求
	 * @param url 请求url
	 * @param params 请求参数
	 * @param callback 回调方法
	 * @param sequence 请求序号
	 * @param method GET或POST
	 * @return 当前页面不是应用自己的页面时为 false，不发请求；否则为 true
	 */
	private boolean sendhttp(String url,final Map<String, Object> params,final String callback,final String sequence, String method) {
		// Requests carry the headers from setHeaders, so they are only sent for the app's own
		// pages; otherwise nothing is queued and the callback is never called.
		if (!isAppPageHost(mPageHost)) {
			return false;
		}
		// Any method text other than POST, compared case-insensitively, is sent as GET.
		if(MethodEnum.POST.getMethod().equalsIgnoreCase(method)){
			//POST的方式
			RequestWithCustom strReq = new RequestWithCustom<String>(mContext,Request.Method.POST, url, params,
					setHeaders.setHeaders(), new Response.Listener<String>(){
				@Override
				public void onResponse(String s) {
					try {
						// The sequence is escaped for JavaScript, while the response body is
						// form-encoded with UTF-8, so the page must decode it and will see spaces
						// as +.
						mWebView.loadUrl( "javascript:" + callback + "('" + escapeJsString(sequence) + "', '"+ URLEncoder.encode(s, "UTF-8") +"')");
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always supported by Java, so this catch does not run in
						// practice.
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				// A failed request does nothing here, so the page gets no callback on error.
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}) ;
			// 加入 AppController 的请求队列
			AppController.getInstance().addToRequestQueue(strReq,mContext);
		}else{
			UriBuilder builder = null;

			// Parameters are added to the query only when the map is non-empty, each value as its
			// String.valueOf text; otherwise the url is sent unchanged.
			if (params != null && params.size() > 0) {
				builder = new UriBuilder(url);

				for (Entry<String, Object> entry : params.entrySet()) {
					builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}

			RequestWithCustom strReq = new RequestWithCustom<String>(mContext,Request.Method.GET, builder == null ? url : builder.toString(), params,
					setHeaders.setHeaders(), new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					try {
						mWebView.loadUrl( "javascript:" + callback + "('" + escapeJsString(sequence) + "', '"+ URLEncoder.encode(s, "UTF-8") +"')");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}) ;
			// 加入 AppController 的请求队列
			AppController.getInstance().addToRequestQueue(strReq,mContext);
		}

		// True only means the request was queued, not that it succeeded.
		return true;
	}
	
}
