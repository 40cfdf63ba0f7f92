/*
 * Stores, queries and evicts CacheInfo rows keyed by canonicalKey through the db object inherited
 * from BaseDB. Each query and write method catches DbException, prints it and falls back to no
 * change, false, null, 0 or an empty list, so a failed query looks like an empty result. saveCache
 * looks up the current row through getCache before choosing update or insert. The count, size and
 * key-list queries feed the eviction pass in BackgroundProcessService.
 */
package com.company.sdk.webcache.db;

import com.company.sdk.db.BaseDB;
import com.company.sdk.webcache.data.CacheInfo;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class CacheDB extends BaseDB {
    /**
     * 构造方法
     *
     * @param databaseName 数据库名
     */
    public CacheDB(String databaseName) {
        super(databaseName);
    }

    /**
     * 清除数据
     */
    public void clear() {
        try {
            db.deleteAll(CacheInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存或更新缓存信息
     *
     * @param cache
     */
    public void saveCache(CacheInfo cache) {
        // A stored row with the same canonicalKey turns this into an update; otherwise the entry
        // is inserted.
        CacheInfo oldCache = getCache(cache.getCanonicalKey());
        if (oldCache != null) {
            //沿用原有记录的id，以便更新已有记录
            if (oldCache.getId() > 0) {
                // Reusing the stored id makes db.update target that row; ids of 0 or below are not
                // copied.
                cache.setId(oldCache.getId());
            }

            // Nonzero stored values win over the incoming ones: with 2048 stored and 4096 passed,
            // fileSize stays 2048, and only a stored 0 lets the new value through. The same holds
            // for expirationtime.
            if (oldCache.getExpirationtime() != 0) {
                cache.setExpirationtime(oldCache.getExpirationtime());
            }

            if (oldCache.getFileSize() != 0) {
                cache.setFileSize(oldCache.getFileSize());
            }
            try {
                // Only the fileSize and expirationtime columns are written; canonicalKey and the
                // other columns keep their stored values.
                db.update(cache, "fileSize", "expirationtime");
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            try {
                db.saveBindingId(cache);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除缓存document
     *
     * @param cache
     */
    public void deleteCache(CacheInfo cache) {
        try {
            db.delete(cache);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除缓存document
     *
     * @param canonicalKey
     */
    public void delete(String canonicalKey) {
        try {
            // Removes every row with this key in one statement, whereas deleteCache works from the
            // entity passed in.
            db.delete(CacheInfo.class, WhereBuilder.b("canonicalKey", "=", canonicalKey));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断某个canonicalKey的信息是否已经被保存
     *
     * @param canonicalKey
     * @return
     */
    public boolean isExisted(String canonicalKey) {
        boolean isExisted = false;
        try {
            // Selects only the id of the first match; any returned model means the key is stored.
            DbModel dbModel = db.findDbModelFirst(DbModelSelector.from(CacheInfo.class)
                    .where("canonicalKey", "=", canonicalKey).select("id"));
            if (dbModel != null) {
                isExisted = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isExisted;
    }

    /**
     * 获取cache的canonicalKey对应的缓存实体
     *
     * @return CacheInfo
     */
    public CacheInfo getCache(String canonicalKey) {
        CacheInfo cache = null;
        try {
            cache = db.findFirst(Selector.from(CacheInfo.class).where("canonicalKey", "=",
                    canonicalKey));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return cache;
    }

    /**
     * 获取缓存记录个数
     *
     * @return long
     */
    public long getCount() {
        long count = 0;
        try {
            // One row per cached entry; BackgroundProcessService doubles this to count body plus
            // header files.
            count = db.count(CacheInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 获取缓存文件占用总空间大小
     *
     * @return 缓存文件占用总空间大小
     */
    public long getTotalFileSize() {
        long size = 0;
        try {
            // Sums fileSize in Java: rows of 100, 250 and 0 give 350, and an empty table gives 0.
            List<DbModel> models = db.findDbModelAll(DbModelSelector.from(CacheInfo.class)
                    .select("fileSize"));
            if (models != null) {
                for (int i = 0; i < models.size(); i++) {
                    size += models.get(i).getLong("fileSize");
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 获取按id升序规则查询到的指定数量缓存实体的canonicalKey的列表
     *
     * @param num
     * @return
     */
    public List<String> getCacheCanonicalKeyList(int num) {
        List<String> list = new ArrayList<String>();
        try {
            // Returns at most num keys ordered by id with the order flag true;
            // getDelCacheCanonicalKeyList differs only in passing false.
            List<DbModel> dbModels = db.findDbModelAll(Selector.from(CacheInfo.class)
                    .select("canonicalKey").orderBy("id", true).limit(num));
            if (dbModels != null) {
                for (int i = 0; i < dbModels.size(); i++) {
                    list.add(dbModels.get(i).getString("canonicalKey"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取所有缓存实体的列表
     *
     * @return List<CacheInfo>
     */
    public List<CacheInfo> getAllCacheList() {
        List<CacheInfo> list = new ArrayList<CacheInfo>();
        try {
            // On failure the empty list created above is returned.
            list = db.findAll(CacheInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 删除所有已过期的缓存
     */
    public void deleteAllExpiration() {
        try {
            long now = System.currentTimeMillis();
            // Rows with expirationtime 0 are deleted too, since 0 is always below the current
            // time.
            db.delete(CacheInfo.class, WhereBuilder.b("expirationtime", "<", now));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取按id升序逆向规则查询到的指定数量缓存实体的canonicalKey的列表
     *
     * @param num
     * @return
     */
    public List<String> getDelCacheCanonicalKeyList(int num) {
        List<String> list = new ArrayList<String>();
        try {
            // The eviction loop in BackgroundProcessService draws its batches of up to 100 keys
            // from here, so the false order flag on id decides which rows go first.
            List<DbModel> dbModels = db.findDbModelAll(Selector.from(CacheInfo.class)
                    .select("canonicalKey").orderBy("id", false).limit(num));
            if (dbModels != null) {
                for (int i = 0; i < dbModels.size(); i++) {
                    list.add(dbModels.get(i).getString("canonicalKey"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }
}
