/*
 * Lazily created singleton that runs HTTP requests off the caller's thread. Each connect wraps a
 * blocking HttpConnector.syncConnect call in a Runnable and hands it to WVThreadPool.
 */
package com.company.sdk.webview.connect;

import com.company.sdk.webview.thread.WVThreadPool;

public class ConnectManager {

	private static ConnectManager mConnectManager = null;

	public static synchronized ConnectManager getInstance() {
		if (mConnectManager == null) {
			mConnectManager = new ConnectManager();
		}
		return mConnectManager;
	}

	private ConnectManager() {

	}

	public void connect(final String url,
			final HttpConnectListener<HttpResponse> listener) {
		// A null url is dropped silently, with no listener callback at all.
		if (url != null) {

			Runnable runnable = new Runnable() {

				public void run() {
					// Each task builds its own HttpConnector, so concurrent requests never share
					// one connector instance.
					HttpRequest request = new HttpRequest(url);
					new HttpConnector().syncConnect(request, listener);

				}
			};

			WVThreadPool.getInstance().execute(runnable);
		}
	}

	public void connect(final HttpRequest request,
			final HttpConnectListener<HttpResponse> listener) {
		if (request != null) {

			Runnable runnable = new Runnable() {

				public void run() {
					new HttpConnector().syncConnect(request, listener);

				}
			};

			WVThreadPool.getInstance().execute(runnable);
		}
	}

}
