/*
 * Records usage events as rows in a local statistics database, then uploads them in batches to a
 * log server. insertLog stamps each event with the static location fields, the app version and the
 * network state. syncUploadLog reads up to five pages of rows, attaching device data from the
 * static udid and UA. It writes them as JSON, zips the file and posts it. The rows are deleted
 * only after the server answers with "OK". Uploads run either on a repeating Timer while on WIFI
 * (asyncUploadLogByDelay) or once in the background, repeating until a short batch
 * (manualUploadLog).
 */
package com.company.sdk.statistics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.company.sdk.statistics.data.AreaInfo;
import com.company.sdk.statistics.data.DevInfo;
import com.company.sdk.statistics.data.StatisticsInfo;
import com.company.sdk.statistics.data.UserInfo;
import com.company.sdk.statistics.db.StatisticsDB;
import com.company.sdk.util.GsonUtil;
import com.company.sdk.util.NetworkUtil;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webview.util.NetWork;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StatisticsUtil {

	private StatisticsDB statisticsDB;

	private static final int BUFFER = 2048;

	/**
	 * Rows read per database page; with READ_TIME pages, one upload carries at most 100 * 5 = 500
	 * rows.
	 */
	private static final int DAO_LIMIT = 100;

	private static final String orgName = "logjson.json";
	private static final String zipName = "logzip.zip";

	private static final String LOG_URL = "https://log-server.example/appstat/log/upload";

	private Context ctx;
	/**
	 * Ids of the rows packed into the current zip; the success callback deletes exactly these
	 * rows, so it must not change between packing and the server reply.
	 */
	private List<Integer> idList;
	private Timer timer;
	/**
	 * Maximum number of pages read per upload.
	 */
	private static final int READ_TIME = 5;

	/**
	 * Storage helper for the raw JSON (orgName) and the zip (zipName); both paths come from
	 * getStoragePath.
	 */
	private com.company.sdk.webcache.common.util.FileUtil fileUtil;

	/**
	 * These static fields are shared by every instance and set from outside. insertLog reads city,
	 * lat and lng at the time of each event, and getDevInfo reads udid and UA when rows are read
	 * for upload.
	 */
	public static double lng;
	public static double lat;
	public static String city;
	public static String UA = "";
	public static String udid = "";
	/**
	 * Static lock, so uploads from any instance are serialized, even though each instance has its
	 * own database handle and idList.
	 */
	private static final Object syncObj = new Object();

	/**
	 * Each instance opens its own StatisticsDB under Globals.getDBName() and its own file helper
	 * on the "stalog" location.
	 */
	public StatisticsUtil(Context ctx) {
		this.ctx = ctx;
		statisticsDB = new StatisticsDB(ctx, Globals.getDBName());
		fileUtil = new com.company.sdk.webcache.common.util.FileUtil("stalog");
		idList = new ArrayList<Integer>();
		timer = new Timer();
	}	

	/**
	 * Returns null when the package manager cannot find this package, so the event's version is
	 * then null.
	 */
	private String getCurVersionName() {
		String versionName = null;
		String packagename = ctx.getPackageName();

		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					packagename, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;

	}

	/**
	 * Builds one event row and inserts it immediately. Area and user are stored as JSON strings,
	 * and a null or empty phone is stored as "0".
	 */
	public void insertLog(String phone, String tagKey, String tagValue) {

		if (phone == null || phone.equals("")) {
			phone = "0";
		}

		StatisticsInfo statisticsInfo = new StatisticsInfo();

		AreaInfo area = new AreaInfo();
		area.setCity(city);
		area.setLat(lat);
		area.setLng(lng);

		Gson gson = GsonUtil.getGsonInstance();

		String areaStr = gson.toJson(area);

		statisticsInfo.setArea(areaStr);
		statisticsInfo.setTime(System.currentTimeMillis());

		UserInfo user = new UserInfo();
		user.setPhone(phone);

		statisticsInfo.setUser(gson.toJson(user));

		statisticsInfo.setTime(System.currentTimeMillis());

		statisticsInfo.setVer(getCurVersionName());

		// The network value is turned into its string form by concatenation.
		statisticsInfo.setNet(NetworkUtil.getNetWork(ctx) + "");
		statisticsInfo.setTagKey(tagKey);
		statisticsInfo.setTagValue(tagValue);
		statisticsDB.insert(statisticsInfo);

	}

	/**
	 * Reads one page from the database. Device JSON and the fixed OS name are set on each returned
	 * row at read time, not at insert. A null result from the database is passed through.
	 */
	private List<StatisticsInfo> getStatisticsList(int offset, int limit) {
		List<StatisticsInfo> list = statisticsDB.getStatisticsList(offset,
				limit);
		if (list == null) {
			return null;
		}
		String devStr = getDevInfo();

		for (int i = 0; i < list.size(); i++) {
			list.get(i).setDev(devStr);
			list.get(i).setOs("Android");
		}

		return list;
	}

	private String getDevInfo() {
		DevInfo dev = new DevInfo();
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		dev.setModel(model);
		dev.setRelease(release);
		dev.setUdid(udid);
		dev.setUA(UA);
		Gson gson = GsonUtil.getGsonInstance();
		return gson.toJson(dev);
	}

	private String getDestLogPath() {
		return fileUtil.getStoragePath(ctx, zipName);
	}

	private String getOrgLogPath() {

		return fileUtil.getStoragePath(ctx, orgName);
	}

	/**
	 * Packs waiting rows into a zip and posts it. The reply callback decides whether rows are
	 * deleted and whether another batch follows. isRecursion marks the manual path, which chains
	 * batches itself, while the timer path reports through the listener.
	 */
	public void syncUploadLog(final boolean isRecursion,
			final UploadListener listener) {
		synchronized (syncObj) {
			try {
				Log.e("++++++++syncUploadLog", "日志上传开始");
				if (isRecursion) {
					Log.e("++++++++手动日志上传开始", "手动日志上传开始");
				}

				int offset = 0;
				// Ids left by a failed or partial upload are read again below; only this run's ids
				// are kept.
				idList.clear();

				// Example: with 230 waiting rows the pages are 100, 100 and 30. The short page
				// ends the loop, leaving 230 ids and offset 230.
				for (int j = 0; j < READ_TIME; j++) {
					List<StatisticsInfo> list = getStatisticsList(offset,
							DAO_LIMIT);

					if (list == null || list.size() == 0) {
						break;
					}
					offset += list.size();

					Gson gson = GsonUtil.getGsonInstance();
					String jsonStr = gson.toJson(list);

					// Each page's JSON is handed to the helper under the same file name, and that
					// file is what gets zipped.
					fileUtil.saveDataToSDOrMobile(ctx, orgName, jsonStr);

					for (int i = 0; i < list.size(); i++) {
						idList.add(list.get(i).getId());
					}
					// A page shorter than DAO_LIMIT means the table is exhausted, so no further
					// read is attempted.
					if (list.size() < DAO_LIMIT) {
						list.clear();
						break;
					}
				}

				// Nothing to send: no file is written and no request is made, and the listener is
				// told to stop.
				if (idList.size() == 0) {
					Log.e("++++++++syncUploadLog", "无日志需上传");
					if (listener != null) {
						listener.isContinueUpload(false);
					}
					return;
				}

				// The JSON file is copied into a single zip entry named by its full source path.
				FileOutputStream dest = new FileOutputStream(getDestLogPath());
				ZipOutputStream destOut = new ZipOutputStream(
						new BufferedOutputStream(dest));
				byte data[] = new byte[BUFFER];
				String srcFilePath = getOrgLogPath();
				FileInputStream orgFIS = new FileInputStream(srcFilePath);
				BufferedInputStream origin = new BufferedInputStream(orgFIS,
						BUFFER);

				ZipEntry entry = new ZipEntry(srcFilePath);
				destOut.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					destOut.write(data, 0, count);
				}
				// The streams are closed before the upload so the zip is finished on disk when it
				// is read for the request body.
				origin.close();
				destOut.close();

				fileUtil.deleteFile(ctx, orgName);

				RequestParams params = new RequestParams();

				HttpUtils http = new HttpUtils();
				// The zip is sent as a multipart body field named "file".
				params.addBodyParameter("file",
						new File(getDestLogPath()));

				http.send(HttpRequest.HttpMethod.POST, LOG_URL, params,
						new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException exception,
									String msg) {

								// On failure the rows and the zip stay in place, so the next run
								// reads the same rows again.
								Log.e("msg", msg + "");

								if (isRecursion) {
									Log.e("++++++++手动日志上传失败", "手动日志上传失败");
								}

								if (listener != null) {
									listener.isContinueUpload(false);
								}

							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								Log.e("responseInfo.result", responseInfo.result);

								// Only status 200 with a body of exactly "OK" counts. Otherwise
								// nothing is deleted and the listener is not called, so a periodic
								// upload keeps its timer running.
								if (responseInfo.statusCode == 200
										&& responseInfo.result.equals("OK")) {
									statisticsDB.deleteAllById(idList);
									fileUtil.deleteFile(ctx, zipName);

									// A full batch was sent, so more logs may be waiting
									if (idList.size() >= DAO_LIMIT
											* READ_TIME) {
										Log.e("++++++++syncUploadLog", "日志上传一次完成");
										idList.clear();
										// Example: 500 ids means a full batch. The timer path
										// tells the listener to continue, and its next tick sends
										// the next batch, while the manual path calls itself at
										// once with no listener.
										if (!isRecursion) {
											if (listener != null) {
												listener.isContinueUpload(true);
											}
										} else {
											syncUploadLog(true, null);
										}
									} else {
										Log.e("++++++++syncUploadLog", "日志上传结束");
										if (isRecursion) {
											Log.e("++++++++手动日志上传完成",
													"手动日志上传完成");
										}
										if (listener != null) {
											listener.isContinueUpload(false);
										}
									}
								}
							}
						});

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Starts periodic uploads only when the network is available and the current type is WIFI;
	 * otherwise it returns without scheduling.
	 */
	public void asyncUploadLogByDelay() {
		if (!NetWork.isAvailable(Globals.getGlobalContext())) {
			return;
		}

		final String netWork = NetworkUtil.getCurrentNetworkType(ctx);

		if (netWork == null || !netWork.equalsIgnoreCase("WIFI")) {
			return;
		}

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (!NetWork.isAvailable(Globals.getGlobalContext())) {
					timer.cancel();
					return;
				}

				// The network type is read again on each tick; off WIFI the uploads stop.
				String curNetWork = NetworkUtil.getCurrentNetworkType(ctx);
				if (curNetWork == null || !curNetWork.equalsIgnoreCase("WIFI")) {
					timer.cancel();
					return;
				}

				// Stops the timer when an upload reports that nothing more is waiting or that it
				// failed.
				UploadListener listener = new UploadListener() {
					@Override
					public void isContinueUpload(boolean isContinueUpload) {
						if (!isContinueUpload) {
							timer.cancel();
						}
					}
				};
				// Runs on the Timer thread. The first tick comes 10 s after scheduling and the
				// next ones every 10 s.
				syncUploadLog(false, listener);
			}

		};

		// A cancelled Timer cannot be scheduled again, so each request takes a new one.
		timer.cancel();
		timer = new Timer();
		timer.schedule(task, 10 * 1000, 10 * 1000);
	}

	/**
	 * Runs one upload on an AsyncTask background thread. Through recursion, it keeps sending
	 * 500-row batches until a batch comes back short.
	 */
	public void manualUploadLog() {
		new AsyncTask<Object, Integer, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				syncUploadLog(true, null);
				return null;
			}
		}.execute();
	}

	/**
	 * Receives true when a full batch was accepted and more rows may wait, and false when there
	 * was nothing to send or the upload failed.
	 */
	public interface UploadListener {
		public void isContinueUpload(boolean isContinueUpload);
	}

}
