/*
 * Callback reporting a GIF parse status and the frame index it concerns.
 */
package com.company.sdk.webview.custom.gif;

public interface GifAction {
    void parseOk(boolean parseStatus, int frameIndex);
}
