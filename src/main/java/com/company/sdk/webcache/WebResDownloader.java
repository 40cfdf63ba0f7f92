/*
 * Downloads one web resource on the calling thread and checks its integrity, retrying when the
 * check fails. A download is retried once over plain HTTP and then once through an HTTPS request.
 * The result goes one of two ways: into a SyncResInputStream without caching, or into the ICache.
 * When built with a CacheResInputStream, the final step hands that stream either the cached
 * entry's stream or null. varInit supplies the cache, headers, POST body and mode, and should be
 * called before run, which reads mCache. Plain requests taking over one second are recorded as
 * "resDelay" events through StatisticsUtil.
 */
package com.company.sdk.webcache;

import android.content.Context;
import android.util.Log;

import com.company.sdk.statistics.data.ResDelayLogInfo;
import com.company.sdk.statistics.util.StatisticsUtil;
import com.company.sdk.util.GsonUtil;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.CustomDiskBasedCache;
import com.company.sdk.webcache.common.cache.ICache;
import com.company.sdk.webcache.common.net.HttpConnector;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.company.sdk.webcustomconfig.util.IntegrityCheckUtil;
import com.company.sdk.webcustomconfig.webcache.SyncResInputStream;
import com.google.gson.Gson;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 资源下载线程，同步和异步下载都是使用该线程
 * 
 */
public class WebResDownloader implements Runnable {

	private ICache mCache;
	private String mUrl;
	/**
	 * When non-null, httpReq sends a POST with this body instead of a GET.
	 */
	private String postParams;
	private CacheResInputStream mCris;
	/**
	 * Held weakly, so the encoding is set only if the response object is still reachable.
	 */
	private WeakReference<WebResourceResponse> mWebResourceRespRef;
	private SyncResInputStream mSris;
	private Map<String, String> additionalHeaders;
	// use for judging mode of download
	private boolean sSyncMode = false;
	
	/**
	 * Sync-stream mode: downloaded bytes go to sris instead of the cache.
	 */
	public WebResDownloader(String url, SyncResInputStream sris) {
		mUrl = url;
		mSris = sris;
	}
		
	public WebResDownloader(String url) {
		mUrl = url;
	}

	/**
	 * Cache-stream mode: the URL comes from the stream, and run fills the stream from the cache
	 * when it finishes.
	 */
	public WebResDownloader(CacheResInputStream cris,
			WebResourceResponse webResourceResponse) {
		mCris = cris;
		mWebResourceRespRef = new WeakReference<WebResourceResponse>(
				webResourceResponse);
		mUrl = cris.getUrl();
	}
	
	public void varInit(boolean sSyncMode,ICache mCache , Map<String, String> additionalHeaders , String postParams ){
		this.sSyncMode = sSyncMode;
		this.mCache = mCache;
		this.additionalHeaders = additionalHeaders;
		this.postParams = postParams;
	}

	/**
	 * Performs a plain request and collects body, headers and both integrity flags. On any
	 * exception it returns an info object with null data and headers and both flags false.
	 */
	private ReturnResponseInfo httpReq() {
		
		long firsttime = System.currentTimeMillis();
		
		ReturnResponseInfo returnInfo = new ReturnResponseInfo();

		try {
			LogUtil.d("WebResDownloader", "startToDownload,url --> " + mUrl);
			long start = System.currentTimeMillis();

			HttpResponse httpResponse = null;

			if (postParams != null) {
				httpResponse = HttpConnector.performPost(mUrl, postParams,
						additionalHeaders);
			} else {
				httpResponse = HttpConnector.performRequest(mUrl,
						additionalHeaders);
			}

			long cost = (System.currentTimeMillis() - start);
			LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,
					"] cost time: ", cost);
			byte[] data = StreamUtil.streamToByteArray(httpResponse.getEntity()
					.getContent());
			Context ctx = Globals.getGlobalContext();

			boolean isIntegrity = IntegrityCheckUtil.isIntegrity(ctx,
					httpResponse, data);
			boolean hasIntegritySignal = IntegrityCheckUtil
					.hasIntegritySignal(ctx, httpResponse);

			Map<String, String> responseHeaders = HttpConnector
					.convertHeaders(httpResponse.getAllHeaders());

			returnInfo.responseHeaders = responseHeaders;
			returnInfo.data = data;
			returnInfo.hasIntegritySignal = hasIntegritySignal;
			returnInfo.isIntegrity = isIntegrity;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The duration spans the whole attempt, failures included. Example: 1500 ms is over the
		// limit and records delay "1500" with the URL as tag.
		long duration = (System.currentTimeMillis()-firsttime);
		
		if(duration>1000){
			ResDelayLogInfo resDelay = new ResDelayLogInfo();
			resDelay.setDelay(duration+"");
			resDelay.setResTag(mUrl);
			
			Gson gson = GsonUtil.getGsonInstance();
			new StatisticsUtil(Globals.getGlobalContext()).insertLog("0", "resDelay", gson.toJson(resDelay));
			//如果duration耗时超过1s,记录日志
		}
				
		return returnInfo;
	}

