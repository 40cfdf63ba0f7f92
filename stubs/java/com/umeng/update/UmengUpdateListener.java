/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which cannot be had here: the result of an
 * update check, delivered on the main thread.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
