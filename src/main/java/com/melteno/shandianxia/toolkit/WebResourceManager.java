/*
 * Serves matching web resources from a disk cache and downloads them on a miss. getWebResource
 * filters the URL by suffix, then picks the first cache rule whose host matches. A hit is answered
 * straight from the cache entry's stream. A miss is either downloaded on the calling thread (sync
 * mode), or answered at once with a CacheResInputStream that a WebResDownloader on the executor
 * fills when its download ends. The lazily created singleton builds the cache in a private app
 * directory and initializes it on a background task. Without a global context no cache exists and
 * every lookup returns null.
 */
package com.melteno.shandianxia.toolkit;

import android.content.Context;
import android.os.AsyncTask;

import com.company.sdk.webcache.CacheConfig;
import com.company.sdk.webcache.CacheResInputStream;
import com.company.sdk.webcache.UrlMatchHelper;
import com.company.sdk.webcache.WebCacheRule;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.DiskBasedCache;
import com.company.sdk.webcache.common.cache.DiskBasedCache.CacheEntry;
import com.company.sdk.webcache.common.cache.ICache;
import com.company.sdk.webcache.common.net.HttpConnector;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

public class WebResourceManager {

    private static final String DEFAULT_CACHE_DIR = "web_cache";

    /**
     * When true, a miss is downloaded on the caller's thread and the downloader skips its
     * already-cached check.
     */
    private static boolean      sSyncMode         = false;

    private static String       sCacheDir         = DEFAULT_CACHE_DIR;

    /**
     * Set by init, or created on the first async download as a one-thread executor with an
     * unbounded queue.
     */
    private ExecutorService     mDownloadService;

    private ICache              mCache;

    /**
     * Holder idiom: class loading builds INSTANCE exactly once, on the first getInstance or init
     * call.
     */
    private static class SingletonHolder {
        static final WebResourceManager INSTANCE = new WebResourceManager();
    }

