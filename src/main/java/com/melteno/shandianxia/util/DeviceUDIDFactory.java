/*
 * Produces one device identifier per process and keeps it in the static devUdid, which all
 * instances share. The constructor reads one copy from the default SharedPreferences and another
 * from a file whose directory and name come from NativeMachine, and it prefers the file copy. When
 * only the preferences copy is usable, it is written back to the file. When neither copy works,
 * saveUdid derives a new UUID and stores it in both places. getUdid needs a constructor call
 * first, because devUdid starts null.
 */
package com.melteno.shandianxia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.company.sdk.webcache.common.util.FileUtil;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 获取设备UDID, 同时保存在 SharedPreferences 和本地文件中
 */
public class DeviceUDIDFactory {
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
	protected static UUID devUdid;

	@SuppressLint("CommitPrefEdits")
	public DeviceUDIDFactory(Context context) {
		String pathName = NativeMachine.getPath();
		String fileName = NativeMachine.getName();

		// Double-checked locking, so concurrent first constructions derive the id only once.
		if (devUdid == null) {
			synchronized (DeviceUDIDFactory.class) {

				if (devUdid == null) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					String id_sp = sharedPreferences.getString("udid", null);
					
					FileUtil fileUtil = new FileUtil(pathName);
					String id_file = fileUtil.getData(fileName);
					
					if (!TextUtils.isEmpty(id_file)) {
						try {
							devUdid = UUID.fromString(id_file); //如果能转换成功，说明是UDID
						} catch (IllegalArgumentException e) {
							// The file held text that is not a UUID, so the preferences copy wins
							// and overwrites the file.
							if (!TextUtils.isEmpty(id_sp)) {
								devUdid = UUID.fromString(id_sp);
								fileUtil.setData(fileName, id_sp);
							} else {
								saveUdid(context, editor, fileUtil);
							}
						}
					 
					} else if (!TextUtils.isEmpty(id_sp)) {
						devUdid = UUID.fromString(id_sp);//直接转换成UDID
						fileUtil.setData(fileName, id_sp);
					} else {
						saveUdid(context, editor, fileUtil);
					}
					
				}
				
			}
		}
		

	}

	private void saveUdid(Context context, SharedPreferences.Editor editor, FileUtil fileUtil) {
		String fileName = NativeMachine.getName();
		String strAndroidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			// A null ANDROID_ID falls back to the device id like the broken one.
			if (strAndroidID != null && !strAndroidID.equals(BROKEN_ANDROID_ID)) {
				// nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always maps to
				// the same UUID.
				devUdid = UUID.nameUUIDFromBytes(strAndroidID
						.getBytes("utf8"));
			} else {
				final String strDeviceID = ((TelephonyManager) context
						.getSystemService(android.content.Context.TELEPHONY_SERVICE))
						.getDeviceId();
				// Without a device id the UUID is random, and it persists only through the two
				// stores written below.
				devUdid = strDeviceID != null ? UUID
						.nameUUIDFromBytes(strDeviceID.getBytes("utf8"))
						: UUID.randomUUID();
			}
			editor.putString("udid", devUdid.toString()).commit();
			fileUtil.setData(fileName, devUdid.toString());
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}

	public String getUdid() {
		// The 36-character UUID text loses its four hyphens, which leaves 32 hex characters.
		return devUdid.toString().replace("-", "");
	}
}
