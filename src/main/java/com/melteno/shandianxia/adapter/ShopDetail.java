package com.melteno.shandianxia.adapter;

/**
 * 绑定的店铺 (Gson), with the shop keys the server sends.
 */
public class ShopDetail {
	/**
	 * Field names must match the server's JSON keys, because Gson fills them by reflection.
	 */
	private long shopId;
	private String shopName;
	private String shopAddress;
	private String shopMobile;
	private int shopType;

	public String getShopName() {
		return shopName;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	public String getShopMobile() {
		return shopMobile;
	}

	public int getShopType() {
		return shopType;
	}
}
