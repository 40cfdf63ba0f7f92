package com.melteno.shandianxia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.net.URL;

/**
 * 全局的 Volley 请求队列和图片加载器, created on first use.
 * When the system property "courier.server" is set (for example http://127.0.0.1:8080), every
 * request's scheme, host and port are rewritten to that address; unset, URLs stay as written.
 */
public class AppController {
	public static final String KEY_SERVER = "courier.server";

	private static AppController INSTANCE;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public static synchronized AppController getInstance() {
		if (INSTANCE == null)
			INSTANCE = new AppController();
		return INSTANCE;
	}

	public RequestQueue getRequestQueue(Context ctx) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return rewrite(originalUrl);
				}
			}));
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, Context ctx) {
		getRequestQueue(ctx).add(req);
	}

	public ImageLoader getImageLoader(Context ctx) {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(ctx), new ImageLoader.ImageCache() {
				private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	/**
	 * Points the url at the server the "courier.server" setting names, keeping path and query.
	 */
	public static String rewrite(String url) {
		String server = System.getProperty(KEY_SERVER);
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		try {
			URL u = new URL(url);
			String file = u.getFile();
			return server.replaceAll("/+$", "") + (file.length() == 0 ? "/" : file);
		} catch (Exception e) {
			return url;
		}
	}
}
