/*
 * Declares how an activity supplies image loaders, optionally keyed by container id.
 */
package com.company.sdk.ui;

import com.company.sdk.image.IImageLoader;

public interface IActivityInterface {
    IImageLoader getImageLoader(boolean manualFinish);

    IImageLoader getImageLoader(String containerId, boolean manualFinish);
}
