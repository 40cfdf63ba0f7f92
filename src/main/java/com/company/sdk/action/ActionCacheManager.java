/*
 * Keeps one disk cache of downloaded resources, keyed by URL, together with a database record per
 * item keyed by a digest of that URL. The singleton is built on first use: if a global context
 * exists it creates the cache directory under storage, opens the database and initialises the
 * cache on a background AsyncTask; otherwise both stay null. downloadRes checks the cache file and
 * the database record before fetching, and deletes a file that has no record. Each fetch is a
 * ResDownloader that runs either inline or on an executor, depending on the static sSyncMode flag.
 */
package com.company.sdk.action;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.company.sdk.action.db.ActionDB;
import com.company.sdk.rescache.ResDiskBasedCache;
import com.company.sdk.rescache.ResDownloader;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.ICache;
import com.company.sdk.webcache.common.util.DigestUtils;
import com.company.sdk.webcache.common.util.FileUtil;
import com.company.sdk.webcache.common.util.LogUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * desc : 资源管理者 通过单例模式实现
 */
public class ActionCacheManager {

	/**
	 * Headers handed to every ResDownloader created after they are set; null until
	 * setAdditionalHeaders is called.
	 */
	private Map<String, String> additionalHeaders;

    public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public Map<String, String> getAdditionalHeaders() {
        return this.additionalHeaders;
    }
    

    /**
     * True sends downloadRes through downloadResSync on the calling thread, false through the
     * executor; nothing in this class changes it.
     */
    protected static boolean sSyncMode = true;
    protected static final String DEFAULT_CACHE_DIR = "res_cache";
    /**
     * Read only in the constructor, so changing it after the singleton exists has no effect on the
     * cache location.
     */
    protected static String sCacheDir = DEFAULT_CACHE_DIR;

    /**
     * Stays null when no global context existed at construction, and downloadRes then does
     * nothing.
     */
    protected ICache mCache = null;
    protected ExecutorService mDownloadService = null;
    private ActionDB actionDB;
    protected ActionCacheManager() {
    	 	 
        Context context = Globals.getGlobalContext();
        if (context == null) {
            LogUtil.d("WebResourceCacheManager", "context is null, disable web res cache.");
        } else
        {
            File cacheDir = new File(new FileUtil().getStorageDir(context) + File.separator + sCacheDir);
            Log.e("========cache_dir", cacheDir.getAbsolutePath());
            actionDB = new ActionDB(Globals.getDBName());
            mCache = new ResDiskBasedCache(cacheDir,actionDB);

                          // mCache.init runs off the calling thread, so building the singleton
                          // does not wait for the cache to load.
                          AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    mCache.init();
                    return null;
                }
            };

            task.execute();
        }
    }

    /**
     * The holder class is initialised only when getInstance or init first reads INSTANCE, which
     * gives a lazy, once-only construction through class initialisation.
     */
    private static class SingletonHolder {
        static final ActionCacheManager INSTANCE = new ActionCacheManager();
    }

    public static ActionCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    

    
    /**
     * The same key is used both to look up and to update the database record in downloadRes.
     */
    public String getCanonicalKey(String url)
    {
        return DigestUtils.md5ToHex(url);
    }

    public void downloadRes(String url)
    {
    	if (mCache != null)
        {
            // Three cases: a file with a record only has its record updated and returns; a file
            // without a record is deleted and fetched again; no file means a plain fetch.
            if (mCache.isExistedFile(url))
            {
                // 已经缓存
            	boolean exist=actionDB.isExisted(getCanonicalKey(url));
            	if(exist)
            	{
                	actionDB.update(url,getCanonicalKey(url));
                	return;
            	}
            	else
            	{
            		mCache.delete(url);
            	}
            }
            if (sSyncMode)
            {
                // 同步方式下载
            	downloadResSync(url);
            } else
            {
                // 异步方式下载
            	downloadResAsync(url);
            }
        }
    }
    public void delete(String key)
    {
    	mCache.delete(key);
    }
    public void deleteByCanonicalKey(String canonicalKey)
    {
    	mCache.deleteByCanonicalKey(canonicalKey);
    }
    public byte[] getData(String url)
    {
    	return mCache.get(url).getData();
    }

    // 设置自定义的下载Service
    public static void init(ExecutorService executorService)
    {
        // Only takes effect if called before the first asynchronous download, since
        // downloadResAsync creates its default pool only while this field is null.
        SingletonHolder.INSTANCE.mDownloadService = executorService;
    }

    protected void downloadResAsync(String url)
    {
        if (mDownloadService == null)
        {
            // 未调用init时使用默认线程池
            mDownloadService = new ThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS,
                                                  new LinkedBlockingQueue<Runnable>());
        }

        // varInit passes the current mode, cache and headers before the task is queued, so each
        // download uses the values present at submit time.
        ResDownloader runnable = new ResDownloader(url);
        
        //下载前赋值 
        runnable.varInit(sSyncMode, mCache,additionalHeaders);
        mDownloadService.submit(runnable);
    }

    protected void downloadResSync(String url)
    {
        ResDownloader runnable = new ResDownloader(url);

        //下载前赋值
        runnable.varInit(sSyncMode, mCache,additionalHeaders);
        // run() executes on the caller's thread, so downloadRes returns only after this download
        // finishes.
        runnable.run();
    }


}
