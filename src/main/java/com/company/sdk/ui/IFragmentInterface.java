/*
 * Declares how a fragment supplies image loaders per container, releases them by id, and holds an
 * externally supplied loader.
 */
package com.company.sdk.ui;

import com.company.sdk.image.IImageLoader;

public interface IFragmentInterface {

    IImageLoader getImageLoader(String containerId, boolean manualFinish);

    IImageLoader getJuImageLoader(boolean manualFinish);

    void releaseImageLoader(String containerId);

    void setOutterImageLoader(IImageLoader outterImageLoader);

    IImageLoader getOutterImageLoader();
}
