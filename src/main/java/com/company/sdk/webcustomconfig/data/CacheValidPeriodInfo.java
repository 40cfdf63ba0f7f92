package com.company.sdk.webcustomconfig.data;

import com.company.sdk.data.EntityBase;
import com.google.gson.annotations.Expose;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 缓存文件及其存活时间信息
 * 
 */
@Table(name = "cachevalidperiod")
public class CacheValidPeriodInfo extends EntityBase implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The database mapper and Gson create rows through this no-argument constructor.
	 */
	public CacheValidPeriodInfo() {
	}

	/** 规范化URL key */
	@Column(column = "canonicalKey")
	@Expose
	private String canonicalKey;

	/** 规范化URL */
	@Column(column = "url")
	@Expose
	private String url;

	/** 过期时间 */
	@Column(column = "expirationtime")
	@Expose
	private long expirationtime;

	/**
	 * @return the canonicalKey
	 */
	public String getCanonicalKey() {
		return canonicalKey;
	}

	/**
	 * @param canonicalKey
	 *            the canonicalKey to set
	 */
	public void setCanonicalKey(String canonicalKey) {
		this.canonicalKey = canonicalKey;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the expirationtime
	 */
	public long getExpirationtime() {
		return expirationtime;
	}

	/**
	 * @param expirationtime
	 *            the expirationtime to set
	 */
	public void setExpirationtime(long expirationtime) {
		this.expirationtime = expirationtime;
	}

}
