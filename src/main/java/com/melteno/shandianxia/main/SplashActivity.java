/*
 * Loading screen that fetches a JSON config with Volley on every resume and, when it parses, opens
 * WindVaneActivity at the URL the config names. getConfig first reads the launching intent: a VIEW
 * intent not marked as push carries a URL-encoded JSON query whose params.url is kept as the
 * source page, while a push launch carries its own URL extra, and both are forwarded as extras.
 * Success and error both post a message to mMainHandler after 200 ms, which parses the stored
 * config string and starts the next screen, falling back to a fixed page if that handling throws.
 * Back must be pressed twice within two seconds to exit.
 */
package com.melteno.shandianxia.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.igexin.sdk.PushManager;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.push.AndroidDeviceInfo;
import com.melteno.shandianxia.toolkit.SetHeaders;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.JsonMapper;
import com.melteno.shandianxia.util.RequestWithCustom;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLDecoder;
import java.util.Map;

public class SplashActivity extends Activity {
    /**
     * Static, so it is shared by every instance: non-null means back was pressed within the last
     * two seconds, and exitHandler clears it.
     */
    public static String exitDoubleClicked = null;
    protected SharedPreferences mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor;

    private LinearLayout mLayout;
    private SetHeaders setHeaders;
    /**
     * Raw response body saved by getConfig and parsed later by mMainHandler.
     */
    private String config = null;

    private boolean mIsFromHtml = false;
    private boolean mIsFromPush = false;
    private String mFromHtmlUrl = null;
    private String mFromPushUrl = null;
    private Handler mMainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The expected keys are action, appKey, appSecret and params, with params.url as the
            // entry page when action is "page".
            Map<String, Object> configMap = JsonMapper.json2map(config);
            if (configMap != null) {
                try {
                    if (configMap != null || configMap.size() > 0) {
                        String action = (String) configMap.get("action");
                        String appKey = (String) configMap.get("appKey");
                        String appSecret = (String) configMap.get("appSecret");
                        Map<String,Object> param = (Map<String, Object>) configMap.get("params");
                        // Any other action only finishes. A missing action or params throws inside
                        // the try and takes the fallback branch below.
                        if (action.equals("page")) {
                            String url = (String) param.get("url");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(getApplicationContext(), WindVaneActivity.class);
                            // A new task is required because the activity is started from the
                            // application context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("entry_url", url);
                            if (mIsFromHtml) {
                                intent.putExtra("is_from_html", mIsFromHtml);
                                intent.putExtra("from_html_url", mFromHtmlUrl);
                            }
                            if (mIsFromPush) {
                                intent.putExtra("is_from_push", mIsFromPush);
                                intent.putExtra("from_push_url", mFromPushUrl);
                            }
                            startActivity(intent);

                        }
                        finish();
                    }
                } catch (Exception e) {
                    // Fallback entry page used when reading the config throws.
                    String url = "http://www.app-host.example/o2o/app_config/buyerConfigCommunity.php?disableCache=true&withOutBack=true";

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), WindVaneActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("entry_url", url);
                    if (mIsFromHtml) {
                        intent.putExtra("is_from_html", mIsFromHtml);
                        intent.putExtra("from_html_url", mFromHtmlUrl);
                    }
                    startActivity(intent);
                    finish();
                }

            }
        }
    };

    /**
     * Creates the preferences and editor once; onCreate needs the editor to store deviceInfo.
     * Always returns true.
     */
    private boolean initJsSharedPreferences() {
        if (mJsSharedPreferences == null) {
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(getApplicationContext());
            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen requests the config again.
        getConfig();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_loading);
        initJsSharedPreferences();

        mLayout = (LinearLayout) findViewById(R.id.view_container);


        //友盟更新
        UmengUpdateAgent.update(this);
        PushManager.getInstance().initialize(this.getApplicationContext());
        AndroidDeviceInfo androidDeviceInfo = AndroidDeviceInfo.getAndroidDeviceInfo(this);
        String deviceInfo = androidDeviceInfo.toJsonString();
        // The device description is stored as JSON under "deviceInfo" in the shared preferences.
        mJsEditor.putString("deviceInfo", deviceInfo).commit();
        // Must exist before getConfig builds its request headers; onCreate runs before onResume,
        // so it does.
        setHeaders = SetHeaders.getInstance(getApplicationContext());

    }


    public void getConfig() {
        String url = "https://test.app-host.example/o2o/app_config/config.php";
        Intent i = getIntent();
        mIsFromPush = i.getBooleanExtra("is_from_push", false);
        String action = i.getAction();
        // A VIEW intent not flagged as push is treated as opened from a web page.
        if (Intent.ACTION_VIEW.equals(action) && !mIsFromPush) {
            mIsFromHtml = true;
            Uri uri = i.getData();
            if (uri != null && uri.getQuery() != null) {
                // The query is URL-decoded and parsed as JSON; if json2map returns null, the
                // method returns before the request is sent.
                String query = URLDecoder.decode(uri.getQuery());
                Map<String, Object> params = JsonMapper.json2map(query);
                if (params == null)
                    return;

                String htmlAction = (String) params.get("action");
                Map<String, Object> subParams = (Map<String, Object>) params.get("params");


                // Only params.url is kept; a missing params object leaves it null.
                mFromHtmlUrl = subParams == null ? null : (String) subParams.get("url");
            }
        }
        if (mIsFromPush) {
            mFromPushUrl = i.getStringExtra("from_push_url");
        }
        RequestWithCustom<String> strReq = new RequestWithCustom<String>(
                getApplicationContext(),Method.GET, url, null,setHeaders.setHeaders(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                config = response;
                // The 200 ms delay hands the parse and the navigation to the handler instead of
                // running them inside the Volley callback.
                mMainHandler.sendEmptyMessageDelayed(0,200);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("string_req", "Error: " + error.getMessage());
                Toast.makeText(SplashActivity.this, "您的网络发生故障了~", Toast.LENGTH_LONG).show();

                // Tapping the screen retries the fetch; the handler message is still posted and
                // works from whatever config was stored before.
                mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getConfig();
                    }
                });
                mMainHandler.sendEmptyMessageDelayed(0, 200);
            }
        });

        // Queued on the app-wide request queue; nothing is navigated until one of the listeners
        // above runs.
        AppController.getInstance().addToRequestQueue(strReq, getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // The first press sets the flag, shows a toast and schedules exitHandler to clear it after
        // 2000 ms; a second press before then finishes.
        if (exitDoubleClicked != null) {
            finish();
        } else {
            exitHandler.sendEmptyMessageDelayed(0, 2000L);
            exitDoubleClicked = "clicked";
            Toast.makeText(getApplicationContext(), "再按一次退出小区闪电购", Toast.LENGTH_SHORT).show();
        }
    }

    private Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            exitDoubleClicked = null;
        }
    };
}
