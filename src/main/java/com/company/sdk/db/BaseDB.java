/*
 * Holds one DbUtils handle shared by every subclass through a static field, opened on the first
 * construction with the global context and schema version 2. Later constructions reuse it and
 * ignore their dbName, so the first subclass built decides which database file all of them use. An
 * upgrade from version 1 drops four tables before creating them again, so their rows are lost; the
 * cache-info table is only created if missing.
 */
package com.company.sdk.db;

import android.content.Context;

import com.company.sdk.action.data.ActionJsonEntryInfo;
import com.company.sdk.statistics.data.StatisticsInfo;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.data.CacheInfo;
import com.company.sdk.webcustomconfig.data.CacheValidPeriodInfo;
import com.company.sdk.webcustomconfig.data.ConfigInfo;
import com.company.sdk.webcustomconfig.data.ExtensionInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class BaseDB {

    protected static DbUtils db = null;

    public BaseDB(String dbName) {
        Context ctx = Globals.getGlobalContext();

        if (db == null) {
            db = DbUtils.create(ctx, dbName, 2, new DbUtils.DbUpgradeListener() {
                
                @Override
                public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
                    try {
                        if (oldVersion == 1) {
                            db.dropTable(ConfigInfo.class);
                            db.dropTable(ExtensionInfo.class);
                            db.dropTable(CacheValidPeriodInfo.class);
                            db.dropTable(StatisticsInfo.class);
                        }
                        db.createTableIfNotExist(CacheInfo.class);
                        db.createTableIfNotExist(ConfigInfo.class);
                        db.createTableIfNotExist(ExtensionInfo.class);
                        db.createTableIfNotExist(ActionJsonEntryInfo.class);
                        db.createTableIfNotExist(StatisticsInfo.class);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Lets batch calls such as saveAll run inside a transaction.
            db.configAllowTransaction(true);
        }
    }
}
