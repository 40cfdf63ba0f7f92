/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which cannot be had here: the progress of the
 * build's download, delivered on the main thread (progress 0..100; result
 * UpdateStatus.DOWNLOAD_COMPLETE_SUCCESS or DOWNLOAD_COMPLETE_FAIL).
 */
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int result, String file);
}
