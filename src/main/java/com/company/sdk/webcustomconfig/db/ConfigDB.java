/*
 * Stores one ConfigInfo row and its ExtensionInfo child rows through the db inherited from BaseDB,
 * and reads them back together. Each save wipes both tables first, so the store never holds more
 * than the latest saved config. The constructor registers ListStringColumnConverter, which stores
 * List fields as one semicolon-joined TEXT column.
 */
package com.company.sdk.webcustomconfig.db;

import android.database.Cursor;

import com.company.sdk.db.BaseDB;
import com.company.sdk.webcustomconfig.data.ConfigInfo;
import com.company.sdk.webcustomconfig.data.ExtensionInfo;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class ConfigDB extends BaseDB{
    public ConfigDB(String webconfigDBName) {
        super(webconfigDBName);
        // Registers on the shared ColumnConverterFactory for java.util.List, so List-typed columns
        // are read and written as String lists through this converter.
        ColumnConverterFactory.registerColumnConverter(java.util.List.class,new ListStringColumnConverter());
    }

    public void saveBindingId(ConfigInfo config ){
        if(config==null)
            return;
        try {
            // Both tables are cleared before inserting, so findFirst in getConfigDB returns the
            // config saved here. Extensions from an earlier save are removed as well.
            this.db.deleteAll(ConfigInfo.class);
            this.db.deleteAll(ExtensionInfo.class);
            this.db.saveBindingId(config);
            List<ExtensionInfo> list = config.getExtensions();

            if(list == null)
                return;
            // Walks backward so that removing a null entry does not shift the indices still to be
            // visited. This changes the config's own list in place.
            for(int i=list.size()-1; i>=0; i--){
                if(list.get(i)==null)
                    list.remove(i);
            }
            final int extensionSize = list != null ? list.size() : 0;
            if (extensionSize > 0){
                for(int i=0 ; i<extensionSize; i++){
                    if(list!=null&&list.get(i)!=null){
                        // Points each extension back at its parent config so that saveBindingIdAll
                        // stores them bound to the row saved above.
                        list.get(i).setConfig(config);
                    }
                }
                this.db.saveBindingIdAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public ConfigInfo getConfig(){
        ConfigInfo config = getConfigDB();
        if(config!=null){
            try {
                // Loads the child rows through the config's extension relation and attaches them.
                // Returns null when no row exists or the lookup failed, and returns the config
                // without extensions if loading them throws.
                List<ExtensionInfo> extensions =  config.getExtensiondbs().getAllFromDb();
                config.setExtensions(extensions);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    private ConfigInfo getConfigDB(){
        ConfigInfo configDB = null;
        try {
           configDB = db.findFirst(ConfigInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return configDB;
    }

    /**
     * 解析list
     */
    public class ListStringColumnConverter implements ColumnConverter<List<String>> {

        @Override
        public List<String> getFieldValue(Cursor cursor, int index) {
            return getFieldValue(cursor.getString(index));
        }

        @Override
        public List<String> getFieldValue(String fieldStringValue) {
            List<String> list = null;
            // Values of length 0 or 1 give null. For example, "a;b" gives [a, b]. String.split
            // also drops trailing empty parts, so "a;b;" gives [a, b] as well.
            if (fieldStringValue != null && fieldStringValue.length() > 1) {
                String[] arr = fieldStringValue.split(";");
                if(arr!=null){
                    list = new ArrayList<String>(arr.length);
                    for (int i = 0; i < arr.length; i++) {
                        list.add(arr[i]);
                    }
                }
            }
            return list;
        }

        @Override
        public Object fieldValue2ColumnValue(List<String> fieldValue) {
            if (fieldValue == null || fieldValue.size() == 0) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fieldValue.size(); i++) {
                sb.append(fieldValue.get(i));
                sb.append(";");
            }
            // Removes the trailing separator, so [a, b] becomes "a;b;" and then "a;b". A null or
            // empty list is stored as a null column.
            return sb.toString().substring(0, sb.length() - 1);
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.TEXT;
        }
    }
}
