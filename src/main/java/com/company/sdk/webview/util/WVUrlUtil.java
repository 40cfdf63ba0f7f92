package com.company.sdk.webview.util;

import java.util.Locale;

public class WVUrlUtil {

	/**
	 * 是否为普通的 http/https 链接（不区分大小写）
	 */
	public static boolean isCommonUrl(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		// Locale.US keeps locale-specific case rules, such as Turkish, from altering the scheme.
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}
