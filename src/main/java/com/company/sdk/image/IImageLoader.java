/*
 * Contract for an image loader: lifecycle and load-pause calls, binding a URL to an ImageView's
 * image or a View's background with a boolean result, plus pluggable hooks for load callbacks and
 * URL rewriting.
 */
package com.company.sdk.image;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public interface IImageLoader {

	void resume();
	void pause();
	void destroy();

	void pauseLoad();
	void resumeLoad();

	boolean setImageDrawable(String url, ImageView imageView);
	boolean setBackgroundDrawable(String url,View view);

	void setImageListener(IImageLoader.ImageListener imageListener);
	void setUrlConvertor(IImageLoader.UrlConvertor urlConvertor);

	void stop();
	void start();
	void init();

    interface ImageListener {
        boolean onImageLoadSuccess(String url, Drawable drawable, View view, boolean background);

        boolean onImageLoadFail(String url, View view, boolean background);
    }

    interface UrlConvertor {
        String convert(String url);
    }

}
