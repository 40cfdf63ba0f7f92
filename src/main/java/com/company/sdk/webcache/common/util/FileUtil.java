package com.company.sdk.webcache.common.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps small text values in files of one folder; a relative folder lies on the external storage.
 */
public class FileUtil {

	private final File mDir;

	public FileUtil(String path) {
		File dir = new File(path);
		// Example: "cache/cfg" resolves under the external storage directory, while "/data/x" is
		// used as is.
		mDir = dir.isAbsolute() ? dir : new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * @return the file's text, or null when it does not exist or cannot be read
	 */
	public String getData(String name) {
		File file = new File(mDir, name);
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// Reads into one array sized from the file length. The loop stops early if the
				// file shrinks, and only the bytes read are decoded.
				byte[] data = new byte[(int) file.length()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0)
						break;
					n += r;
				}
				return new String(data, 0, n, "utf-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LogUtil.e("FileUtil", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return false when the value could not be written
	 */
	public boolean setData(String name, String value) {
		try {
			// The result of mkdirs is ignored; a folder that still does not exist shows up below
			// as an IOException, and false is returned.
			mDir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(mDir, name));
			try {
				// value must not be null.
				out.write(value.getBytes("utf-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.e("FileUtil", e.getMessage(), e);
			return false;
		}
	}
}
