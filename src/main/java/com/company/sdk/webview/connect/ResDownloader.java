/*
 * Downloads one resource synchronously and reports it through WebListenerEx.callback with
 * TOKEN_DOWN_RES, passing on the LockObject given at construction. The callback always gets the
 * response headers plus a "url" entry, but gets a body and "response-code" only for status 200 or
 * 304; other statuses send null data and set lock.result to -1.
 */
package com.company.sdk.webview.connect;

import com.company.sdk.webview.thread.LockObject;
import com.company.sdk.webview.util.CLog;

import java.util.Map;

public class ResDownloader implements Runnable {
	private WebListenerEx listener;
	private String url;
	private String pageUrl;
	private Map<String, String> httpHeaders;
	private static Object slock = new Object();
	private LockObject lock;

	public ResDownloader(String resUrl, Map<String, String> httpHeaders,
			WebListenerEx listener, LockObject lock, String pageUrl) {
		this.listener = listener;
		this.url = resUrl;
		this.pageUrl = pageUrl;
		this.httpHeaders = httpHeaders;
		this.lock = lock;
	}

	@Override
	public void run() {
		long begin = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(url);
		request.setHeaders(httpHeaders);
		// Redirects are not followed, so a 3xx status lands in the failure branch below.
		request.setRedirect(false);

		HttpResponse result = new HttpConnector().syncConnect(request);

		Map<String, String> resHeaders = result.getHeaders();
		resHeaders.put("url", url);

		byte[] datas = null;
		int status = result.getHttpCode();
		if (status == 200 || status == 304) {
			resHeaders.put("response-code", String.valueOf(status));
			datas = result.getData();
		} else {// code 200或304以外的都不处理
			if (lock != null) {
				lock.result = -1;
			}
		}
		
		// slock is static, so callbacks from all downloaders run one at a time.
		synchronized (slock) {
			if (listener != null) {
				listener.callback(datas, resHeaders,
						WebListenerEx.TOKEN_DOWN_RES, lock);
			}
		}

		long end = System.currentTimeMillis();
		if (CLog.getLogStatus()) {
			CLog.d("ResDownloader", "cost time: " + (end - begin));
		}

		listener = null;
		
		
	}

}
