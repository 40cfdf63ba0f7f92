package com.melteno.shandianxia.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	private static final String LOG_TAG = FileUtils.class.getSimpleName();

	/**
	 * 把图片以 PNG 保存到 path, 需要时先建好上级目录
	 */
	public static void saveFile(String path, Bitmap bitmap) {
		if (path == null || bitmap == null) {
			return;
		}
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtils.e(LOG_TAG, e.getMessage());
				}
			}
		}
	}
}
