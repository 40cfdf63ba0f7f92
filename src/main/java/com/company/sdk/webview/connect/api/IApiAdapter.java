/*
 * Turns an ApiRequest into its request URL and its body text.
 */
package com.company.sdk.webview.connect.api;

public interface IApiAdapter {
	public String formatUrl(ApiRequest request);

	public String formatBody(ApiRequest request);
}
