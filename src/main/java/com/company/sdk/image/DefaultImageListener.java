/*
 * A listener that handles nothing and returns false from both callbacks; InstanceHolder keeps one
 * shared instance in a public static field that callers may replace.
 */
package com.company.sdk.image;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DefaultImageListener implements IImageLoader.ImageListener {

    public DefaultImageListener() {
    }

    public boolean onImageLoadSuccess(String url, Drawable resource, View view, boolean isBackgroundDrawable) {
        return false;
    }

    public boolean onImageLoadFail(String url, View view, boolean isBackgroundDrawable) {
        return false;
    }

    public static class InstanceHolder {
        public static IImageLoader.ImageListener sImageListener = new DefaultImageListener();

        public InstanceHolder() {
        }
    }
}
