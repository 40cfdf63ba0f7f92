/*
 * Singleton cache manager for web resources. It serves cached responses for URLs chosen by the
 * configured suffixes and host rules, or by a native_cache= marker. On a cache miss it downloads,
 * either synchronously and then reads the cache again, or asynchronously behind a stream returned
 * at once. It also offers a path that skips the cache lookup, and one that only pre-downloads.
 */
package com.company.sdk.webcustomconfig.webcache;

import android.util.Log;

import com.company.sdk.webcache.CacheResInputStream;
import com.company.sdk.webcache.UrlMatchHelper;
import com.company.sdk.webcache.WebCacheRule;
import com.company.sdk.webcache.WebResourceCacheManager;
import com.company.sdk.webcache.common.cache.CustomDiskBasedCache;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcustomconfig.Config;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class ConfigWebResourceCacheManager extends WebResourceCacheManager {
    /**
     * The holder class creates the instance lazily and thread-safely the first time getInstance
     * runs.
     */
    private static class SingletonHolder {
        static final ConfigWebResourceCacheManager INSTANCE = new ConfigWebResourceCacheManager();
    }
    public static ConfigWebResourceCacheManager getInstance(){
        return SingletonHolder.INSTANCE;
    }

    public void syncClearAllCache(){
        mCache.clear();
    }

    @Override
    public WebResourceResponse getCachedWebResource(String referUrl, String url) {
        WebResourceResponse response = null;
        // With no cache available the method returns null.
        if (mCache != null) {
            Config config = Config.getInstance();
            // url带有native_cache=参数时直接走缓存
            if(url.contains("native_cache=")){
                response = getWebResourceResponseFromCacheOrNetwork(url, config);
            } else if (UrlMatchHelper.isMatchSuffix(config.extensions, url)) {
                // 后缀名检测通过，判断host是否匹配缓存规则
                for (WebCacheRule webCacheRule : config.cacheRules) {
                    // The first rule whose host matches decides, and the loop stops there.
                    if (UrlMatchHelper.isMatchHost(referUrl, url, webCacheRule)) {
                        response = getWebResourceResponseFromCacheOrNetwork(url, config);
                        break;
                    }
                }
            }
        }
        return response;
    }

    private WebResourceResponse getWebResourceResponseFromCacheOrNetwork(String url, Config config) {
        WebResourceResponse wrs;
        // The cache is keyed by the full URL, including its query string.
        CustomDiskBasedCache.CacheEntry cacheEntry = (CustomDiskBasedCache.CacheEntry) mCache.get(url);

        if (cacheEntry != null) {
            wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), cacheEntry.getCharset(),
                    cacheEntry.inputStream);
        } else {
            Log.e("需从网络获取的url", url);
            // The inherited sSyncMode flag decides whether the caller blocks until the download
            // finishes, or receives a stream that is filled in later.
            if (sSyncMode) {
                // 此处可调用同步下载方法
                downloadWebResSync(url);
                // 尝试直接获取输出
                cacheEntry = (CustomDiskBasedCache.CacheEntry) mCache.get(url);
                if (cacheEntry != null) {
                    LogUtil.i("WebResourceCacheManager", "download success ,url --> " + url);
                    wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), cacheEntry.getCharset(),
                            cacheEntry.inputStream);
                } else {
                    // 如果获取不到(以各种原因)，直接返回空输入
                    wrs = new WebResourceResponse(null, null, null);
                }
            } else {
                // 直接返回一个未定输出，并且同时启动异步下载任务，如果下载成功会进行后续的填充
                CacheResInputStream cris = new CacheResInputStream(url);
                // The stream is returned empty with utf-8 as its encoding, and the async download
                // fills it in if it succeeds.
                wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), "utf-8", cris);
                downloadWebResAsync(cris, wrs);
            }
        }
        return wrs;
    }


    /**
     * 不读取缓存，直接从网络获取资源
     */
    public WebResourceResponse getNoCachedWebResource(String referUrl, String url) {
        // Identical to the miss branch of getWebResourceResponseFromCacheOrNetwork, except that no
        // cache lookup happens first. A synchronous download is still read back through mCache.
        WebResourceResponse wrs;
        Log.e("需从网络获取的url", url);
        if (sSyncMode) {
            // 此处可调用同步下载方法
            downloadWebResSync(url);
            // 尝试直接获取输出
            CustomDiskBasedCache.CacheEntry cacheEntry = (CustomDiskBasedCache.CacheEntry) mCache.get(url);
            if (cacheEntry != null) {
                LogUtil.i("WebResourceCacheManager", "download success ,url --> " + url);
                wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), cacheEntry.getCharset(),
                        cacheEntry.inputStream);
            } else {
                // 如果获取不到(以各种原因)，直接返回空输入
                wrs = new WebResourceResponse(null, null, null);
            }
        } else {
            // 直接返回一个未定输出，并且同时启动异步下载任务，如果下载成功会进行后续的填充
            CacheResInputStream cris = new CacheResInputStream(url);
            wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), "utf-8", cris);
            downloadWebResAsync(cris, wrs);
        }
        return wrs;
    }

    /**
     * Returns false only when the URL is already cached. Otherwise it starts or runs the download
     * and returns true whether or not the download succeeded.
     */
    public boolean downloadWebRes(boolean syncMode, String url) {
        CustomDiskBasedCache.CacheEntry cacheEntry = (CustomDiskBasedCache.CacheEntry) mCache.get(url);
        if (cacheEntry != null) {
            return false;
        } else {
            if (syncMode) {
                // 此处可调用同步下载方法
                downloadWebResSync(url);
                // 尝试直接获取输出
                cacheEntry = (CustomDiskBasedCache.CacheEntry) mCache.get(url);
            } else {
                // 直接返回一个未定输出，并且同时启动异步下载任务，如果下载成功会进行后续的填充
                CacheResInputStream cris = new CacheResInputStream(url);
                WebResourceResponse wrs = new WebResourceResponse(UrlMatchHelper.getMimeType(url), "utf-8", cris);
                downloadWebResAsync(cris, wrs);
            }
            return true;
        }
    }

    public void deleteCacheFileByExpireOrExceedCapacity() {
        mCache.deleteCacheFileByExpireOrExceedCapacity();
    }
}