    private WebResourceManager() {
        Context context = Globals.getGlobalContext();

        if (context == null) {
            LogUtil.d("WebResourceCacheManager", "context is null, disable web res cache.");
        } else {
            // The private app dir: files on external storage can be changed by other apps.
            File fileDir = context.getDir(sCacheDir, Context.MODE_PRIVATE);

            mCache = new DiskBasedCache(fileDir);
            // The cache is initialized on a background task, so the constructor returns without
            // waiting for disk work.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mCache.init();
                    return null;
                }
            }.execute();
        }
    }

    public static WebResourceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public WebResourceResponse getWebResource(String referUrl, String url, Map<String,String> additionalHeaders) {
        WebResourceResponse wrs = null;
        // With no cache, no response is ever built and null is returned.
        if (mCache != null) {
            CacheConfig config = CacheConfig.getsInstance();
            // Only URLs whose suffix is in the configured list are considered. Among the rules,
            // the first host match decides, and the break ends the loop whether or not a response
            // was built.
            if (UrlMatchHelper.isMatchSuffix(config.suffixList, url)) {
                for (WebCacheRule webCacheRule : config.cacheRules) {
                    if (UrlMatchHelper.isMatchHost(referUrl, url, webCacheRule)) {
                        CacheEntry cacheEntry = (CacheEntry) mCache.get(url);
                        if (cacheEntry != null) {
                            // The MIME type comes from the URL and the charset from the cached
                            // entry.
                            wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), cacheEntry.getCharset(),
                                    cacheEntry.inputStream);
                        } else {
                            if (sSyncMode) {
                                // Blocks the calling thread until the request ends. After a
                                // failure or a non-2xx status nothing is cached, so the lookup
                                // below gives null and so does this method.
                                downloadWebResSync(url, additionalHeaders);
                                CacheEntry downloadedEntry = (CacheEntry) mCache.get(url);
                                if (downloadedEntry != null) {
                                    LogUtil.i("WebResourceCacheManager", "download success ,url --> " + url);
                                    wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url),
                                            downloadedEntry.getCharset(), downloadedEntry.inputStream);
                                }
                            } else {
                                // The response is returned before any data exists, and the
                                // downloader later fills its stream. The charset starts as utf-8
                                // and is replaced by the entry's charset once the download
                                // finishes, if the response is still reachable.
                                CacheResInputStream cris = new CacheResInputStream(url);
                                wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), "utf-8",
                                        cris);
                                downloadWebResAsync(cris, wrs);
                            }

                        }
                        break;
                    }
                }
            }
        }

        return wrs;
    }

    /**
     * Also triggers construction of the singleton. A call replaces any executor already in use for
     * later submissions.
     */
    public static void init(ExecutorService executorService) {
        SingletonHolder.INSTANCE.mDownloadService = executorService;
    }

    /**
     * synchronized so that concurrent misses create at most one default executor.
     */
    private synchronized void downloadWebResAsync(CacheResInputStream cris, WebResourceResponse webResourceResponse) {
        if (mDownloadService == null) {
            mDownloadService = new ThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }

        mDownloadService.submit(new WebResDownloader(cris, webResourceResponse));
    }

    /**
     * Runs the downloader directly on the caller's thread, without the executor.
     */
    private void downloadWebResSync(String url, Map<String,String> additionalHeaders) {
        Runnable runnable = new WebResDownloader(url,additionalHeaders);
        runnable.run();
    }

    private class WebResDownloader implements Runnable {

        private CacheResInputStream                  mCris;

        private String                               mUrl;

        /**
         * Weak, so a pending download does not keep the response alive. If the response was
         * collected, only the encoding update is skipped.
         */
        private WeakReference<WebResourceResponse>   mWebResourceRespRef;
        
        private Map<String,String> mAdditionalHeaders;
        
        /**
         * Sync-mode constructor: with no stream to fill, the finally block in run does nothing.
         */
        public WebResDownloader(String url, Map<String,String> additionalHeaders) {
            mUrl = url;
            mAdditionalHeaders = additionalHeaders;
        }

        /**
         * Async constructor: no additional headers are given, so the request is made with a null
         * header map.
         */
        public WebResDownloader(CacheResInputStream cris, WebResourceResponse webResourceResponse) {
            mCris = cris;
            mWebResourceRespRef = new WeakReference<WebResourceResponse>(
                    webResourceResponse);
            mUrl = cris.getUrl();
        }

        @Override
        public void run() {

            try {
                // In async mode, an entry cached in the meantime, e.g. by an earlier download of
                // the same URL, skips the request. The finally block still hands that entry to the
                // stream.
                if (sSyncMode || !mCache.contain(mUrl)) {

                    LogUtil.d("WebResDownloader", "startToDownload,url --> " + mUrl);
                    long start = System.currentTimeMillis();

                    HttpResponse httpResponse = HttpConnector.performRequest(mUrl,mAdditionalHeaders);
                    InputStream inputStream = httpResponse.getEntity().getContent();

                    byte[] data = StreamUtil.streamToByteArray(inputStream);
                    CacheEntry cacheEntry = new CacheEntry();
                    cacheEntry.responseHeaders = HttpConnector.convertHeaders(httpResponse.getAllHeaders());
                    if (cacheEntry.responseHeaders != null) {
                        // The ETag is taken only under that exact key spelling in the converted
                        // map.
                        cacheEntry.etag = cacheEntry.responseHeaders.get("ETag");

                    }
                    cacheEntry.data = data;

                    // The whole body is held in memory before caching; any failure before this
                    // line leaves the cache unchanged.
                    // 只缓存成功的响应, 出错页 (404、5xx) 不缓存
                    if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
                        mCache.put(mUrl, cacheEntry);
                    }

                    long cost = System.currentTimeMillis() - start;

                    LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,
                            "] cost time: ", cost);
                }
            } catch (Exception e) {
                // Any exception is only logged, and the finally block still runs.
                LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl,
                        "] fail");
                LogUtil.e("perform request error", e);
            }finally {
                // Only async downloaders have a stream. It gets either the cached entry's data or
                // null, whether the download succeeded or failed.
                if (mCris != null) {
                    // Reads back from the cache instead of using the downloaded bytes, so a
                    // failure or a non-2xx response yields null here.
                    CacheEntry cacheEntry = (CacheEntry) mCache.get(mUrl);
                    if (cacheEntry != null) {
                        WebResourceResponse webResourceResponse = mWebResourceRespRef.get();
                        if (webResourceResponse != null) {
                            webResourceResponse.setEncoding(cacheEntry.getCharset());
                        }
                        mCris.setInputStream(cacheEntry.inputStream);
                    } else {
                        mCris.setInputStream(null);
                    }
                }
            }

        }

    }

}
