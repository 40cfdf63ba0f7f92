/*
 * Exposes public static Java methods to page JavaScript through prompt(). injectClass registers
 * classes under a JS name, and onProgressChanged injects stub objects into each page. Each stub
 * call comes back as a prefixed JSON prompt that onJsPrompt parses and invoke dispatches by
 * reflection. Prompts without the prefix get the default handling.
 */
package com.company.sdk.webview;

import android.content.Context;

import com.company.sdk.webview.util.CLog;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 容器的 WebChromeClient。API 17 以下不使用 addJavascriptInterface：injectClass 登记的类的
 * public static 方法由注入页面的 JS 对象通过 prompt() 调用，在 onJsPrompt 中分发。
 */
public class HybridWebChromeClient extends WebChromeClient {

	private static final String TAG = "HybridWebChromeClient";
	private static final String PROMPT_PREFIX = "HybridJsBridge:";

	protected Context mContext;

	/**
	 * Insertion-ordered, so the generated script defines objects in registration order;
	 * registering the same name again replaces the class.
	 */
	private final Map<String, Class<?>> injectedClasses = new LinkedHashMap<String, Class<?>>();
	private boolean isInjected = false;

	public HybridWebChromeClient() {
	}

	public HybridWebChromeClient(Context context) {
		mContext = context;
	}

	/**
	 * 把 clazz 的 public static 方法以 JS 对象 name 提供给页面
	 */
	public void injectClass(Class<?> clazz, String name) {
		injectedClasses.put(name, clazz);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (injectedClasses.isEmpty()) {
			return;
		}
		// 每个页面加载时注入一次
		if (newProgress <= 25) {
			isInjected = false;
		} else if (!isInjected) {
			view.loadUrl("javascript:" + buildInjectJs());
			isInjected = true;
		}
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		if (message == null || !message.startsWith(PROMPT_PREFIX)) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		String ret = null;
		try {
			JSONObject call = new JSONObject(message.substring(PROMPT_PREFIX.length()));
			// The message after the prefix is JSON such as {obj, func, args}; a missing args array
			// counts as zero arguments.
			ret = invoke(call.getString("obj"), call.getString("func"), call.optJSONArray("args"));
		} catch (Exception e) {
			CLog.e(TAG, "onJsPrompt: call fail, " + e);
		}
		// The prompt is confirmed in every case, with null on any failure, and returning true
		// marks it handled, so no dialog is shown.
		result.confirm(ret);
		return true;
	}

	private String buildInjectJs() {
		StringBuilder js = new StringBuilder();
		for (Map.Entry<String, Class<?>> entry : injectedClasses.entrySet()) {
			String name = entry.getKey();
			js.append("window.").append(name).append("={};");
			for (Method method : entry.getValue().getMethods()) {
				if (!Modifier.isStatic(method.getModifiers())) {
					continue;
				}
				// For a class registered as "Native" with a static method "toast", this emits
				// window.Native.toast as a function that prompts with the prefix plus JSON holding
				// obj 'Native', func 'toast' and the call's arguments as an array.
				js.append("window.").append(name).append('.').append(method.getName())
						.append("=function(){return prompt('").append(PROMPT_PREFIX)
						.append("'+JSON.stringify({obj:'").append(name)
						.append("',func:'").append(method.getName())
						.append("',args:Array.prototype.slice.call(arguments)}));};");
			}
		}
		return js.toString();
	}

	private String invoke(String name, String func, JSONArray args) throws Exception {
		Class<?> clazz = injectedClasses.get(name);
		if (clazz == null) {
			return null;
		}
		int argCount = args != null ? args.length() : 0;
		for (Method method : clazz.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// The first public static method with a matching name and argument count wins;
			// overloads that differ only in parameter types are not told apart.
			if (!Modifier.isStatic(method.getModifiers())
					|| !method.getName().equals(func) || types.length != argCount) {
				continue;
			}
			Object[] values = new Object[argCount];
			for (int i = 0; i < argCount; i++) {
				values[i] = convert(args.isNull(i) ? null : args.get(i), types[i]);
			}
			Object ret = method.invoke(null, values);
			return ret != null ? String.valueOf(ret) : null;
		}
		CLog.w(TAG, "no method " + name + "." + func + " with " + argCount + " args");
		return null;
	}

	private static Object convert(Object value, Class<?> type) {
		if (type == String.class) {
			return value != null ? String.valueOf(value) : null;
		}
		if (type == int.class || type == Integer.class) {
			// JSON numbers are narrowed directly and strings are parsed, so "42" gives 42; a null
			// argument becomes the text "null" and throws NumberFormatException, which onJsPrompt
			// catches.
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value));
		}
		if (type == boolean.class || type == Boolean.class) {
			// Any value other than a Boolean is parsed as text, so "true" in any case gives true,
			// and everything else, null included, gives false.
			return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
		}
		// Other parameter types get the raw JSON value; on a type mismatch method.invoke throws,
		// which again ends in a null result.
		return value;
	}
}
