/*
 * Serves web page resources to the web view from a disk cache and fills that cache from the
 * network. getWebResource checks the configured extensions and rules, then chooses one of three
 * paths. A cache hit returns the stored stream. In sync mode the resource is downloaded on the
 * caller's thread. Otherwise the method returns a response at once, backed by a placeholder stream
 * that a background WebResDownloader fills after it has stored the resource. All of this shares
 * the single mCache, which stays null when no global context exists, and in that case every lookup
 * returns null.
 */
package com.company.sdk.webcache;

import android.content.Context;
import android.os.AsyncTask;

import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.DiskBasedCache;
import com.company.sdk.webcache.common.cache.ICache;
import com.company.sdk.webcache.common.net.HttpConnector;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

/**
 * 该类是用来缓存网页链接资源的，比如jsp js css资源
 */
public class WebResourceCacheManager {

    /**
     * When true, misses are downloaded on the calling thread and every download skips the
     * already-cached check.
     */
    private static boolean sSyncMode = false;
    private static String sCacheDir = "web_cache";

    private static final String DEFAULT_CACHE_DIR = "web_cache";

    private static class SingletonHolder {
        static final WebResourceCacheManager INSTANCE = new WebResourceCacheManager();
    }

    private ExecutorService mDownloadService;
    private ICache mCache;

