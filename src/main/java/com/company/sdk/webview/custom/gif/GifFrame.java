/*
 * Holds one GIF frame image and its delay, with frames chained through nextFrame into a singly
 * linked sequence.
 */
package com.company.sdk.webview.custom.gif;

import android.graphics.Bitmap;

/**
 * 保存单帧图像的数据
 */

public class GifFrame {

    /**
     * 下一帧
     */
    public GifFrame nextFrame = null;

    /**
     * 帧图片
     */
    public Bitmap image;
    /**
     * 该帧的延迟
     */
    public int delay;

    /**
     * 初始化数据
     */
    public GifFrame(Bitmap image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
