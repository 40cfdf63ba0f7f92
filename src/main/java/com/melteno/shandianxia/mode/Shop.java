/*
 * Serializable shop record with id, name, address, phone and type, each with a plain getter and
 * setter and no checks.
 */
package com.melteno.shandianxia.mode;

import java.io.Serializable;

/**
 * 店铺. shopType 1 is a Taobao shop.
 */
public class Shop implements Serializable {

    /**
     * Zero until set, like shopType, because Java defaults numeric fields to zero.
     */
    private long shopId;
    private String shopName;
    private String shopAddress;
    private String shopPhone;
    private int shopType;

    public long getShopId() {
        return shopId;
    }

    public void setShopId(long shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getShopPhone() {
        return shopPhone;
    }

    public void setShopPhone(String shopPhone) {
        this.shopPhone = shopPhone;
    }

    public int getShopType() {
        return shopType;
    }

    public void setShopType(int shopType) {
        this.shopType = shopType;
    }
}
