/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which cannot be had here: the newest build
 * the update check found (filled from the stand-in server's answer).
 */
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	/** The offered version's name, e.g. "1.1". */
	public String version;
	public String updateLog;
	/** Where the build downloads from (a path on the server). */
	public String path;
	public String size;
}
