/*
 * Serializable record of one ordered item: id, name, unit price, quantity, picture URL, total,
 * property text, unit and pay type, with plain accessors and no checks.
 */
package com.melteno.shandianxia.mode;

import java.io.Serializable;

/**
 * 订单里的一件商品 (prices in fen).
 */
public class Goods implements Serializable {

    /**
     * itemId, totalPrice and payType have setters but no getters here, so within this class only
     * serialization carries them onward.
     */
    private long itemId;
    private String itemName;
    private long itemPrice;
    private int buyAmount;
    private String itemPicUrl;
    /**
     * Stored as given; nothing here derives it from itemPrice times buyAmount.
     */
    private long totalPrice;
    private String property;
    private String unit;
    private int payType;

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public long getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(long itemPrice) {
        this.itemPrice = itemPrice;
    }

    public int getBuyAmount() {
        return buyAmount;
    }

    public void setBuyAmount(int buyAmount) {
        this.buyAmount = buyAmount;
    }

    public String getItemPicUrl() {
        return itemPicUrl;
    }

    public void setItemPicUrl(String itemPicUrl) {
        this.itemPicUrl = itemPicUrl;
    }

    public void setTotalPrice(long totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }
}
