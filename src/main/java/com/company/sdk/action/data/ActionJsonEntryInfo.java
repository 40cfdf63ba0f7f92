/*
 * Row of the "action" table, mapped by the xutils annotations, which also serves as the entry type
 * Gson fills from the activity-list response. Fields marked @Column become table columns and
 * @Transient ones are not stored. The string startTime and endTime are transient and exposed,
 * while the stored times are longs in startTimeDB and endTimeDB with no @Expose; nothing in this
 * class converts between the two forms.
 */
package com.company.sdk.action.data;

import com.company.sdk.data.EntityBase;
import com.google.gson.annotations.Expose;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * desc : 活动快照数据
 */
@Table(name = "action")
public class ActionJsonEntryInfo extends EntityBase implements Serializable {

	/**
	 * Fixed serialisation version for the Serializable form of an entry.
	 */
	private static final long serialVersionUID = 1L;
	@Expose
	@Column(column = "click")
	private String click;
	@Column(column = "startTimeDB")
	private long startTimeDB;
	@Column(column = "endTimeDB")
	private long endTimeDB;
	
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public float getLiveTime() {
		return liveTime;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	@Expose
	@Transient
	private String startTime;
	
	@Expose
	@Transient
	private String endTime;
	
	/**
	 * Stored as a float column; it defaults to 0 when the response or row gives no value.
	 */
	@Expose
	@Column(column = "liveTime")
	private float liveTime;
	
	
	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	@Expose
	@Column(column = "workflowName")
	private String workflowName;
	/**
	 * The URL that ActionUtil passes to ActionCacheManager.downloadRes when prefetching on Wi-Fi.
	 */
	@Expose
	@Column(column = "image")
	private String image;
	@Expose
	@Column(column = "targetCity")
	private String targetCity;
	@Expose
	@Column(column = "url")
	private String url;
	/**
	 * Exposed and stored beside image; nothing in this class derives it from image, so it holds
	 * whatever the response or a setter gives.
	 */
	@Expose
	@Column(column = "canonicalImage")
    private String canonicalImage;
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTargetCity() {
		return targetCity;
	}

	public void setTargetCity(String targetCity) {
		this.targetCity = targetCity;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getStartTimeDB() {
		return startTimeDB;
	}

	public void setStartTimeDB(long startTimeDB) {
		this.startTimeDB = startTimeDB;
	}

	public long getEndTimeDB() {
		return endTimeDB;
	}

	public void setEndTimeDB(long endTimeDB) {
		this.endTimeDB = endTimeDB;
	}
    public String getCanonicalImage() {
		return canonicalImage;
	}

	public void setCanonicalImage(String canonicalImage) {
		this.canonicalImage = canonicalImage;
	}

	public void setLiveTime(float liveTime) {
		this.liveTime = liveTime;
	}
}
