/*
 * UI callbacks for the refresh stages (reset, prepare, begin and complete) plus position changes,
 * which also receive the touch state, a status byte and the indicator.
 */
package com.company.cube.views.ptr;

import com.company.cube.views.ptr.indicator.PtrIndicator;

public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
