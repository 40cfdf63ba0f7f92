/*
 * Downloads one URL into an ICache, and does so only when the device reports a WIFI network.
 * varInit must be called before run to supply the mode, the cache and the request headers. In sync
 * mode the URL is always fetched; otherwise it is fetched only on a cache miss. A 200 response
 * body is stored, and the finally block then deletes the entry unless the integrity check passed
 * or the URL was already cached.
 */
package com.company.sdk.rescache;

import com.company.sdk.util.NetworkUtil;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.ICache;
import com.company.sdk.webcache.common.net.HttpConnector;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.company.sdk.webcustomconfig.util.IntegrityCheckUtil;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ResDownloader implements Runnable{

	private String mUrl;
	
	//These properties will be initialized in varInit,and can be used later.
	private ICache mCache;
	private Map<String, String> additionalHeaders;
    /**
     * When true, run downloads the URL even if it is already cached.
     */
    private boolean sSyncMode = false;
	
	public ResDownloader(String url) {
		this.mUrl = url;
	}

	public void varInit(boolean syncMode,ICache cache,Map<String, String> headers){
		sSyncMode = syncMode;
		mCache = cache;
		additionalHeaders = headers;
	}
	
	@Override
	public void run() {

        String networkType = NetworkUtil.getCurrentNetworkType(Globals.getGlobalContext());
        if (networkType == null || !networkType.equalsIgnoreCase("WIFI")) {
            return;
        }

		boolean isIntegrity = false;
		try {
			// Either a forced refresh or a cache miss sends the request; a cache hit only marks
			// the entry as intact.
			if (sSyncMode || (!sSyncMode && !mCache.contain(mUrl))) {

				LogUtil.d("WebResDownloader", "startToDownload,url --> " + mUrl);
				long start = System.currentTimeMillis();
				
				HttpResponse httpResponse = HttpConnector.performRequest(mUrl, additionalHeaders);

				int statusCode = httpResponse.getStatusLine().getStatusCode();

				InputStream inputStream = httpResponse.getEntity().getContent();
				byte[] body = StreamUtil.streamToByteArray(inputStream);

				// 资源包完整性校验
				isIntegrity = IntegrityCheckUtil.isIntegrity(Globals.getGlobalContext(), httpResponse, body);
				ResDiskBasedCache.CacheEntry entry = new ResDiskBasedCache.CacheEntry();
				entry.data = body;
				// 只有状态码为200 的才缓存
				if (mCache != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					mCache.put(mUrl, entry);
				}
				
				long costTime = System.currentTimeMillis() - start;
				LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,"] cost time: ", costTime);
				
			} else {
				// 已缓存的资源保持不变
				isIntegrity = true;
			}
		} catch (Exception e) {
			LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,"] fail");
			LogUtil.e("perform request error", e);
		} finally {
			// An exception leaves isIntegrity false, so any failure also removes whatever entry
			// the cache holds for the URL.
			if (!isIntegrity && mCache != null) {
				mCache.delete(mUrl);
			}
		}
	
	}

}
