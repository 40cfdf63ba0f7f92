/*
 * Login response holding the user entry and a cookie string; when CommonFactory falls back to
 * Gson, each field is filled only from a JSON key of the same name and otherwise stays null.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.network.CommonResponse;

public class LoginRes extends CommonResponse{

	private UserEntry entry;
	private String cookies;
	public UserEntry getEntry() {
		return entry;
	}
	public void setEntry(UserEntry entry) {
		this.entry = entry;
	}
	public String getCookies() {
		return cookies;
	}
	public void setCookies(String cookiesM) {
		this.cookies = cookiesM;
	}

}
