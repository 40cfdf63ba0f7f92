/*
 * Callback that OrderManager invokes with a type id and shared content.
 */
package com.melteno.shandianxia.mode;

import com.melteno.shandianxia.manager.OrderManager;

public interface OrderContentListener {
    public void onContentChanged(int id, OrderManager.ObservedContent content);
}
