/*
 * Holds one webview configuration in two forms: Gson fills it from JSON through the @Expose
 * fields, and xUtils maps it to the "configall" table through the @Column fields. Config.varSet
 * reads every getter to set up its fields and rules. The extensions list is @Transient, so it is
 * filled from JSON but is not a column of this table. ExtensionInfo rows point back to this
 * entity's id through their configId column, and extensiondbs loads those rows on demand.
 */
package com.company.sdk.webcustomconfig.data;

import com.company.sdk.data.EntityBase;
import com.google.gson.annotations.Expose;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.FinderLazyLoader;

import java.io.Serializable;
import java.util.List;

/**
 * webview配置信息<br>
 * 
 * 
 */
@Table(name = "configall")
public class ConfigInfo extends EntityBase implements Serializable {
	private static final long serialVersionUID = 1L;

	/* 需要预加载缓存的文件列表 */
	@Expose
	@Column(column = "cacheFilelist")
	private List<String> cacheFilelist;
	/** 头部背景色 */
	@Expose
	@Column(column = "headerBgColor")
	private String headerBgColor;
	/** 头部文字颜色 */
	@Expose
	@Column(column = "headerTextColor")
	private String headerTextColor;
	/** 下拉刷新背景色 */
	@Expose
	@Column(column = "pullRefreshBgColor")
	private String pullRefreshBgColor;
	/** 缓存开关 */
	@Expose
	@Column(column = "cacheOn")
	private boolean cacheOn;
	/** 缓存白名单 */
	@Expose
	@Column(column = "cacheWhitelist")
	private List<String> cacheWhitelist;
	/** 缓存黑名单 */
	@Expose
	@Column(column = "cacheBlacklist")
	private List<String> cacheBlacklist;
	/** 拦截白名单 */
	@Expose
	@Column(column = "interceptWhitelist")
	private List<String> interceptWhitelist;
	/** 扩展名列表，不存到数据库 */
	@Expose
	@Transient
	private List<ExtensionInfo> extensions;
	/** 数据型lazyloader **/
	@Finder(targetColumn = "configId", valueColumn = "id")
	private FinderLazyLoader<ExtensionInfo> extensiondbs;

	/**
	 * @return the cacheOn
	 */
	public boolean isCacheOn() {
		// A missing "cacheOn" key in the JSON leaves this false, the Java default, so caching is
		// off.
		return cacheOn;
	}

	/**
	 * @param cacheOn
	 *            the cacheOn to set
	 */
	public void setCacheOn(boolean cacheOn) {
		this.cacheOn = cacheOn;
	}

	/**
	 * @return the cacheWhitelist
	 */
	public List<String> getCacheWhitelist() {
		return cacheWhitelist;
	}

	/**
	 * @param cacheWhitelist
	 *            the cacheWhitelist to set
	 */
	public void setCacheWhitelist(List<String> cacheWhitelist) {
		this.cacheWhitelist = cacheWhitelist;
	}

	/**
	 * @return the cacheBlacklist
	 */
	public List<String> getCacheBlacklist() {
		return cacheBlacklist;
	}

	/**
	 * @param cacheBlacklist
	 *            the cacheBlacklist to set
	 */
	public void setCacheBlacklist(List<String> cacheBlacklist) {
		this.cacheBlacklist = cacheBlacklist;
	}

	/**
	 * @return the interceptWhitelist
	 */
	public List<String> getInterceptWhitelist() {
		return interceptWhitelist;
	}

	/**
	 * @param interceptWhitelist
	 *            the interceptWhitelist to set
	 */
	public void setInterceptWhitelist(List<String> interceptWhitelist) {
		this.interceptWhitelist = interceptWhitelist;
	}

	/**
	 * @return the extensions
	 */
	public List<ExtensionInfo> getExtensions() {
		// In Config this list becomes the semicolon-joined extension string; a null or empty list
		// gives "".
		return extensions;
	}

	/**
	 * @param extensions
	 *            the extensions to set
	 */
	public void setExtensions(List<ExtensionInfo> extensions) {
		this.extensions = extensions;
	}

	/**
	 * @return the extensiondbs
	 */
	public FinderLazyLoader<ExtensionInfo> getExtensiondbs() {
		// The lazy loader finds ExtensionInfo rows whose configId equals this entity's id; it has
		// no @Expose, so Gson leaves it out.
		return extensiondbs;
	}

	/**
	 * @param extensiondbs
	 *            the extensiondbs to set
	 */
	public void setExtensiondbs(FinderLazyLoader<ExtensionInfo> extensiondbs) {
		this.extensiondbs = extensiondbs;
	}

	/**
	 * saveNewConfigToDB hands this list to the preload manager before saving, and Config keeps it
	 * through varReset.
	 */
	public List<String> getCacheFilelist() {
		return cacheFilelist;
	}

	public void setCacheFilelist(List<String> cacheFilelist) {
		this.cacheFilelist = cacheFilelist;
	}

	/**
	 * Color values are passed on as stored, and Config keeps them through varReset.
	 */
	public String getHeaderBgColor() {
		return headerBgColor;
	}

	public void setHeaderBgColor(String headerBgColor) {
		this.headerBgColor = headerBgColor;
	}

	public String getHeaderTextColor() {
		return headerTextColor;
	}

	public void setHeaderTextColor(String headerTextColor) {
		this.headerTextColor = headerTextColor;
	}

	public String getPullRefreshBgColor() {
		return pullRefreshBgColor;
	}

	public void setPullRefreshBgColor(String pullRefreshBgColor) {
		this.pullRefreshBgColor = pullRefreshBgColor;
	}

}
