/*
 * Handles the synchronous bridge actions, which return their answer directly in an
 * ActionProcessResult_sync instead of calling back into the page. process() opens the preferences
 * first, then matches the action case-insensitively to store, read or remove a key, or asks the
 * hosting WindVaneActivity for the network type. An empty or unknown action, or a network request
 * from another kind of context, gives (false, null).
 */
package com.melteno.shandianxia.toolkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.company.sdk.util.StringUtil;
import com.melteno.shandianxia.main.WindVaneActivity;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

/**
 * 自定义一个actionProcessor处理类
 */
public class WebViewActionProcesser_sync {

    public static final String ACTION_SET_SYNC = "set_sync"; // 保存键值对
    public static final String ACTION_GET_SYNC = "get_sync"; // 通过键取值
    public static final String ACTION_DELETE_SYNC = "delete_sync"; // 通过键删除值
    public static final String ACTION_GET_NETWORK_SYNC = "getnetwork_sync"; // 获取网络类型

    /**
     * Must be non-null for the key/value actions, which cast key and value straight to String and
     * throw ClassCastException for other types.
     */
    protected Map<String, Object> mParams;
    protected String mAction;
    protected WebView webView;
    protected Context mContext;
    protected SharedPreferences mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor;

    public WebViewActionProcesser_sync(Context context, WebView webView, String action,
            Map<String, Object> params) {
        mContext = context;
        this.webView = webView;
        mAction = action;
        mParams = params;
    }

    /**
     * 初始化 sharedPreferences
     * 
     * @return 始终为 true
     */
    private boolean initJsSharedPreferences() {
        // The preferences and editor are created once per instance and reused afterwards.
        if (mJsSharedPreferences == null) {
            // 实例化 SharedPerferenceHelper
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(mContext);

            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();
        }
        return true;
    }

    public ActionProcessResult_sync process() {
        // The preferences are opened before the action is checked, even for actions that do not
        // use them.
        initJsSharedPreferences();
        ActionProcessResult_sync result = null;
        if (StringUtil.isEmpty(mAction)) {
            result = new ActionProcessResult_sync(false, null);
        } else if (ACTION_SET_SYNC.equalsIgnoreCase(mAction)) {
            String key = (String) mParams.get("key");
            String value = (String) mParams.get("value");
            // commit() writes synchronously; on Android, putString with a null value works like
            // remove for that key.
            mJsEditor.putString(key, value).commit();
            result = new ActionProcessResult_sync(true, "set_success");
        } else if (ACTION_GET_SYNC.equalsIgnoreCase(mAction)) {
            String key = (String) mParams.get("key");
            String value = mJsSharedPreferences.getString(key, "");
            // A missing key and an empty stored value both come back as the text no value.
            if (TextUtils.isEmpty(value)) {
                value = "no value";
            }
            result = new ActionProcessResult_sync(true, value);
        } else if (ACTION_DELETE_SYNC.equalsIgnoreCase(mAction)) {
            String key = (String) mParams.get("key");
            mJsEditor.remove(key).commit();
            result = new ActionProcessResult_sync(true, "delete_success");
        }
        else if (ACTION_GET_NETWORK_SYNC.equalsIgnoreCase(mAction)){
            // Without a WindVaneActivity context there is no network type, so the result reports
            // failure.
            if (mContext != null && mContext instanceof WindVaneActivity){
                String networkType = ((WindVaneActivity)mContext).getNetworkSync();
                result = new ActionProcessResult_sync(true, networkType);
            }
            else {
                result = new ActionProcessResult_sync(false, null);
            }
        }
        else {
            result = new ActionProcessResult_sync(false, null);
        }
        return result;
    }
}
