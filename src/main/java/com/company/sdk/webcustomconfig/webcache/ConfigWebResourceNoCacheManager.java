/*
 * Singleton that downloads web resources synchronously on the calling thread through
 * WebResDownloader, and returns them as a WebResourceResponse or as a decoded string. The POST
 * parameters and extra headers are fields of the one instance, so every later request uses
 * whatever values were set last.
 */
package com.company.sdk.webcustomconfig.webcache;

import android.content.Context;

import com.company.sdk.webcache.UrlMatchHelper;
import com.company.sdk.webcache.WebResDownloader;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ConfigWebResourceNoCacheManager {

    private ExecutorService mDownloadService;

    /**
     * Kept on the singleton, so a value set for one request stays in effect for all later requests
     * until it is replaced.
     */
    private String postParams;

    private Map<String, String> additionalHeaders;

    /**
     * 设置post请求的参数
     */
    public void setPostParams(String postParams){
        this.postParams = postParams;
    }

    /**
     * 设置请求的附加头信息
     */
    public void setAdditionalHeaders(Map<String,String> additionalHeaders){
        this.additionalHeaders = additionalHeaders;
    }

    public Map<String,String> getAdditionalHeaders(){
        return this.additionalHeaders;
    }

    private static class SingletonHolder {
        static final ConfigWebResourceNoCacheManager INSTANCE = new ConfigWebResourceNoCacheManager();
    }

    private ConfigWebResourceNoCacheManager() {
        Context context = Globals.getGlobalContext();
        // Only logs; the instance is still created when no global context exists.
        if (context == null){
            LogUtil.d("WebResourceCacheManager", "context is null, disable web res cache.");
        }
    }

    public static ConfigWebResourceNoCacheManager getInstance() {
        return ConfigWebResourceNoCacheManager.SingletonHolder.INSTANCE;
    }

    /**
     * 不读取缓存，同步从网络获取资源
     */
    public WebResourceResponse getNoCachedWebResource(String url) {
        return getWebResourceResponseFromNetwork(url);
    }

    private WebResourceResponse getWebResourceResponseFromNetwork(String url) {
        // The downloader writes the response stream and charset into sris, and this method reads
        // them after the download returns.
        SyncResInputStream sris = new SyncResInputStream();
        // 此处可调用同步下载方法
        downloadWebResSync(url, sris);
        return new WebResourceResponse(UrlMatchHelper.getMimeType(url), sris.getCharset(), sris.getInputStream());
    }

    /**
     * 从server端获取string结果
     */
    public String getStringFromNetwork(String url){
        SyncResInputStream sris = new SyncResInputStream();
        //同步下载文件流
        downloadWebResSync(url, sris);
        byte[] data = null;
        try {
            if (sris.getInputStream() != null) {
                // Reads the whole body into memory. An IOException, or a missing stream, leaves
                // data null, and the method then returns null.
                data = StreamUtil.streamToByteArray(sris.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String responseStr = null;
        if (data != null) {
            try {
                // Decodes with the charset that the downloader reported. An unsupported charset
                // also makes the method return null.
                responseStr = new String(data, sris.getCharset());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return responseStr;
    }

    /**
     * 对外提供初始化方法，用于调用方指定自己所需线程池的配置
     */
    public static void init(ExecutorService executorService) {
        // Assigns to the singleton directly, which creates the instance first if it does not exist
        // yet.
        SingletonHolder.INSTANCE.mDownloadService = executorService;

    }

    /**
     * 同步执行下载指定URL的资源
     *
     * @param url  要下载的资源URL
     * @param sris 用于将下载的资源输出到WebResourceResponse
     */
    protected void downloadWebResSync(final String url, final SyncResInputStream sris) {
        WebResDownloader runnable = new WebResDownloader(url, sris);
        // Passes the current headers and POST parameters. Calling run() directly instead of
        // submitting it means the download blocks the caller.
        runnable.varInit(true, null, additionalHeaders,postParams);
        runnable.run();
    }
}
