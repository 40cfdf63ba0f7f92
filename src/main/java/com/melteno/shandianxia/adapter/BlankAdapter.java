/*
 * Holds four integer resource ids, one for an image, two for tip texts and one for a button, as a
 * plain bean with getters and setters and no logic; each id is 0 until it is set.
 */
package com.melteno.shandianxia.adapter;

public class BlankAdapter{
    private int imageResId;
    private int tip1ResId;
    private int tip2ResId;
    private int btnResId;


    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public int getTip1ResId() {
        return tip1ResId;
    }

    public void setTip1ResId(int tip1ResId) {
        this.tip1ResId = tip1ResId;
    }

    public int getTip2ResId() {
        return tip2ResId;
    }

    public void setTip2ResId(int tip2ResId) {
        this.tip2ResId = tip2ResId;
    }

    public int getBtnResId() {
        return btnResId;
    }

    public void setBtnResId(int btnResId) {
        this.btnResId = btnResId;
    }
}
