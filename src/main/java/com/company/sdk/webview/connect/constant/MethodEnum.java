/*
 * Two HTTP request methods, each carrying the verb text that getMethod returns unchanged.
 */
package com.company.sdk.webview.connect.constant;

/**
 * 请求方法
 */
public enum MethodEnum {
	GET("GET"), POST("POST");

	private final String method;

	MethodEnum(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}
}
