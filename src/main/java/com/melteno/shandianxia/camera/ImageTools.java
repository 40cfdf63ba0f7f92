/*
 * Deletes one named file inside a directory; null arguments, an empty name, a missing path or a
 * directory all leave the disk unchanged.
 */
package com.melteno.shandianxia.camera;

import java.io.File;

public class ImageTools {

	/**
	 * 删除 dirPath 目录下名为 fileName 的图片; 名字为空时什么都不做
	 */
	public static void deletePhotoAtPathAndName(String dirPath, String fileName) {
		if (dirPath == null || fileName == null || fileName.length() == 0) {
			return;
		}
		File file = new File(dirPath, fileName);
		if (file.isFile()) {
			file.delete();
		}
	}
}
