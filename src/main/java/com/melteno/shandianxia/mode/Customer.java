/*
 * Serializable record of a buyer's phone and nickname, with plain accessors that store whatever
 * they are given, null included.
 */
package com.melteno.shandianxia.mode;

import java.io.Serializable;

/**
 * 下单的顾客.
 */
public class Customer implements Serializable {

    private String phone;
    private String buyerNick;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBuyerNick() {
        return buyerNick;
    }

    public void setBuyerNick(String buyerNick) {
        this.buyerNick = buyerNick;
    }
}
