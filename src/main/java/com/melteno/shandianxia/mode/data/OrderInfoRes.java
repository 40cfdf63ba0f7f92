/*
 * Response wrapper whose entry is a list of adapter-package order summaries; CommonFactory's Gson
 * fallback fills it by matching the field name entry.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.adapter.OrderInfo;
import com.melteno.shandianxia.network.CommonResponse;

import java.util.List;

public class OrderInfoRes extends CommonResponse{

	private List<OrderInfo> entry;

	public List<OrderInfo> getEntry() {
		return entry;
	}

	public void setEntry(List<OrderInfo> entry) {
		this.entry = entry;
	}
}
