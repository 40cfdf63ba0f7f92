/*
 * Response whose entry lists order counts, one OrderStatic element per status code.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.network.CommonResponse;

import java.util.List;

/**
 * 用户订单统计信息
 */
public class UserStaticRes extends CommonResponse{
	private List<OrderStatic> entry;

	public List<OrderStatic> getEntry() {
		return entry;
	}

	public void setEntry(List<OrderStatic> entry) {
		this.entry = entry;
	}

}
