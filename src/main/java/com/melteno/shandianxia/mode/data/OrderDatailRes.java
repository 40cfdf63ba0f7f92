/*
 * Response wrapper whose entry is a list of order details, filled by Gson from the entry key when
 * parsed through CommonFactory.
 */
package com.melteno.shandianxia.mode.data;

import com.melteno.shandianxia.network.CommonResponse;

import java.util.List;

public class OrderDatailRes extends CommonResponse{
	List<OrderDetail> entry;

	public List<OrderDetail> getEntry() {
		return entry;
	}

	public void setEntry(List<OrderDetail> entry) {
		this.entry = entry;
	}
	

}
