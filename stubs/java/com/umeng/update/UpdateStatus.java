/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which cannot be had here: the status codes
 * the update check, its dialog and its download report, as the app's code reads them.
 */
package com.umeng.update;

public class UpdateStatus {
	public static final int Yes = 0;
	public static final int No = 1;
	public static final int NoneWifi = 2;
	public static final int Timeout = 3;
	public static final int IsUpdate = 4;
	public static final int Update = 5;
	public static final int NotNow = 6;
	public static final int Ignore = 7;

	public static final int DOWNLOAD_COMPLETE_FAIL = 0;
	public static final int DOWNLOAD_COMPLETE_SUCCESS = 1;
}
