/*
 * Runs the launch screen: it prepares a preferences store, saves a device id on the first run and
 * device info on every run, and then either waits on a timer or shows swipeable welcome pages. The
 * timed path posts MSG_SHOW_PROMOTION after a delay that depends on the network. Handling it posts
 * MSG_SHOW_WELCOME, and that message calls gotoStartActivity. The welcome path reaches
 * gotoStartActivity only through the button on the last page. gotoStartActivity opens the main
 * screen or the login screen, depending on login status, and then finishes this activity.
 */
package com.melteno.shandianxia.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.push.AndroidDeviceInfo;
import com.melteno.shandianxia.toolkit.SetHeaders;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.melteno.shandianxia.util.JsonMapper;
import com.melteno.shandianxia.util.PxDpTransformer;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.PageIndicator;

import java.net.URLDecoder;
import java.util.Map;

public class LaunchActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Timed-path delays in milliseconds: 3000 normally, or 4000 when Common.is3GActive reports
     * true (showDefault chooses between them).
     */
    private static final int DELAY_SHOW_PROMOTION = 1000 * 3;
    private static final int DELAY_SHOW_PROMOTION_3G = 1000 * 4;
    private SetHeaders setHeaders;

    private String config = null;
    /**
     * Handler codes, used in order: MSG_SHOW_PROMOTION (2) arrives after the delay and immediately
     * queues MSG_SHOW_WELCOME (1), which leaves this screen.
     */
    private static final int MSG_SHOW_WELCOME = 0x01;
    private static final int MSG_SHOW_PROMOTION = 0x02;
    private boolean mIsFromHtml = false;
    private String mFromHtmlUrl = null;
    private boolean isFirstLaunch = false;
    private ImageView mPromotionView;// 开屏广告栏
    private View mWelcomeLayout;// 欢迎页
    private ViewPager mViewPager;
    private PageIndicator mPageIndicator;

    /**
     * Preferences from SharedPerferenceHelper; onCreate writes "udid" and "deviceInfo" through the
     * editor.
     */
    protected SharedPreferences mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor ;

    /**
     * Creates the preferences and editor only once and always returns true; it must run before
     * onCreate reads "udid" or writes through mJsEditor.
     */
    private boolean initJsSharedPreferences() {
        if (mJsSharedPreferences == null) {
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(this.getApplicationContext());
            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.welcome_page);

        // 是否第一次启动
        isFirstLaunch = Common.isFirstLaunch(this);

        // Must come before the udid check below, which uses mJsSharedPreferences directly.
        initJsSharedPreferences();

        initViews();

        // A udid is generated only when none is stored, so the first value is kept across
        // launches; commit writes synchronously before the next step.
        if(mJsSharedPreferences.getString("udid", null) == null){
            String udid = new DeviceUDIDFactory(getApplicationContext()).getUdid();
            mJsEditor.putString("udid", udid).commit();
        }

        // With the extra "force_first" set to true, the four welcome pages appear; without it, or
        // when it is false, the timed path runs.
        if (!getIntent().getBooleanExtra("force_first", false)) {
            showDefault();
        } else {
            showWelcome();
        }

        AndroidDeviceInfo androidDeviceInfo = AndroidDeviceInfo.getAndroidDeviceInfo(this);
        String deviceInfo = androidDeviceInfo.toJsonString();

        // Unlike udid, device info is overwritten on every launch.
        mJsEditor.putString("deviceInfo", deviceInfo).commit();

        setHeaders = SetHeaders.getInstance(getApplicationContext());
    }

    private void initViews() {

        mPromotionView = (ImageView) findViewById(R.id.promotion_image);
        mWelcomeLayout = findViewById(R.id.welcome_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // 离开时取消未到时的跳转, 否则关掉后仍会打开主页或登录页
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sets mIsFromHtml for any ACTION_VIEW intent. It reads the query as URL-encoded JSON and
     * takes params.url into mFromHtmlUrl, which stays null when the JSON object has no "params".
     */
    public void getConfig() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            mIsFromHtml = true;
            Uri data = intent.getData();
            if (data != null && data.getQuery() != null) {
                String query = data.getQuery();
                // Decodes percent-escapes and '+' before parsing, e.g.
                // %7B%22params%22%3A%7B%22url%22%3A%22a%22%7D%7D becomes {"params":{"url":"a"}},
                // which sets mFromHtmlUrl to "a".
                query = URLDecoder.decode(query);
                Map<String, Object> allParams = JsonMapper.json2map(query);
                // A null map leaves mFromHtmlUrl as it was.
                if (allParams != null) {
                    String htmlAction = (String) allParams.get("action");
                    Map<String, Object> params = (Map<String, Object>) allParams.get("params");
                    mFromHtmlUrl = params == null ? null : (String) params.get("url");
                }
            }
        }
    }

    /**
     * Sends a logged-in user to MySlidingActivity and others to LoginActivity with
     * from_launch=true, then finishes so Back cannot return to the launch screen.
     */
    private void gotoStartActivity() {
        Intent intent = null;
        if (UserConfig.getInstance().getLoginStatus()) {
            intent = new Intent(this, MySlidingActivity.class);
            startActivity(intent);
        }else {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("from_launch",true);
            startActivity(intent);
        }

        finish();
        // The slide animation is applied only on the timed path, not when the welcome pages were
        // forced.
        if (!getIntent().getBooleanExtra("force_first", false)) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Created during construction on the main thread, so messages are handled there; onDestroy
     * clears its queue.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_WELCOME:
                    gotoStartActivity();
                    break;
                case MSG_SHOW_PROMOTION:
                    showPromotion();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dot indicator on the page the pager has selected.
        mPageIndicator.setPageIndex(position);
    }

    /**
     * The pager and the indicator both use 4 pages, matching positions 0 to 3 in
     * MyViewPagerAdapter.instantiateItem; changing one count without the others breaks paging.
     */
    private void showWelcome() {
        if (mPromotionView != null) {
            mPromotionView.setVisibility(View.GONE);
        }

        mViewPager = (ViewPager) findViewById(R.id.theme_pager);
        mViewPager.setAdapter(new MyViewPagerAdapter(4));
        mViewPager.setOnPageChangeListener(this);
        mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        mPageIndicator.init(4);

        createShortCut(this, R.drawable.ic_launcher, R.string.app_name);
    }

    /**
     * 建立快捷方式
     */
    private void createShortCut(Activity act, int iconResId, int appnameResId) {
        // Asks the home launcher to add an icon; "duplicate" false asks it not to add another icon
        // with the same name.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, act.getString(appnameResId));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(act.getApplicationContext(), iconResId);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // Targets this activity: the package name plus the class name relative to it, e.g.
        // "com.melteno.shandianxia" + "." + "main.LaunchActivity".
        ComponentName comp = new ComponentName(getPackageName(), getPackageName() + "." + getLocalClassName());
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        act.sendBroadcast(shortcut);
    }

    /**
     * Builds each page on demand and returns the page view itself as the key object, which
     * destroyItem and isViewFromObject rely on.
     */
    private class MyViewPagerAdapter extends PagerAdapter {
        int pagecount = 0;

        public MyViewPagerAdapter(int count) {
            pagecount = count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(container.getContext());
            View view = iv;
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // Pages 0 to 2 are a single full-size image; page 3 wraps the image in a layout with a
            // start button near the bottom.
            switch (position) {
                case 0:
                    iv.setImageResource(R.drawable.ic_default);
                    container.addView(iv, 0);
                    break;
                case 1:
                    iv.setImageResource(R.drawable.ic_default);
                    container.addView(iv, 0);
                    break;
                case 2:
                    iv.setImageResource(R.drawable.ic_default);
                    container.addView(iv, 0);
                    break;
                case 3:
                    RelativeLayout rl = new RelativeLayout(container.getContext());
                    iv.setImageResource(R.drawable.ic_default);
                    RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(vlp);
                    rl.addView(iv);
                    ImageView btn = new ImageView(container.getContext());
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // The bottom margin scales with screen height, e.g. a 1920 px screen gives
                    // 1920 * 236 / 1280 = 354 px; the multiplication comes first, so the division
                    // truncates only once.
                    lp.bottomMargin = PxDpTransformer.getDisplayHeight(container.getContext()) * 236 / 1280;

                    btn.setLayoutParams(lp);
                    btn.setImageResource(R.drawable.btn_welcome);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The last page's button is the only way forward when the welcome
                            // pages are shown.
                            gotoStartActivity();
                        }
                    });
                    rl.addView(btn);

                    view = rl;
                    container.addView(rl, 0);
                    break;
                default:
                    view = null;
                    break;
            }
            return view;
        }

        @Override
        public int getCount() {
            return pagecount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the added view as the key.
            return view == object;
        }

    }

    private void showDefault() {
        if (mHandler != null) {
            // Starts the timed path; the message lands in handleMessage after 3 s, or 4 s on 3G.
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROMOTION, Common.is3GActive(this) ? DELAY_SHOW_PROMOTION_3G : DELAY_SHOW_PROMOTION);
        }
    }

    private void showPromotion() {
        if (mHandler != null) {
            // Posts without delay, so the screen leaves as soon as the showDefault delay ends.
            mHandler.sendEmptyMessage(MSG_SHOW_WELCOME);
        }
    }
}
