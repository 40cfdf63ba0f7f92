/*
 * Fetches the list of activity entries for the device's location, replaces the local database
 * snapshot with it and, on Wi-Fi, prefetches each entry's image through the ActionCacheManager
 * singleton. asyncGetActionListByDelay polls with a Timer until a location is known and then calls
 * getActionList once. On a successful response, cached files for expired entries are deleted by
 * canonical key, the table is cleared, the new list is inserted and the images are downloaded on a
 * new thread.
 */
package com.company.sdk.action;

import android.content.Context;

import com.company.sdk.action.data.ActionJsonEntryInfo;
import com.company.sdk.action.data.ActionJsonInfo;
import com.company.sdk.action.db.ActionDB;
import com.company.sdk.statistics.util.StatisticsUtil;
import com.company.sdk.util.GsonUtil;
import com.company.sdk.util.NetworkUtil;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webview.util.NetWork;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActionUtil {
    private Context ctx;
	private HttpUtils httpUtils;

	public ActionUtil(Context ctx) {
		this.ctx=ctx;
		httpUtils = new HttpUtils();
	}
	/**
	 * The base query ends with '&' so the lnd and lad parameters can be appended directly.
	 */
	private static final String URL = "http://www.shop.example/content/delivery?resourceCode=start&isall=true&";
	public void getActionList(String lng,String lat) {
		httpUtils.send(HttpRequest.HttpMethod.GET, URL+"lnd="+lng+"&lad="+lat,
				new RequestCallBack<String>() {					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String jsonStr = responseInfo.result;
						Gson gson = GsonUtil.getGsonInstance();
						ActionJsonInfo actionInfo = null;
						try {
							actionInfo = gson.fromJson(jsonStr, ActionJsonInfo.class);
						} catch (JsonParseException e) {
							// A parse error is only printed; actionInfo stays null and the
							// response is ignored.
							e.printStackTrace();
						}
						if (actionInfo != null) {
							if (actionInfo.isStatus()) {
								ActionDB actionDB = new ActionDB(Globals.getDBName());
								// The expired keys are read before clear(), because clearing
								// removes the rows needed to know which cached files to delete.
								List<String> list=actionDB.getExpireActionList();
								for(int i=0;i<list.size();i++)
								{	
									ActionCacheManager.getInstance().deleteByCanonicalKey(list.get(i));
								}
								actionDB.clear();//先删除本地快照
								final List<ActionJsonEntryInfo> actionList = actionInfo.getEntry();
								actionDB.insertList(actionList);
								String network = NetworkUtil.getCurrentNetworkType(ctx);
								// On any other network the snapshot is still stored but no images
								// are fetched.
								if(network!=null&&network.equalsIgnoreCase("WIFI")){							
									// A separate thread keeps the downloads off the callback
									// thread; in sync mode each downloadRes blocks until its image
									// is fetched, so images come in list order.
									new Thread()
									{
										@Override
										public void run() {
											for(int i=0;i<actionList.size();i++)
											{	
												ActionCacheManager.getInstance().downloadRes(actionList.get(i).getImage());
											}	
										}
									}.start();
								}
							}
						}

					}

					// Failures are dropped with no retry; the timer has already stopped by then.
					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});		
	}
	
	
	public void asyncGetActionListByDelay()
	{
		final Timer timer = new Timer();
		// Example: if the location arrives at 13 s, the task runs at 10, 12 and 14 s, sends the
		// request on the 14 s run and cancels the timer.
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {			
		  		    boolean isAvailable = NetWork.isAvailable(ctx);
		  		  if(!isAvailable)
		  		  {
		  			timer.cancel();
		  		  }else
		  		  {
		  		    // Zero means no location yet; both coordinates must be nonzero, so a position
		  		    // with either value exactly 0 never sends a request.
		  		    if(StatisticsUtil.lat!=0&&StatisticsUtil.lng!=0){
						getActionList(StatisticsUtil.lng+"",StatisticsUtil.lat+"");
						timer.cancel();// 如果任务执行完成，需手动停止timer计时器
					}
		  		  }
		  		  
			}
		};
		// First run after 10000 ms, then every 2000 ms until one of the cancel calls stops it.
		timer.schedule(task, 10000, 2000);
	}
}
