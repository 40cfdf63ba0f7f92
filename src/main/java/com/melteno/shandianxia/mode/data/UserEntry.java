/*
 * Wraps the user info object nested in the login response entry.
 */
package com.melteno.shandianxia.mode.data;

public class UserEntry {
	
	UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

}
