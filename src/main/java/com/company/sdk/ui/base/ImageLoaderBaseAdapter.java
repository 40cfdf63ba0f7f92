/*
 * A list adapter base that keeps the image loader given at construction so subclasses can load
 * item images through it.
 */
package com.company.sdk.ui.base;

import android.content.Context;

import com.company.sdk.image.IImageLoader;
import com.company.sdk.ui.adapter.AkBaseAdapter;

public abstract class ImageLoaderBaseAdapter<T> extends AkBaseAdapter<T> {
    protected IImageLoader mJuImageLoader;

    public IImageLoader getImageLoader() {
        return mJuImageLoader;
    }

    public ImageLoaderBaseAdapter(Context context, IImageLoader juImageLoader) {
        super(context);
        // mContext is assigned here as well as being passed to the super constructor.
        this.mContext = context;
        this.mJuImageLoader = juImageLoader;
    }
}
