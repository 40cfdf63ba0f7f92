/*
 * Holds the web resource cache settings (an enabled flag, a version, an extension list and a set
 * of URL rules), all filled from JSON. The default instance is built when the class loads by
 * reading a bundled asset through the global context, so that context must exist before the class
 * is first used. getsInstance returns sInstance when it is set and the default otherwise. Each
 * successful parseConfig call adds one SuffixWebCacheRule built from the whitelist and blacklist
 * arrays.
 */
package com.company.sdk.webcache;

import android.content.Context;
import android.content.res.AssetManager;

import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.util.LogUtil;
import com.company.sdk.webcache.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheConfig {
    private static CacheConfig sInstance;
    private static final CacheConfig DEFAULT_CONFIG = new CacheConfig(true);

    private static final String ASSET_CONFIG_FILE = "web_resource_pref.json";

    public boolean cacheOn = true;
    public int version = 0;
    public Set<WebCacheRule> cacheRules;
    public String suffixList;

    private CacheConfig() {
        this.cacheRules = new HashSet<>();
    }

    private CacheConfig(boolean loadDefaultIfNeeded) {
        this.cacheRules = new HashSet<>();
        if (loadDefaultIfNeeded) {
            parseAssetConfig();
        }
    }

    public static CacheConfig getsInstance() {
        return sInstance != null ? sInstance : DEFAULT_CONFIG;
    }

    private void parseAssetConfig() {
        final Context context = Globals.getGlobalContext();
        AssetManager assetManager = context.getAssets();

        try {
            InputStream is = assetManager.open(ASSET_CONFIG_FILE);
            String configJson = new String(StreamUtil.streamToByteArray(is), "utf-8");
            parseConfig(configJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean parseConfig(String configJson) {
        try {
            final JSONObject configObj = new JSONObject(configJson);
            // Absent keys take org.json defaults: enabled becomes false, version 0, and extensions
            // an empty string.
            this.cacheOn = configObj.optBoolean("enabled");
            this.version = configObj.optInt("version");
            this.suffixList = configObj.optString("extensions", "");

            JSONArray whiteListArr = configObj.optJSONArray("whitelist");
            String[] whiteList = null;
            // With no whitelist the array stays null, and the resulting rule then rejects every
            // URL.
            if (whiteListArr != null) {
                whiteList = new String[whiteListArr.length()];
                for (int i = 0; i < whiteListArr.length(); i++) {
                    whiteList[i] = whiteListArr.optString(i);
                }
            }

            JSONArray blackListArr = configObj.optJSONArray("blacklist");
            String[] blackList = null;
            if (blackListArr != null) {
                blackList = new String[blackListArr.length()];
                for (int i = 0; i < blackList.length; i++) {
                    blackList[i] = blackListArr.optString(i);
                }
            }

            final WebCacheRule webCacheRule = SuffixWebCacheRule.createPrefixWebCacheRule(blackList, whiteList);
            // Rules accumulate, because a second call adds another rule instead of replacing the
            // first.
            this.cacheRules.add(webCacheRule);
        } catch (JSONException e) {
            LogUtil.e("error", e);
            return false;
        }


        return true;
    }

}
