package com.company.sdk.preload;

import com.company.sdk.util.NetworkUtil;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcustomconfig.webcache.ConfigWebResourceCacheManager;
import com.company.sdk.webview.util.NetWork;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PreLoadWebResourceCacheManager {

    private List<String> cacheFilelist;
    private int curPreLoadIndex;

    public static PreLoadWebResourceCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final PreLoadWebResourceCacheManager INSTANCE = new PreLoadWebResourceCacheManager();
    }

    /**
     * Nulling the old field first has no effect, because it is overwritten on the next line
     * anyway.
     */
    public void setCacheFilelist(List<String> cacheFilelist) {

        if (this.cacheFilelist != null) {
            this.cacheFilelist = null;
        }

        this.cacheFilelist = cacheFilelist;
    }

    private Timer timer = new Timer();

    /**
     * Starts only on WIFI and with files to load. The timer then fires every 1500 ms with no
     * initial delay.
     */
    public void startPreLoad() {

        boolean isAvailable = NetWork.isAvailable(Globals.getGlobalContext());
        // A config without a file list (null or empty) has nothing to preload, and the first tick
        // would fail on get(0).
        if (isAvailable && cacheFilelist != null && !cacheFilelist.isEmpty()) {
            String currentNetWork = NetworkUtil.getCurrentNetworkType(Globals.getGlobalContext());
            if (currentNetWork != null && currentNetWork.equalsIgnoreCase("WIFI")) {

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (!NetWork.isAvailable(Globals.getGlobalContext())) {
                            timer.cancel();
                        } else {
                            // The network type is read again on each tick; off WIFI the preload
                            // stops.
                            String netWork = NetworkUtil.getCurrentNetworkType(Globals.getGlobalContext());
                            if (netWork == null || !netWork.equalsIgnoreCase("WIFI")) {
                                timer.cancel(); // 取消定时器
                                return;
                            }

                            // keep going through the list until one file is actually fetched from the network
                            boolean bResult = ConfigWebResourceCacheManager.getInstance().downloadWebRes(true,
                                    cacheFilelist.get(curPreLoadIndex));
                            // Stops after the first successful download or when the list runs out;
                            // the index is left just past the file that was fetched.
                            while (!bResult && curPreLoadIndex <= cacheFilelist.size() - 1) {
                                bResult = ConfigWebResourceCacheManager.getInstance().downloadWebRes(true,
                                        cacheFilelist.get(curPreLoadIndex));
                                curPreLoadIndex++;
                            }
                            // Once the list is used up the timer stops; the next startPreLoad
                            // schedules on a new Timer.
                            if (curPreLoadIndex > cacheFilelist.size() - 1) {
                                timer.cancel(); // 取消定时器
                            }

                        }

                    }
                };
                // A cancelled Timer cannot be scheduled again, so each start takes a new one and
                // begins at the head of the list.
                timer.cancel();
                timer = new Timer();
                curPreLoadIndex = 0;
                timer.schedule(task, 0, 1500);
            }
        }

    }

}
