/*
 * Plain profile record: server fields parsed by Gson plus three local fields for the avatar image,
 * all with simple accessors and no validation.
 */
package com.melteno.shandianxia.mode.data;

/**
 * 用户信息, from the login entry (Gson) and from UserConfig's stored copy.
 */
public class UserInfo {

	/**
	 * userId and level stay 0 when the JSON lacks them, since those primitive fields keep their
	 * Java default.
	 */
	private int userId;
	private String userNick;
	private String avatar;
	private String mobile;
	private String realName;
	private String card;
	private String cardEndTime;
	private String city;
	private int level;

	// 本地字段
	private transient String userIconUrl;
	/**
	 * transient keeps this and the neighbouring local fields out of Gson parsing and output, so a
	 * freshly parsed copy has null icon URL and path.
	 */
	private transient String userIconFilePath;
	/**
	 * Defaults to false and is transient too, so a freshly parsed object never asks for an icon
	 * update until this is set.
	 */
	private transient boolean needUpdateUserIcon;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getCardEndTime() {
		return cardEndTime;
	}

	public void setCardEndTime(String cardEndTime) {
		this.cardEndTime = cardEndTime;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

	public String getUserIconFilePath() {
		return userIconFilePath;
	}

	public void setUserIconFilePath(String userIconFilePath) {
		this.userIconFilePath = userIconFilePath;
	}

	public boolean isNeedUpdateUserIcon() {
		return needUpdateUserIcon;
	}

	public void setNeedUpdateUserIcon(boolean needUpdateUserIcon) {
		this.needUpdateUserIcon = needUpdateUserIcon;
	}
}
