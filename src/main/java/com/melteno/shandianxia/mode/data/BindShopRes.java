/*
 * Response wrapper whose entry is a list of shop details; sent through CommonFactory it falls to
 * Gson, which fills entry from the matching JSON key.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.adapter.ShopDetail;
import com.melteno.shandianxia.network.CommonResponse;

import java.util.List;

public class BindShopRes extends CommonResponse{
	private List<ShopDetail> entry;

	public List<ShopDetail> getEntry() {
		return entry;
	}

	public void setEntry(List<ShopDetail> entry) {
		this.entry = entry;
	}

}
