/*
 * Decodes one bitmap at a time on a new background thread, either from a raw resource or through
 * BitmapUtils from a file, and passes it to the listener on that thread. The load methods set
 * shared fields and start ImageThread only when mLoading is false, so a call made during a load is
 * dropped without notice. cancel takes effect only after decoding finishes; the thread then
 * recycles the bitmap instead of delivering it.
 */
package com.melteno.shandianxia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class RedImageLoader {
	private static final String LOG_TAG = RedImageLoader.class.getSimpleName();

	public interface ImageLoaderListener {
		// 提供图片数据
		void onImageLoader(Bitmap bmp);
	}

	private Context mContext; // 用于加载资源Bitmap
	/**
	 * Volatile because ImageThread clears it while the calling thread reads it.
	 */
	private volatile boolean mLoading; // 加载中,不允许重复加载
	private boolean mIsCancel; // 是否取消加载
	private boolean mLoadRes; // 是否加载资源Bitmap
	private boolean fitIn; // 加载后是否调用 BitmapUtils.fitInBitmap
	private String mFilename; // 加载的文件名
	private Bitmap mBitmap; // 加载完成的 Bitmap
	private int mResId;
	private ImageLoaderListener mImageLoaderListener;

	public RedImageLoader(Context context) {
		mContext = context;
		mLoading = false;
		mIsCancel = false;
		mLoadRes = false;
		fitIn = false;
		mBitmap = null;
	}

	public void load(String filename, ImageLoaderListener l) {
		if (!mLoading) {
			mFilename = filename;
			mImageLoaderListener = l;
			mIsCancel = false;
			mLoadRes = false;
			mBitmap = null;
			mLoading = true;
			new ImageThread().start();
		}
	}

	public void loadRes(int resId, ImageLoaderListener l) {
		if (!mLoading) {
			mResId = resId;
			mImageLoaderListener = l;
			mIsCancel = false;
			mLoadRes = true;
			mBitmap = null;
			mLoading = true;
			new ImageThread().start();
		}
	}

	public void loadRes(int resId, ImageLoaderListener l, boolean isfitIn) {
		if (!mLoading) {
			mResId = resId;
			mImageLoaderListener = l;
			mIsCancel = false;
			mLoadRes = true;
			fitIn = isfitIn;
			mBitmap = null;
			mLoading = true;
			new ImageThread().start();
		}
	}

	public void cancel() {
		mIsCancel = true;
	}

	private class ImageThread extends Thread {
		@Override
		public void run() {
			if (mLoadRes) {
				try {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves
					// memory.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					InputStream is = mContext.getResources().openRawResource(
							mResId);
					mBitmap = BitmapFactory.decodeStream(is, null, options);
				} catch (Error er) {
					LogUtils.e(LOG_TAG, er.getMessage());
				} catch (Exception e) {
					LogUtils.e(LOG_TAG, e.getMessage());
				}
				if (fitIn) {
					mBitmap = BitmapUtils.fitInBitmap(mBitmap);
				}
			} else {
				mBitmap = BitmapUtils.loadBitmap(mFilename, true);
			}

			if (!mIsCancel) {
				if (mImageLoaderListener != null) {
					mImageLoaderListener.onImageLoader(mBitmap);
				} else if (mBitmap != null) { // 没有监听者, 直接回收
					mBitmap.recycle();
					mBitmap = null;
				}
			} else if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			// Cleared last, so a new load can start only after the listener has returned.
			mLoading = false;
		}
	}
}