    /**
     * Runs on first getInstance or init; the cache index is loaded on an AsyncTask, so the
     * constructor returns before the cache is initialised.
     */
    private WebResourceCacheManager() {
        final Context context = Globals.getGlobalContext();
        if (context == null) {
            LogUtil.d("WebResourceCacheManager", "context is null, disable web res cache.");
        } else {

            // 使用应用私有目录: 外部存储上的文件其他应用可以改写
            File cacheDir = context.getDir(sCacheDir, Context.MODE_PRIVATE);
            mCache = new DiskBasedCache(cacheDir);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mCache.init();
                    return null;
                }
            }.execute();
        }
    }

    public static WebResourceCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Touching INSTANCE here also creates the singleton, so the global context must already be
     * set.
     */
    public static void init(ExecutorService executorService) {
        SingletonHolder.INSTANCE.mDownloadService = executorService;
    }

    public WebResourceResponse getWebResource(String referUrl, String url, Map<String, String> additionalHeaderMap) {
        WebResourceResponse wrs = null;
        if (mCache != null) {
            final CacheConfig cacheConfig = CacheConfig.getsInstance();
            // URLs whose extension is not in the configured list are never looked up, and null is
            // returned.
            if (UrlMatchHelper.isMatchSuffix(cacheConfig.suffixList, url)) {
                Iterator<WebCacheRule> iterator = cacheConfig.cacheRules.iterator();
                while (iterator.hasNext()) {
                    WebCacheRule webCacheRule = iterator.next();
                    // Only the first rule that matches is used, because of the break below, so one
                    // call starts at most one download.
                    if (UrlMatchHelper.isMatchHost(referUrl, url, webCacheRule)) {
                        DiskBasedCache.CacheEntry cacheEntry = (DiskBasedCache.CacheEntry) mCache.get(url);
                        if (cacheEntry != null) {
                            wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), cacheEntry.getCharset(), cacheEntry.inputStream);
                        } else if (sSyncMode) {
                            downloadWebResSync(url, additionalHeaderMap);
                            cacheEntry = (DiskBasedCache.CacheEntry) mCache.get(url);
                            if (cacheEntry != null) {
                                LogUtil.i("WebResourceCacheManager", "download success ,url --> " + url);
                                wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), cacheEntry.getCharset(), cacheEntry.inputStream);
                            }
                        } else {
                            // On a miss the response is returned immediately with utf-8 as a
                            // provisional encoding; the downloader later supplies the stream and
                            // the cached charset.
                            CacheResInputStream cris = new CacheResInputStream(url);
                            wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), "utf-8", cris);
                            downloadWebResAsync(cris, wrs, additionalHeaderMap);
                        }
                        break;
                    }
                }
            }
        }
        return wrs;
    }

    private synchronized void downloadWebResAsync(CacheResInputStream cris, WebResourceResponse wrs, Map<String, String> additionalHeaderMap) {
        // Synchronized so that concurrent misses create only one fallback single-thread executor
        // when init was never called.
        if (mDownloadService == null) {
            mDownloadService = new ThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        mDownloadService.submit(new WebResDownloader(cris, wrs, additionalHeaderMap));
    }

    private void downloadWebResSync(String url, Map<String, String> additionalHeaderMap) {
        WebResDownloader webresDownloader = new WebResDownloader(url, additionalHeaderMap);
        // Runs inline with no placeholder stream, so its finally block hands nothing out; the
        // caller reads the cache again afterwards.
        webresDownloader.run();
    }

    private class WebResDownloader implements Runnable {
        private CacheResInputStream mCris;
        /**
         * Held weakly so a queued download does not keep the response alive; if the response has
         * been collected, the encoding update is skipped.
         */
        private WeakReference<WebResourceResponse> mWebResourceRespRef;
        private String mUrl;
        private Map<String, String> mAdditionalHeaders;

        public WebResDownloader(String url, Map<String, String> additionalHeaders) {
            this.mUrl = url;
            this.mAdditionalHeaders = additionalHeaders;
        }

        public WebResDownloader(CacheResInputStream cris, WebResourceResponse wrs, Map<String, String> additionalHeaders) {
            this.mCris = cris;
            this.mWebResourceRespRef = new WeakReference<>(wrs);
            this.mUrl = cris.getUrl();
            this.mAdditionalHeaders = additionalHeaders;
        }

        @Override
        public void run() {
            try {
                // An async task can find the URL already cached by an earlier task, and then it
                // skips the network but still hands out the cached stream in finally.
                if (sSyncMode || !mCache.contain(mUrl)) {
                    LogUtil.d("WebResDownloader", "startToDownload,url --> " + mUrl);
                    long startTime = System.currentTimeMillis();

                    HttpResponse httpResponse = HttpConnector.performRequest(mUrl, mAdditionalHeaders);
                    InputStream is = httpResponse.getEntity().getContent();
                    // The whole body is read into memory before the entry is built.
                    byte[] responseContents = StreamUtil.streamToByteArray(is);
                    DiskBasedCache.CacheEntry entry = new DiskBasedCache.CacheEntry();
                    entry.responseHeaders = HttpConnector.convertHeaders(httpResponse.getAllHeaders());
                    if (entry.responseHeaders != null) {
                        entry.etag = entry.responseHeaders.get("ETag");
                    }
                    entry.data = responseContents;
                    // 只缓存成功的响应, 出错页 (404、5xx) 不缓存
                    if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
                        mCache.put(mUrl, entry);
                    }
                    long resCost = System.currentTimeMillis() - startTime;
                    LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl, "] cost time: ", resCost);
                }
            } catch (Exception e) {
                LogUtil.i("WebResourceCacheManager", "download resource with url[", mUrl, "] fail");
                LogUtil.e("perform request error", e);
            } finally {
                if (mCris != null) {
                    // The entry is read back from the cache, not taken from the download, so this
                    // also works when the download was skipped or not stored.
                    DiskBasedCache.CacheEntry entry = (DiskBasedCache.CacheEntry) mCache.get(mUrl);
                    if (entry != null) {
                        if (mWebResourceRespRef.get() != null) {
                            mWebResourceRespRef.get().setEncoding(entry.getCharset());
                        }
                        mCris.setInputStream(entry.inputStream);
                    } else {
                        // Null is handed over when nothing could be cached, so the placeholder
                        // still gets a value and is never left without one.
                        mCris.setInputStream(null);
                    }
                }
            }

        }
    }
}
