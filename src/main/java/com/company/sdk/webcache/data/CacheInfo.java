/*
 * Holds one row of the "cache" table: the canonical key that names the entry's files, its stored
 * size and expiry time, and a valid period that is serialized but never persisted.
 */
package com.company.sdk.webcache.data;

import com.company.sdk.data.EntityBase;
import com.google.gson.annotations.Expose;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * 缓存文件描述
 *
 */
@Table(name = "cache")
public class CacheInfo extends EntityBase {
    /**
     * cache文件的canonicalKey
     */
    @Column(column = "canonicalKey")
    @Expose
    private String canonicalKey;

    /**
     * 缓存文件大小
     */
    @Column(column = "fileSize")
    @Expose
    private long fileSize;

    /**
     * 缓存文件的过期时间
     */
    @Column(column = "expirationtime")
    @Expose
    private long expirationtime;

    /**
     * 缓存文件的有效期（不存入数据库）
     */
    @Transient
    @Expose
    private long validPeriod;

    public String getCanonicalKey() {
        return canonicalKey;
    }

    public void setCanonicalKey(String canonicalKey) {
        this.canonicalKey = canonicalKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Expiry in epoch milliseconds: CacheDB.deleteAllExpiration removes rows whose value is below
     * System.currentTimeMillis().
     */
    public long getExpirationtime() {
        return expirationtime;
    }

    public void setExpirationtime(long expirationtime) {
        this.expirationtime = expirationtime;
    }

    public long getValidPeriod() {
        return validPeriod;
    }

    public void setValidPeriod(long validPeriod) {
        this.validPeriod = validPeriod;
    }

}
