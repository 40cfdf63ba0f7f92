/*
 * Callback base: the start, progress and error hooks default to no-ops, and only onFinish must be
 * implemented.
 */
package com.company.sdk.webview.connect;

public abstract class HttpConnectListener<T> {

	public void onStart() {
	};

	public void onProcess(int percent) {
	};

	public void onError(int type, String content) {
	}

	public abstract void onFinish(T data, int id);
}
