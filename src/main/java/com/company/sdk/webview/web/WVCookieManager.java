/*
 * Configures the imported cookie manager and wraps its cookie read and write calls with
 * empty-input guards and optional logging. On API level 10 only, onCreate also starts a background
 * task. That task uses reflection on android.webkit.WebSyncManager to swap the sync manager's
 * internal handler for SyncHandler, which calls syncFromRamToFlash and reschedules itself every
 * SYNC_LATER_INTERVAL. The task and SyncHandler share the static SYNC_MESSAGE, so the task must
 * overwrite it with the platform's value before SyncHandler sends or matches any message. onCreate
 * must come first, because the task reads its handler from the instance that createInstance sets
 * up.
 */
package com.company.sdk.webview.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.company.sdk.webview.thread.WVThreadPool;
import com.company.sdk.webview.util.CLog;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WVCookieManager {
	private static final String TAG = "WVCookieManager";
	/**
	 * This is only a default; it is replaced by the platform's private constant so that
	 * removeMessages and handleMessage match the system's message code.
	 */
	private static int SYNC_MESSAGE = 101;
	/**
	 * 300000 ms is five minutes between flushes.
	 */
	private static int SYNC_LATER_INTERVAL = 300000;
	
	public static void onCreate(Context ctx) {
		CookieSyncManager.createInstance(ctx);
		if (android.os.Build.VERSION.SDK_INT==10){
			tweakWebSyncHandler();
		}
		CookieManager.getInstance().setAcceptCookie(true);
	}
	
	public static String getCookie(String url){
		// A null or empty url returns null without touching the cookie manager.
		if (TextUtils.isEmpty(url)){
			return null;
		}
		String cookie=CookieManager.getInstance().getCookie(url);
		// Only the url is logged, never the cookie value.
		if (CLog.getLogStatus()){
			CLog.i(TAG,"get cookie ;url: "+url);
		}
		return cookie;
	}
	
	public static void setCookie(String url,String cookie){
		// An empty url or a null cookie is ignored silently, but an empty cookie string is still
		// passed on.
		if (!TextUtils.isEmpty(url)&&cookie!=null){
			if (CLog.getLogStatus()){
				CLog.i(TAG,"set cookie ;url: "+url);
			}
			CookieManager.getInstance().setCookie(url, cookie);
		}
	}

	/**
	 * Replaces the system WebSyncManager handler with one that periodically
	 * flushes cookies from RAM to flash.
	 */
	private static void tweakWebSyncHandler(){
		// Runs off the caller's thread because the retry loop below may sleep up to five times for
		// 300 ms each.
		WVThreadPool.getInstance().execute(new Runnable(){

			@Override
			public void run() {
				try{
					Field syncMessageField = Class.forName("android.webkit.WebSyncManager").getDeclaredField("SYNC_MESSAGE");  
					syncMessageField.setAccessible(true);
					// Must be read before SyncHandler is created, since handleMessage compares
					// msg.what with this static value.
					SYNC_MESSAGE=(Integer)syncMessageField.get(null);  
					
					Field handlerField=Class.forName("android.webkit.WebSyncManager").getDeclaredField("mHandler");
					handlerField.setAccessible(true);
						
					Handler sysHandler = (Handler) handlerField.get(CookieSyncManager.getInstance());
					// Polls because mHandler may still be null right after createInstance; with i
					// running from 0 to 4 there are at most five sleeps, about 1.5 s in all,
					// before giving up.
					int i = 0;
					for (; i < 5; i++){
						if (sysHandler != null){
							if (CLog.getLogStatus()){
								CLog.d(TAG, "tweakWebSyncHandler sys handler is create success."+i);
							}
							break;
						}
						Thread.sleep(300);
						sysHandler = (Handler) handlerField.get(CookieSyncManager.getInstance());
					}
					if (sysHandler != null){
						// Drops the system's pending sync messages so that only the new handler
						// drives flushes; the new handler reuses the same looper, so syncs stay on
						// that thread.
						sysHandler.removeMessages(SYNC_MESSAGE);
						
						SyncHandler syncHandler = new SyncHandler(sysHandler.getLooper());
	                    handlerField.set(CookieSyncManager.getInstance(), syncHandler);
	                    Message msg = syncHandler.obtainMessage(SYNC_MESSAGE);
						syncHandler.sendMessageDelayed(msg, SYNC_LATER_INTERVAL);
						if (CLog.getLogStatus()){
							CLog.v(TAG, "tweakWebSyncHandler syncHandler: " + sysHandler);
						}
					}else{
						CLog.w(TAG, "tweakWebSyncHandler sys handler is not create.");
					}
				}catch(Throwable e){
					CLog.e(TAG, "tweakWebSyncHandler exception: "+e);
				}
			}
			
		});
	}

    static class SyncHandler extends Handler{
        
        public SyncHandler(Looper looper){
            super(looper);
        }
    
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void handleMessage(Message msg){
            // Other message codes are ignored and do not reschedule.
            if (msg.what == SYNC_MESSAGE){
                if (CLog.getLogStatus()){
                    CLog.v("SyncHandler", "*** WebSyncManager sync *** handle message: " + msg.what);
                }
                try{
                    // The runtime check is still needed, because the annotation only informs lint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                        
                        Method method = Class.forName("android.webkit.WebSyncManager").getDeclaredMethod("syncFromRamToFlash");
                        method.setAccessible(true);
                        method.invoke(CookieSyncManager.getInstance());
                    }
                }catch (Throwable e){
                    CLog.e("SyncHandler", "handleMessage exception: " + e);
                }
                // Reschedules even when the flush threw, so a single failure does not end the
                // periodic chain.
                Message newmsg = obtainMessage(SYNC_MESSAGE);
                sendMessageDelayed(newmsg, SYNC_LATER_INTERVAL);
            }
        }
        
    }
}
