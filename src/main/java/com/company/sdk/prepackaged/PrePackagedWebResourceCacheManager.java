/*
 * Downloads each file listed in the network config into a disk cache and writes a JSON index of
 * what was cached. downloadAllPrePackagedRes fetches and parses the config on a background task
 * and calls downloadPrePackagedRes for each URL. That method runs a synchronous download into
 * mCache, and when an entry exists afterwards, resultProcess adds a CacheInfo with key, valid
 * period and size to cacheList. The list is then serialized to web_cache_db.json, replacing the
 * earlier file. The singleton's constructor calls mCache.clear() and then runs mCache.init() in
 * the background.
 */
package com.company.sdk.prepackaged;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.company.sdk.util.GsonUtil;
import com.company.sdk.webcache.CacheResInputStream;
import com.company.sdk.webcache.WebResDownloader;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.CustomDiskBasedCache;
import com.company.sdk.webcache.common.util.FileUtil;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.data.CacheInfo;
import com.company.sdk.webcustomconfig.Config;
import com.company.sdk.webcustomconfig.data.ConfigInfo;
import com.company.sdk.webview.util.NetWork;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 预下载web资源缓存管理器.
 */
public class PrePackagedWebResourceCacheManager {
    
    private Map<String, String> additionalHeaders;
    
    /**
     * Starts true; downloadPrePackagedRes does nothing at all when it is false.
     */
    protected static boolean sSyncMode = true; // 同步模式
    protected ExecutorService mDownloadService;
    protected CustomDiskBasedCache mCache;
    
    public static final String DEFAULT_CACHE_DIR = "web_cache";
    /**
     * Read only in the constructor, so a change after the singleton exists does not move the
     * cache.
     */
    public static String sCacheDir = DEFAULT_CACHE_DIR;
    
    public PrePackagedWebResourceCacheManager() {
        Context ctx = Globals.getGlobalContext();
        
        // Without a context, mCache and the directory stay unset and the cache is disabled, as the
        // log says.
        if (ctx == null) {
            LogUtil.d("WebResourceCacheManager", "context is null, disable web res cache.");
            return;
        }
        
        File cacheDir = new File(new FileUtil().getStorageDir(ctx) + File.separator + sCacheDir);
        Log.e("========cache_dir", cacheDir.getAbsolutePath());
        mCache = new CustomDiskBasedCache(cacheDir);
        
        // Cache content is cleared on each construction, before init runs.
        mCache.clear();
        
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mCache.init();
                return null;
            }
        }.execute();
    }
    
    public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }


    public static PrePackagedWebResourceCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final PrePackagedWebResourceCacheManager INSTANCE = new PrePackagedWebResourceCacheManager();
    }
    
    int count = 0;
    /**
     * Entries accumulate across runs and are never reset, so a second downloadAllPrePackagedRes
     * writes the earlier entries as well; the key check in resultProcess prevents duplicates.
     */
    private List<CacheInfo> cacheList = new ArrayList<CacheInfo>();
    private HttpUtils httpsUtils = new HttpUtils();


    public void downloadAllPrePackagedRes(){

        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {

                try {
                    // With no network nothing is fetched, yet onPostExecute still shows the
                    // completion toast.
                    if (NetWork.isAvailable(Globals.getGlobalContext())) {
                        String jsonStr = Config.getInstance().getConfigFromNetworkReturnString(null);
                        Gson gson = GsonUtil.getGsonInstance();
                        ConfigInfo configInfo = gson.fromJson(jsonStr, ConfigInfo.class);
                        if (configInfo != null) {
                            List<String> cacheFilelist = configInfo.getCacheFilelist();
                            // A config without a file list throws here; the catch below swallows
                            // it and no index is written.
                            for (int i = 0; i < cacheFilelist.size(); i++) {
                                // Each call blocks until its file is done, so files are fetched
                                // one after another on this background thread.
                                downloadPrePackagedRes(cacheFilelist.get(i));

                            }
                            Log.e("++++++++cacheList.size", "" + cacheList.size());
                            //生成web_cache_db.json
                            String cacheString = gson.toJson(cacheList);
                            FileUtil fUtil = new FileUtil("web_cache_db");
                            String fileName = "web_cache_db.json";
                            // The old index is deleted first so the file holds only this
                            // serialization of cacheList.
                            fUtil.deleteFile(Globals.getGlobalContext(), fileName);
                            fUtil.saveDataToSDOrMobile(Globals.getGlobalContext(), fileName, cacheString);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the main thread after doInBackground, whether or not anything was
                // downloaded or an exception was caught.
                Toast.makeText(Globals.getGlobalContext(), "资源预下载完成", Toast.LENGTH_SHORT).show();
                super.onPostExecute(result);
            }

        }.execute();
       
    }



    public void downloadPrePackagedRes(String url){
        if (sSyncMode) {
            downloadWebResSync(url);
            // A non-null entry after the download means the resource is in the cache; only then is
            // it indexed.
            CustomDiskBasedCache.CacheEntry cacheEntry = (CustomDiskBasedCache.CacheEntry) mCache.get(url);
            if (cacheEntry != null) {
                resultProcess(url);
            }
            
        } 
    }
    

    private void resultProcess(String url){
        // The same canonical key the cache uses to name the body and header files for this URL.
        String cacheKey = mCache.getCanonicalKey(url);
        File bodyFile = mCache.getFileForKey(cacheKey);
        File headerFile = mCache.getCacheHeaderFileForKey(cacheKey);

        boolean isRepeat = false;
        // Linear scan by key, so a URL listed twice is indexed once.
        for (int i = 0; i < cacheList.size(); i++) {
            if (cacheList.get(i).getCanonicalKey().equals(cacheKey)) {
               Log.e("++++++++重复", ""+url);
               isRepeat = true;
               break;
            }
        }

        if (!isRepeat) {
            CacheInfo cacheInfo = new CacheInfo();
            
            cacheInfo.setValidPeriod(mCache.getCacheValidPeriod(url));
            cacheInfo.setCanonicalKey(cacheKey);
            // Size counts both files, e.g. a 2048-byte body and a 256-byte header give 2304.
            cacheInfo.setFileSize(bodyFile.length() + headerFile.length());
            cacheList.add(cacheInfo);
        }
        
    }

    
    /**
     * The executor is created on first use with one thread and an unbounded queue, so async
     * downloads run one at a time in submission order.
     */
    protected void downloadWebResAsync(CacheResInputStream cris, WebResourceResponse response) {
        if (mDownloadService == null)
            mDownloadService = new ThreadPoolExecutor(1, 1, 500L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            
            WebResDownloader r = new WebResDownloader(cris, response);
            r.varInit(sSyncMode, mCache, additionalHeaders, null);
            mDownloadService.submit(r);
    }
    
    protected void downloadWebResSync(String url) {
        // Runs the downloader on the caller's thread and returns only when it finishes, which is
        // why downloadPrePackagedRes can check mCache right after.
        WebResDownloader r = new WebResDownloader(url);
        r.varInit(sSyncMode, mCache, additionalHeaders, null);
        r.run();
    }


}
