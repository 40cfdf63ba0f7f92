package com.melteno.shandianxia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class BitmapUtils {
	private static final String LOG_TAG = BitmapUtils.class.getSimpleName();

	/**
	 * 读取图片文件, 失败时返回 null
	 *
	 * @param fitScreen true 时按屏幕大小降采样, 避免内存溢出
	 */
	public static Bitmap loadBitmap(String path, boolean fitScreen) {
		if (path == null || path.length() == 0) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (fitScreen) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= screenWidth()
						|| options.outHeight / (sample * 2) >= screenHeight()) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
			}
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		} catch (OutOfMemoryError e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * 缩小到屏幕以内, 保持宽高比; null 进 null 出
	 */
	public static Bitmap fitInBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) screenWidth() / bitmap.getWidth(),
				(float) screenHeight() / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		int width = Math.max(1, (int) (bitmap.getWidth() * scale));
		int height = Math.max(1, (int) (bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 截取 rect 部分; rect 先被限制在图片以内, 没有重叠时返回 null
	 */
	public static Bitmap bitmapCrop(Bitmap bitmap, Rect rect) {
		if (bitmap == null || rect == null) {
			return null;
		}
		Rect rc = new Rect(rect);
		rc.sort();
		if (!rc.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, rc.left, rc.top, rc.width(), rc.height());
	}

	private static int screenWidth() {
		return Math.max(1, Resources.getSystem().getDisplayMetrics().widthPixels);
	}

	private static int screenHeight() {
		return Math.max(1, Resources.getSystem().getDisplayMetrics().heightPixels);
	}
}
