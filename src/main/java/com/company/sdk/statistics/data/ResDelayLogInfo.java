/*
 * Gson-exposed, serializable record of how long one resource took, holding a resource tag and its
 * delay in milliseconds stored as a string.
 */
package com.company.sdk.statistics.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 
 * 资源耗时信息
 * 
 * 
 */
public class ResDelayLogInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	/** 资源唯一标识 */
	@Expose
	private String resTag;
	/** 资源耗时,毫秒为单位 */
	@Expose
	private String delay;

	public String getResTag() {
		return resTag;
	}

	public void setResTag(String resTag) {
		this.resTag = resTag;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

}
