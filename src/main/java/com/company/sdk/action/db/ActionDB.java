/*
 * Stores action entries in the shared xUtils database and answers time-window and image-key
 * queries on them. Before saving, insert and insertList turn the start and end time strings into
 * longs (startTimeDB, endTimeDB) and store the MD5 hex of the image as canonicalImage. The time
 * queries then compare numbers against the current clock, and update, isExisted and delete match
 * rows by that key. Each DbException is printed and swallowed, so callers get null, false, an
 * empty list or no change instead of an error.
 */
package com.company.sdk.action.db;

import com.company.sdk.action.data.ActionJsonEntryInfo;
import com.company.sdk.action.util.DateTimeConvertUtil;
import com.company.sdk.db.BaseDB;
import com.company.sdk.rescache.IResDB;
import com.company.sdk.webcache.common.util.DigestUtils;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class ActionDB extends BaseDB implements IResDB {

    public ActionDB(String dbName) {
        super(dbName);
    }

    /**
     * MD5 hex of the image string; equal strings give equal keys, which is what lets isExisted and
     * delete find rows by canonicalImage.
     */
    private String getCanonicalKey(String key) {
        return DigestUtils.md5ToHex(key);
    }

    public void insert(ActionJsonEntryInfo action) {

        if (action != null) {
            // The times are stored as longs because getFirstAction and getExpireActionList compare
            // these columns against System.currentTimeMillis().
            action.setStartTimeDB(DateTimeConvertUtil.convertStringToLong(action.getStartTime()));
            action.setEndTimeDB(DateTimeConvertUtil.convertStringToLong(action.getEndTime()));
            // An entry without an image gets no canonicalImage here, so the key-based methods
            // cannot match it.
            if (action.getImage() != null ) {
                action.setCanonicalImage(getCanonicalKey(action.getImage()));
            }
            try {
                // saveBindingId writes the row and sets the generated id back on the object.
                db.saveBindingId(action);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public void insertList(List<ActionJsonEntryInfo> actionList) {

        if (actionList != null) {

            // Unlike insert, elements are not null-checked; a null element throws
            // NullPointerException before anything is saved.
            for (int i = 0; i < actionList.size(); i++) {
                ActionJsonEntryInfo action = actionList.get(i);
                action.setStartTimeDB(DateTimeConvertUtil.convertStringToLong(action.getStartTime()));
                action.setEndTimeDB(DateTimeConvertUtil.convertStringToLong(action.getEndTime()));
                if (action.getImage() != null) {
                    action.setCanonicalImage(getCanonicalKey(action.getImage()));
                }
            }
            try {
                // Every entry is prepared first, then all rows go in with one saveAll call; BaseDB
                // allows transactions for such batches.
                db.saveAll(actionList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    public void clear() {
        try {
            db.deleteAll(ActionJsonEntryInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public ActionJsonEntryInfo getFirstAction() {

        long curTime = System.currentTimeMillis();
        ActionJsonEntryInfo action = null;
        try {
            // Newest row by id whose window contains now; both bounds are strict, so with
            // startTimeDB 5000 and now 5000 the action is not returned yet.
            action = db.findFirst(Selector.from(ActionJsonEntryInfo.class).orderBy("id", false)
                    .where(WhereBuilder.b("startTimeDB", "<", curTime).and("endTimeDB", ">", curTime)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return action;
    }

    public List<String> getExpireActionList() {
        long curTime = System.currentTimeMillis();
        List<String> cacheCanonicalKeyList = new ArrayList<String>();
        List<DbModel> dbModelList;
        try {
            // Keys of actions whose end has passed, newest first: endTimeDB 1000 with now 2000 is
            // included, while endTimeDB equal to now is not.
            dbModelList = db.findDbModelAll(Selector.from(ActionJsonEntryInfo.class).select("canonicalImage")
                    .orderBy("id", false).where("endTimeDB", "<", curTime));
            if (dbModelList != null) {
                for (int i = 0; i < dbModelList.size(); i++) {
                    cacheCanonicalKeyList.add(dbModelList.get(i).getString("canonicalImage"));
                }
                return cacheCanonicalKeyList;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return cacheCanonicalKeyList;

    }

    @Override
    public void update(String oldKey, String newKey) {
        try {
            // The raw SQL names the action table directly, so the existence check keeps it from
            // running before that table has been created.
            boolean isExist = db.tableIsExist(ActionJsonEntryInfo.class);
            if (isExist) {
                // Rows are matched by the raw image string and given newKey, so later lookups by
                // newKey find them.
                db.execNonQuery(new SqlInfo("update action set canonicalImage=? where image=?", newKey, oldKey));
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isExisted(String key) {
        DbModel dbModel;
        boolean existed = false;
        try {
            // Only the id column is read, since presence alone decides the result.
            dbModel = db.findDbModelFirst(DbModelSelector.from(ActionJsonEntryInfo.class)
                    .where("canonicalImage", "=", key).select("id"));
            if (dbModel != null) {
                existed = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return existed;
    }

    @Override
    public void delete(String key) {
        try {
            // Removes every row with that key, which can be several when actions share an image.
            db.delete(ActionJsonEntryInfo.class, WhereBuilder.b("canonicalImage", "=", key));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
