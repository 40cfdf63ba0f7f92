/*
 * Sets up process-wide services at start: the web cache globals, the JS preferences store, push
 * registration (main process only), push keys copied from the manifest meta-data, and UserConfig.
 * It also keeps a list of activities that others add to, so they can be finished together or from
 * the end. A registered connectivity receiver passes every network change to OrderManager
 * observers as a refresh request.
 */
package com.melteno.shandianxia.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.company.sdk.webcache.common.Globals;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.util.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

public class OneApplication extends Application {
	/**
	 * Activities in the order they were added; only finishSpecified and finishAll remove entries.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	public List<Activity> getMainAct()
	{
		return activities;
	}
	public void addActivity(Activity act) {
		activities.add(act);
	}

	/**
	 * Finishes the last num activities, and only when more than num are listed. E.g. size 5 and
	 * num 2 give index 2, so i runs 4 then 3. Walking backward keeps the indices still to visit
	 * valid after remove(i). An entry that is already finishing is skipped and stays in the list.
	 */
	public void finishSpecified(int num) {
		if (activities.size() > num) {
			int index = activities.size() - num - 1;
			// 从末尾向前遍历，避免删除元素时影响遍历
			for (int i = activities.size() - 1; i > index; i--) {
				Activity act = activities.get(i);
				if (!act.isFinishing()) {
					act.finish();
					activities.remove(i);
				}
			}
		}
	}

	/**
	 * Finishes every entry that is not null and not already finishing, then empties the list.
	 */
	public void finishAll() {
		for (int i = 0; i < activities.size(); i++) {
			if (activities.get(i) != null && !activities.get(i).isFinishing())
			{
				activities.get(i).finish();
			}
		}
		if (!activities.isEmpty())
			activities.clear();
	}

    protected SharedPreferences mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor ;
	// 推送
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private NetworkChangeListener mNetWorkListener;
	@Override
	public void onCreate() {
		super.onCreate();
		Globals.init(this);
        initJsSharedPreferences();
		// Application.onCreate runs in every process of the app, so push registration is limited
		// to the main one.
		if (shouldInit()) {
			MiPushClient.registerPush(this, APP_ID, APP_KEY);
		}

		setAppkey();

		UserConfig.getInstance().init(getApplicationContext());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetWorkListener = new NetworkChangeListener();
		registerReceiver(mNetWorkListener , intentFilter);
	}

    private boolean initJsSharedPreferences() {
        if (mJsSharedPreferences == null) {
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(this.getApplicationContext());
            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();
        }
        return true;
    }

	/**
	 * The main process is the one whose name equals the package name; this returns true only when
	 * that entry has this process's pid.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		boolean isMainProcess = false;
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				isMainProcess = true;
				break;
			}
		}
		return isMainProcess;
	}

	/**
	 * Copies the push key and secret from manifest meta-data into the JS preferences; if reading
	 * fails, for example with no meta-data, the exception is printed and nothing is stored.
	 */
	private void setAppkey() {
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			String appKey = appInfo.metaData.getString("PUSH_APPKEY");
			String appSecret = appInfo.metaData.getString("PUSH_APPSECRET");

			mJsEditor.putString("appKey", appKey);
			mJsEditor.putString("appSecret", appSecret);
            mJsEditor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(mNetWorkListener);
    }

    /**
     * Static, so it holds no reference to the application; each connectivity broadcast becomes a
     * refresh request that carries the current network availability.
     */
    private static class NetworkChangeListener extends BroadcastReceiver {
        private static final String NETWORK_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isAvailable = Utils.isNetworkAvailable(context);

            OrderManager.ObservedContent ob = new OrderManager.ObservedContent();
            ob.isNetAvailable = isAvailable;
            ob.needRefresh = true;

            // 刷新列表
            OrderManager.getInstance().notifyAll(ob);
        }
    }


    // 更新应用
	public final static String baseUrl_appcheck = "http://daily.shop.example/msgcenter/appcheck";
	public final static String baseUrl_msgack = "http://daily.shop.example/msgcenter/msgack";
}
