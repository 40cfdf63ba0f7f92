/*
 * Android service that uploads statistics logs in rounds and returns no binder. Each start command
 * builds a StatisticsUtil and a listener, then runs the first syncUploadLog call in an AsyncTask.
 * When the listener reports that more work remains, it starts another round only on WIFI and while
 * BackgroundProcessService.isBackground returns true; otherwise it stops the service.
 * START_REDELIVER_INTENT asks the system to restart the service with the same intent if it is
 * killed.
 */
package com.company.sdk.statistics.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.company.sdk.statistics.util.StatisticsUtil;
import com.company.sdk.util.NetworkUtil;
import com.company.sdk.webcache.service.BackgroundProcessService;

public class StatisticsService extends Service {

	private StatisticsUtil.UploadListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final StatisticsUtil util= new StatisticsUtil(getApplicationContext());
		Log.e("------StatisticsService_onStartCommand","onStartCommand");
		// The field is replaced on each start command, and later rounds pass this same listener
		// back in.
		listener = new StatisticsUtil.UploadListener() {
			@Override
			public void isContinueUpload(boolean isContinue) {
				Log.e("------StatisticsService_isContinueUpload",""+isContinue);
				if (isContinue) {
					 if (NetworkUtil.getCurrentNetworkType(getApplicationContext()).equalsIgnoreCase("WIFI")
								&& BackgroundProcessService.isBackground(getApplicationContext())) {
						 // This round runs on whichever thread invoked the callback. If either
						 // condition fails, no more rounds start, and the service is not stopped
						 // here.
						 util.syncUploadLog(false, listener);
					}
				} else {
					stopSelf();
				}
			}
		};
		new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				util.syncUploadLog(false, listener);
				return null;
			}
		}.execute();
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
