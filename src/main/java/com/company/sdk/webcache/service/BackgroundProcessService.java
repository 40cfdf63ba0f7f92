/*
 * Runs a one-off cache cleanup when started with an intent that carries a size limit, a file-count
 * limit and the cache root directory. onStartCommand hands the work to an AsyncTask, which drops
 * expired rows through CacheDB. If the entry count or the total size has reached its limit, the
 * task then takes keys in batches and deletes each key's body and header files, then its row.
 * Batch deletion stops once isBackground reports the app in the foreground, and the service stops
 * itself when the task ends.
 */
package com.company.sdk.webcache.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.util.DigestUtils;
import com.company.sdk.webcache.common.util.FileUtil;
import com.company.sdk.webcache.db.CacheDB;

import java.io.File;
import java.util.List;

public class BackgroundProcessService extends Service {
    public BackgroundProcessService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 获取hex MD5 canonicalKey对应缓存文件内容的文件
     *
     * @param canonicalKey
     * @return File
     */
    private File getFileForKey(String mRootDirectory, String canonicalKey) {
        // A body file is named by the canonical key alone, and its header by the same key plus
        // ".cacheheader", both directly under the root directory.
        return new File(mRootDirectory, canonicalKey);
    }

    /**
     * 获取hex MD5 canonicalKey对应缓存文件头的文件
     *
     * @param canonicalKey
     * @return File
     */
    private File getCacheHeaderFileForKey(String mRootDirectory, String canonicalKey) {
        return new File(mRootDirectory, canonicalKey + ".cacheheader");
    }

    /**
     * 删除指定key对应的缓存文件的实体文件和头文件
     *
     * @param key
     */
    public void delete(String mRootDirectory, String key) {
        // Hashes the raw key to its hex MD5 canonical key first; deleteByCanonicalKey skips this
        // step for keys taken from the database.
        String canonicalKey = getCanonicalKey(key);
        File bodyFile = getFileForKey(mRootDirectory, canonicalKey);
        File cacheHeaderFile = getCacheHeaderFileForKey(mRootDirectory, canonicalKey);
        if (bodyFile.exists()) {
            FileUtil.deleteFile(bodyFile);
        }
        if (cacheHeaderFile.exists()) {
            FileUtil.deleteFile(cacheHeaderFile);
        }
    }

    /**
     * 根据key获取对应的canonicalKey
     *
     * @param key
     * @return
     */
    private String getCanonicalKey(String key) {
        return DigestUtils.md5ToHex(key);
    }

    /**
     * 删除指定canonicalKey对应的缓存文件的实体文件和头文件
     *
     * @param canonicalKey
     */
    public void deleteByCanonicalKey(String mRootDirectory, String canonicalKey) {
        File bodyFile = getFileForKey(mRootDirectory, canonicalKey);
        File cacheHeaderFile = getCacheHeaderFileForKey(mRootDirectory, canonicalKey);
        if (bodyFile.exists()) {
            FileUtil.deleteFile(bodyFile);
        }
        if (cacheHeaderFile.exists()) {
            FileUtil.deleteFile(cacheHeaderFile);
        }
    }

    /**
     * 判断应用是否处于后台状态
     */
    public static boolean isBackground(Context context) {
        // Looks for the process named after this app's package: true only when its importance is
        // neither foreground nor visible, and false when no such process is listed.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.e("+++++appProcess.importance", appProcess.importance + "");
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    Log.i("后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras read as 0; with mMaxFileNum 0 the arithmetic below marks every row for
        // deletion.
        long mMaxCacheSizeInBytes = intent.getLongExtra("mMaxCacheSizeInBytes", 0);
        int mMaxFileNum = intent.getIntExtra("mMaxFileNum", 0);
        final CacheDB cacheDB = new CacheDB(Globals.getDBName());
        final String mRootDirectory = intent.getStringExtra("mRootDirectory");
        Log.e("------DeleteService_onStartCommand", "onStartCommand");

        // doInBackground runs off the main thread, so onStartCommand returns at once.
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // 删除已经过期的缓存记录
                cacheDB.deleteAllExpiration();

                if (!isBackground(getApplicationContext())) {
                    stopSelf();
                }

                // Each row stands for two files, body and header; the cast applies to getCount
                // before the doubling.
                int mFileNum = (int) cacheDB.getCount() * 2;//缓存文件个数（实体文件和头文件）
                long mTotalSize = cacheDB.getTotalFileSize();  //缓存文件占用总空间大小
                // Half of the files are deleted by default, more if the remaining half would still
                // exceed mMaxFileNum. With 300 rows there are 600 files, and 300 remain after
                // removing half; a limit of 200 raises the deletion to 400 files, which is 200
                // rows.
                int delFileNum = mFileNum / 2;//需要删除的缓存文件数量
                if (mFileNum - delFileNum > mMaxFileNum) {
                    delFileNum = mFileNum - mMaxFileNum;
                }
                int delDBNum = delFileNum / 2;//需要删除的缓存文件在数据库中记录的数量


                int everyTimeDelDBNum = 100;//每次删除的缓存文件在数据库中记录的数量
                int delDBTime;//一共要删除缓存文件在数据库中记录的删除次数
                // Rounds up to whole batches of 100 rows: both 200 and 150 rows need 2 passes.
                if (delDBNum % everyTimeDelDBNum == 0) {
                    delDBTime = delDBNum / everyTimeDelDBNum;
                } else {
                    delDBTime = delDBNum / everyTimeDelDBNum + 1;
                }

                if (!isBackground(getApplicationContext())) {
                    stopSelf();
                }

                // Eviction is skipped only when the file count and the total size are both below
                // their limits.
                if (mFileNum < mMaxFileNum && mTotalSize < mMaxCacheSizeInBytes) {
                    /*
                     * 个数不超过上限且空间占用不超过上限，则不删除
                     */
                } else {
                    /*
                     * 个数或空间占用超过上限，则删除其中一部分
                     */
                    for (int i = 0; i < delDBTime; i++) {
                        // Leaves the remaining rows in place as soon as the app is in the
                        // foreground.
                        if (!isBackground(getApplicationContext())) {
                            stopSelf();
                            break;
                        }
                        List<String> list;
                        if (delDBNum > everyTimeDelDBNum) {
                            list = cacheDB.getDelCacheCanonicalKeyList(everyTimeDelDBNum);
                        } else {
                            list = cacheDB.getDelCacheCanonicalKeyList(delDBNum);
                        }
                        for (int j = 0; j < list.size(); j++) {
                            // A key's files are deleted before its row.
                            deleteByCanonicalKey(mRootDirectory, list.get(j));
                            cacheDB.delete(list.get(j));
                        }
                        // Subtracts the keys actually returned, so 150 becomes 50 and the second
                        // pass asks for 50.
                        delDBNum -= list.size();
                    }
                }

                // The cleanup is over, in the foreground or in the background, so the service ends.
                stopSelf();
                return null;
            }
        }.execute();


        // START_REDELIVER_INTENT makes Android restart the service with the same intent if its
        // process is killed before the service stops, so the extras are available again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
