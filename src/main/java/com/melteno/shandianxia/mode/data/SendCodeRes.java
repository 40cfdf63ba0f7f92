/*
 * Response whose entry is a single boolean; Gson leaves it false when the reply has no entry key.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.network.CommonResponse;

public class SendCodeRes extends CommonResponse{
	private boolean entry;

	public boolean isEntry() {
		return entry;
	}

	public void setEntry(boolean entry) {
		this.entry = entry;
	}
	
}
