package com.company.sdk.webcustomconfig.data;

import com.company.sdk.data.EntityBase;
import com.google.gson.annotations.Expose;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 拦截扩展名信息
 * 
 */
@Table(name = "extension")
public class ExtensionInfo extends EntityBase implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/** 扩展名 */
	@Expose
	@Column(column = "extension")
	private String extension;

	/** 缓存文件过期时间 */
	@Expose
	@Column(column = "validPeriod")
	private long validPeriod;

	/** 外键 */
	@Foreign(column = "configId", foreign = "id")
	private ConfigInfo config;

	/**
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @param extension
	 *            the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * @return the validPeriod
	 */
	public long getValidPeriod() {
		return validPeriod;
	}

	/**
	 * @param validPeriod
	 *            the validPeriod to set
	 */
	public void setValidPeriod(long validPeriod) {
		this.validPeriod = validPeriod;
	}

	/**
	 * @return the config
	 */
	public ConfigInfo getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(ConfigInfo config) {
		this.config = config;
	}

}
