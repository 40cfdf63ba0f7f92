/*
 * Stores byte payloads as files in one root directory, each named by the MD5 hex digest of its
 * key, and keeps a matching record in an IResDB index. The init method creates the directory and
 * wakes any thread blocked in ensureInitCompleted. Most public operations wait for init before
 * they run. A key counts as present only when both its index record and its file exist. The put
 * method writes to a ".tmp" file and renames it into place before updating the index, and get
 * clears both the file and the record when either one is missing.
 */
package com.company.sdk.rescache;

import com.company.sdk.webcache.common.cache.ICache;
import com.company.sdk.webcache.common.util.DigestUtils;
import com.company.sdk.webcache.common.util.FileUtil;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 *
 * 基于单一目录的磁盘数据缓存工具类
 *
 */
public class ResDiskBasedCache implements ICache {

	private static final String TAG = "com.company.sdk.action.ResDiskBasedCache";
	/**
	 * Monitor that guards mInit: init notifies on it and ensureInitCompleted waits on it.
	 */
	private final Object mLock = new Object();
	/**
	 * 缓存的根目录
	 */
	private final File mRootDirectory;
	
	/**
	 * Index of stored keys, which put and deleteByCanonicalKey keep in step with the files on
	 * disk.
	 */
	private IResDB mResDB;
	
	/**
	 * 初始化工作，控制标志
	 */
	private boolean mInit = false;

	public ResDiskBasedCache(File rootDirectory,IResDB resDB) {
		mRootDirectory = rootDirectory;
		mResDB = resDB;
	}

	@Override
	public void init() {
		if (!mRootDirectory.exists()) {
			if(!mRootDirectory.mkdirs()){
				LogUtil.e(TAG, "rootDirectory not exist", new Exception("mkdirs failed."));
				return;
			}
		}
		// mInit is set under the lock that waiters check it under, so that callers arriving after
		// this point skip the wait entirely and none misses the notifyAll.
		synchronized (mLock) {
			mInit = true;
			mLock.notifyAll();
		}
	}

	/**
	 * Blocks the caller on mLock until init has set mInit, and returns at once if it is already
	 * set.
	 */
	private void ensureInitCompleted() {
		synchronized (mLock) {
			if (!mInit) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					;
				}
			}
		}
	}

	@Override
	public boolean contain(String key) {
		ensureInitCompleted();
		key = getCanonicalKey(key);
		return containByCanonicalKey(key);
	}
	
	/**
	 * The index is asked first, and the file is checked only when the index says the key exists,
	 * so the result is true only when both agree.
	 */
	public boolean containByCanonicalKey(String key) {
		boolean isExisted = false;
		
		if (!isExisted) {
			isExisted = mResDB.isExisted(key);
		}
		
		if (isExisted) {
			isExisted = isExistedFileByCanonicalKey(key);
		}
		
		return isExisted;
	}
	
	@Override
	public boolean isExistedFile(String key) {
		key = getCanonicalKey(key);
		return isExistedFileByCanonicalKey(key);
	}
	
	public boolean isExistedFileByCanonicalKey(String key) {
		File entryFile = getFileForKey(key);
		return entryFile.exists();
	}

	@Override
	public IEntry get(String key) {
		ensureInitCompleted();
		
		String canonicalKey = getCanonicalKey(key);
		IEntry entry;
		
		// Passes the raw key, because contain canonicalizes it again itself.
		boolean isContain = contain(key);
		if (isContain) {
			File entryFile = getFileForKey(canonicalKey);
			if (entryFile.exists()) {
				entry = new CacheEntry();
				try {
					((CacheEntry) entry).data = StreamUtil.streamToByteArray(new FileInputStream(entryFile));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return entry;
			}
		}
		
		// Reached when either the index record or the file is missing, so both are removed and no
		// half-present entry remains.
		delete(key);
		return null;
	}

	@Override
	public void put(String key, IEntry entry) {
		ensureInitCompleted();
		byte[] data = entry.getData();
		// Null or empty data is not stored, and the index is left unchanged.
		if (data == null || data.length == 0) {
			return;
		}

		String canonicalKey = getCanonicalKey(key);
		// Data is first written under "<digest>.tmp" and appears under its final name only after a
		// complete write. If the write fails, the temp file is deleted and the index is not
		// touched.
		File tempFile = new File(mRootDirectory, canonicalKey + ".tmp");
		boolean success = FileUtil.writeDataToFile(data, tempFile);
		if (success) {
			File bodyFile = getFileForKey(canonicalKey);
			tempFile.renameTo(bodyFile);
			// Records both the original key and its digest, and does so only after the rename.
			mResDB.update(key, canonicalKey);
		} else {
			FileUtil.deleteFile(tempFile);
		}
	}

	@Override
	public void deleteCacheFileByExpireOrExceedCapacity() {
	}

	@Override
	public void delete(String key) {
		key = getCanonicalKey(key);
		deleteByCanonicalKey(key);
	}
	
	@Override
	public void deleteByCanonicalKey(String key) {
		ensureInitCompleted();

		File file = getFileForKey(key);
		if (file.exists()) {
			FileUtil.deleteFile(file);
		}
		
		mResDB.delete(key);
	}

	@Override
	public synchronized void clear() {
		File[] files = mRootDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				FileUtil.deleteFile(file);
			}
		}
	}

	private File getFileForKey(String key) {
		return new File(mRootDirectory, key);
	}

	/**
	 * 返回规范化后的主键
	 */
	public String getCanonicalKey(String key) {
		// The digest becomes the file name, so keys of any length or characters map to a name of
		// one fixed form.
		return DigestUtils.md5ToHex(key);
	}
	
	/**
	 * 缓存元素类
	 */
	public static class CacheEntry implements IEntry {

		/**
		 * 文件中的数据
		 */
		public byte[] data;

		/**
		 * Etag用于更新
		 */
		public String etag;

		@Override
		public byte[] getData() {
			return data;
		}

		@Override
		public String getEtag() {
			return etag;
		}

		@Override
		public Map<String, String> getResponseHeaders() {
			// This entry stores no headers.
			return null;
		}
	}


}
