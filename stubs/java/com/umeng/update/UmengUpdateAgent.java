/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which cannot be had here. update() asks the
 * stand-in server named by the system property "courier.server" (GET /umeng/update?versionCode=N)
 * on a background thread and reports on the main looper to the listener registered at that time:
 * Yes with the offered build, or No when there is none, the setting is unset or the server cannot
 * be reached. showUpdateDialog() shows the offer; its confirm reports UpdateStatus.Update to the
 * dialog listener and downloads the build from the server, reporting start, progress 0..100 and
 * end to the download listener (each listener is read when its event fires).
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {
	public static final String KEY_SERVER = "courier.server";

	private static volatile boolean sAutoPopup = true;
	private static volatile UmengUpdateListener sUpdateListener;
	private static volatile UmengDialogButtonListener sDialogListener;
	private static volatile UmengDownloadListener sDownloadListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		sDownloadListener = listener;
	}

	/**
	 * Network type is never checked here. The Umeng SDK by default checks only on Wi-Fi and
	 * otherwise reports UpdateStatus.NoneWifi, which this stub never reports.
	 */
	public static void update(final Context context) {
		final int versionCode = versionCode(context);
		new Thread("umeng-update") {
			@Override
			public void run() {
				final UpdateResponse response = check(versionCode);
				post(new Runnable() {
					@Override
					public void run() {
						int status = response.hasUpdate ? UpdateStatus.Yes : UpdateStatus.No;
						UmengUpdateListener listener = sUpdateListener;
						if (listener != null) {
							listener.onUpdateReturned(status, response);
						}
						if (status == UpdateStatus.Yes && sAutoPopup) {
							showUpdateDialog(context, response);
						}
					}
				});
			}
		}.start();
	}

	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		if (context == null || response == null) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("最新版本：" + response.version + "\n\n" + (response.updateLog == null ? "" : response.updateLog))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportDialog(UpdateStatus.Update);
						download(context, response);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportDialog(UpdateStatus.NotNow);
					}
				})
				.setNeutralButton("忽略该版", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportDialog(UpdateStatus.Ignore);
					}
				})
				.show();
	}

	private static void reportDialog(int status) {
		UmengDialogButtonListener listener = sDialogListener;
		if (listener != null) {
			listener.onClick(status);
		}
	}

	private static int versionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Asks the server; any failure means no update. */
	private static UpdateResponse check(int versionCode) {
		UpdateResponse response = new UpdateResponse();
		String server = System.getProperty(KEY_SERVER);
		if (server == null || server.length() == 0) {
			return response;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server.replaceAll("/+$", "")
					+ "/umeng/update?versionCode=" + versionCode).openConnection();
			con.setConnectTimeout(6000);
			con.setReadTimeout(6000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			JSONObject entry = new JSONObject(body.toString("UTF-8")).optJSONObject("entry");
			if (entry != null && entry.optBoolean("update", false)) {
				response.hasUpdate = true;
				response.version = entry.optString("versionName");
				response.updateLog = entry.optString("updateLog");
				response.path = entry.optString("path");
				response.size = entry.optString("size");
			}
		} catch (Exception e) {
			// A timeout also lands here and is reported as No. The Umeng SDK reports
			// UpdateStatus.Timeout for that case.
			response.hasUpdate = false;
		}
		return response;
	}

	private static void download(final Context context, final UpdateResponse response) {
		final File dir = context.getCacheDir();
		new Thread("umeng-download") {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						UmengDownloadListener listener = sDownloadListener;
						if (listener != null) {
							listener.OnDownloadStart();
						}
					}
				});
				String file = null;
				try {
					String server = System.getProperty(KEY_SERVER);
					HttpURLConnection con = (HttpURLConnection) new URL(server.replaceAll("/+$", "")
							+ response.path).openConnection();
					con.setConnectTimeout(6000);
					con.setReadTimeout(6000);
					int total = con.getContentLength();
					InputStream in = con.getInputStream();
					File out = new File(dir, response.path.substring(response.path.lastIndexOf('/') + 1));
					OutputStream os = new FileOutputStream(out);
					byte[] buffer = new byte[4096];
					int n;
					long done = 0;
					int last = 0;
					progress(0);
					while ((n = in.read(buffer)) != -1) {
						os.write(buffer, 0, n);
						done += n;
						int p = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
						if (p > last) {
							progress(p);
							last = p;
						}
					}
					os.close();
					in.close();
					if (last < 100) {
						progress(100);
					}
					file = out.getAbsolutePath();
				} catch (Exception e) {
					file = null;
				}
				final String path = file;
				post(new Runnable() {
					@Override
					public void run() {
						UmengDownloadListener listener = sDownloadListener;
						if (listener != null) {
							listener.OnDownloadEnd(path != null ? UpdateStatus.DOWNLOAD_COMPLETE_SUCCESS
									: UpdateStatus.DOWNLOAD_COMPLETE_FAIL, path);
						}
					}
				});
			}
		}.start();
	}

	private static void progress(final int p) {
		post(new Runnable() {
			@Override
			public void run() {
				UmengDownloadListener listener = sDownloadListener;
				if (listener != null) {
					listener.OnDownloadUpdate(p);
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
