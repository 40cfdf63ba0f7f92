/*
 * Declares two entry points for attaching an empty-state view.
 */
package com.melteno.shandianxia.view;

import android.view.View;

public interface EmptyViewMethodAccessor {
    
    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
