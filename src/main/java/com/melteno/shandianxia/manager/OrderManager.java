/*
 * Keeps one listener per integer type key and pushes ObservedContent to them, and holds the
 * workspace fragment so other code can switch its tab. Listeners are added with
 * registerOrderObserver; notifyOrderChanged then reaches one type (plus its paired type), while
 * notifyAll reaches every registered listener. All state lives in a single instance reached
 * through getInstance, so every caller shares the same map and workspace.
 */
package com.melteno.shandianxia.manager;

import com.melteno.shandianxia.fragment.WorkspaceFragment;
import com.melteno.shandianxia.mode.OrderContentListener;
import com.melteno.shandianxia.util.L;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderManager {
    /**
     * Keyed by type; registering a type a second time replaces the earlier listener.
     */
    private Map<Integer, OrderContentListener> mObserverMap = new HashMap<Integer, OrderContentListener>();
    private WorkspaceFragment mWorkspace;

    public static class ObservedContent {
        public int orderAmount;
        public int beanAmount;
        public boolean isBind = true;
        public boolean isOnLine = true;
        /**
         * A freshly built instance has every flag at its initializer value, and clear() restores
         * the four boolean flags to these same values.
         */
        public boolean needRefresh = false;
        public boolean isNetAvailable = true;
        public int forceDispatch;

        /**
         * Only the boolean flags are reset; orderAmount, beanAmount and forceDispatch keep
         * whatever was last assigned.
         */
        public void clear() {
            isBind = true;
            isOnLine = true;
            needRefresh = false;
            isNetAvailable = true;
        }
    }

    /**
     * Holder class: the JVM initializes it, and so creates the instance, on the first call to
     * getInstance.
     */
    private static class OrderManagerInstance {
        static OrderManager instance = new OrderManager();
    }

    public static OrderManager getInstance() {
        return OrderManagerInstance.instance;
    }

    public void registerOrderObserver(int type, OrderContentListener observer) {
        mObserverMap.put(type, observer);
    }

    /**
     * If no listener is registered for type, only an error is logged and the paired listener is
     * not called either.
     */
    public void notifyOrderChanged(int type, ObservedContent content) {
        OrderContentListener ob = mObserverMap.get(type);

        if (ob == null) {
            L.e("notify id:" + type + " is wrong, get null!");
        } else {
            ob.onContentChanged(type, content);
            // types 1 and 2 are paired: also notify the other one
            OrderContentListener observer = null;
            if (type == 2) {
                observer = mObserverMap.get(1);
            } else if (type == 1) {
                observer = mObserverMap.get(2);
            }
            if (observer != null) {
                // The partner receives the original type, not its own key: notifying type 2 calls
                // listener 1 with id 2.
                observer.onContentChanged(type, content);
            }
        }
    }

    /**
     * Every registered listener gets its own key as id and the same content object; HashMap gives
     * no defined call order.
     */
    public void notifyAll(ObservedContent content) {
        Iterator iter = mObserverMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            int id = (Integer) entry.getKey();
            OrderContentListener listener = (OrderContentListener) entry.getValue();
            listener.onContentChanged(id, content);
        }
    }

    public void setWorkspace(WorkspaceFragment workspace) {
        mWorkspace = workspace;
    }

    /**
     * Does nothing until setWorkspace has been given a non-null fragment.
     */
    public void setCurrentWorkspaceItem(int item) {
        if (mWorkspace != null) {
            mWorkspace.setTabSelection(item);
        }
    }

}
