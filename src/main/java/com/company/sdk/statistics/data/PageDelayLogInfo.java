/*
 * Gson-exposed, serializable record of how long one page took, holding a page tag and its delay in
 * milliseconds stored as a string.
 */
package com.company.sdk.statistics.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 
 * 页面耗时信息
 * 
 * 
 */
public class PageDelayLogInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	/** 页面唯一标识 */
	@Expose
	private String pTag;
	/** 页面耗时,毫秒为单位 */
	@Expose
	private String delay;

	public String getpTag() {
		return pTag;
	}

	public void setpTag(String pTag) {
		this.pTag = pTag;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

}