	/**
	 * Like httpReq but through the HTTPS connector, always as a GET and without delay logging.
	 * Only .css and .js URLs have their host prefix rewritten.
	 */
	private ReturnResponseInfo httpsReq() {
		ReturnResponseInfo returnInfo = new ReturnResponseInfo();
		try {

			LogUtil.d("WebResDownloader", "startToDownload,url --> " + mUrl);
			long start = System.currentTimeMillis();

			String url = null;

			String suffix = UrlMatchHelper.getSuffix(mUrl);
			if (suffix.equals(".css") || suffix.equals(".js")) {
				url = mUrl.replaceFirst("http://cdn.store.example",
						"https://static.ssl.store.example");
			} else {
				url = mUrl;
			}

			HttpResponse httpResponse = HttpConnector.performHTTPSRequest(url,
					additionalHeaders);
			long cost = (System.currentTimeMillis() - start);
			LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,
					"] cost time: ", cost);
			InputStream inputStream = httpResponse.getEntity().getContent();
			byte[] data = StreamUtil.streamToByteArray(inputStream);

			Context ctx = Globals.getGlobalContext();

			boolean isIntegrity = IntegrityCheckUtil.isIntegrity(ctx,
					httpResponse, data);
			boolean hasIntegritySignal = IntegrityCheckUtil
					.hasIntegritySignal(ctx, httpResponse);

			Map<String, String> responseHeaders = HttpConnector
					.convertHeaders(httpResponse.getAllHeaders());
			returnInfo.responseHeaders = responseHeaders;
			returnInfo.data = data;
			returnInfo.hasIntegritySignal = hasIntegritySignal;
			returnInfo.isIntegrity = isIntegrity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnInfo;
	}

	@Override
	public void run() {
		if (mSris != null) {
			Log.e("-----------test", "test:" + mUrl);
		}

		boolean isIntegrity = false;

		try {

			// Downloads when in sync mode or when the URL is not cached; a cached URL skips the
			// network.
			if (sSyncMode || mCache.contain(mUrl) == false) {
				ReturnResponseInfo returnResponseInfo = httpReq();
				isIntegrity = returnResponseInfo.isIntegrity;
				boolean hasIntegritySignal = returnResponseInfo.hasIntegritySignal;

				// Retries only when the response carries an integrity signal and fails the check.
				// Example: first plain request fails with the signal, second plain request fails
				// too, so the HTTPS request is tried; a response without the signal ends the
				// retries.
				if (!isIntegrity && hasIntegritySignal) {
					returnResponseInfo = httpReq();
					isIntegrity = returnResponseInfo.isIntegrity;
					hasIntegritySignal = returnResponseInfo.hasIntegritySignal;

					if (!isIntegrity && hasIntegritySignal) {
						returnResponseInfo = httpsReq();
						isIntegrity = returnResponseInfo.isIntegrity;
						hasIntegritySignal = returnResponseInfo.hasIntegritySignal;
					}
				}

				Map<String, String> responseHeaders = returnResponseInfo.responseHeaders;
				byte[] data = returnResponseInfo.data;

				if (null != mSris) {
					// Empty or missing data leaves the sync stream untouched; nothing is cached on
					// this path.
					if (data != null && data.length > 0) {
						mSris.setInputStream(new ByteArrayInputStream(data));
						mSris.responseHeaders = responseHeaders;
					}
				} else {
					// The data is cached even when the check failed; the finally block removes
					// such entries.
					CustomDiskBasedCache.CacheEntry entry = new CustomDiskBasedCache.CacheEntry();
					entry.responseHeaders = responseHeaders;
					if (entry.responseHeaders != null) {
						entry.etag = entry.responseHeaders.get("ETag");
					}
					entry.data = data;
					mCache.put(mUrl, entry);
				}
			} else {
				// Already cached: treat the cached copy as intact
				isIntegrity = true;
			}

		} catch (Exception e) {
			LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,
					"] fail");
			LogUtil.e("perform request error", e);
		} finally {
			// The cache stream is filled by reading the entry back from the cache. This way fresh
			// and previously cached resources take the same route, and the response encoding is
			// taken from the entry's charset.
			if (mCris != null) {
				if (!isIntegrity) {
					mCris.setInputStream(null);
					if (mCache != null) {
						mCache.delete(mUrl);
					}
				} else {

					CustomDiskBasedCache.CacheEntry entry = (CustomDiskBasedCache.CacheEntry) mCache.get(mUrl);

					if (entry != null) {
						if (mWebResourceRespRef.get() != null) {
							mWebResourceRespRef.get().setEncoding(
									entry.getCharset());
						}

						mCris.setInputStream(entry.inputStream);
					} else {
						mCris.setInputStream(null);
					}
				}
			} else {
				// Without a cache stream, a failed check still removes the entry so later reads do
				// not get the bad copy.
				if (!isIntegrity && mCache != null) {
					// 处理异步产生的错误cache
					mCache.delete(mUrl);
				}
			}
		}

	}

	/**
	 * Holds the result of one request. A failed request leaves the fields at their defaults: null
	 * headers and data, and both flags false.
	 */
	public class ReturnResponseInfo {
		Map<String, String> responseHeaders;
		byte[] data;
		boolean isIntegrity;
		boolean hasIntegritySignal;
	}
	

}
