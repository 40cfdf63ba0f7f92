/*
 * Callbacks that decide whether a pull may start a refresh, and then run it.
 */
package com.company.cube.views.ptr;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);
    void onRefreshBegin(final PtrFrameLayout frame);
}
