/*
 * Main screen with a sliding side menu: LeftFragment sits behind, and the content area shows one
 * fragment at a time. switchContent hides every content fragment created so far and shows the one
 * for index 0 to 4. It creates a fragment and adds it to the container only on first use, then
 * keeps it in a field. A back press starts a 2-second window through a static flag that
 * exitHandler clears; a second press inside that window finishes the activity. Each resume tells
 * OrderManager observers to refresh, with the current network and login state. A touch outside a
 * focused EditText hides the soft keyboard.
 */
package com.melteno.shandianxia.main;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.AboutFragment;
import com.melteno.shandianxia.fragment.BindShopFragment;
import com.melteno.shandianxia.fragment.DataStaFragment;
import com.melteno.shandianxia.fragment.HistoryFragment;
import com.melteno.shandianxia.fragment.LeftFragment;
import com.melteno.shandianxia.fragment.WorkspaceFragment;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.util.Utils;
import com.umeng.update.UmengUpdateAgent;

public class MySlidingActivity extends SlidingFragmentActivity implements
        View.OnClickListener {
    /**
     * Request code for the login screen; onActivityResult refreshes the menu's user info for it.
     */
    private static final int REQUEST_LOGIN = 0;

    private int currentTabIndex;// 当前fragment的index

    private TextView mTitle;
    /**
     * Non-null while the 2-second exit window is open; being static, it is shared by every
     * instance of this activity.
     */
    public static String exitDoubleClicked = null;
    private Fragment[] fragments;

    Fragment mContentFragment;
    LeftFragment mMenuFragment;
    WorkspaceFragment viewPageFragment;

    HistoryFragment mHistoryFragment;
    BindShopFragment mBindShopFragment;
    DataStaFragment mDataStaFragment;
    AboutFragment mAboutFragment;

    private int index;

    /**
     * Runs when the delayed message from onBackPressed arrives and closes the exit window.
     */
    private Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            exitDoubleClicked = null;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Fragments are not restored from a saved state: the ones below are added fresh each time.
        super.onCreate(null);
        setContentView(R.layout.activity_sliding);
        setBehindContentView(R.layout.left);

        mTitle = (TextView) findViewById(R.id.main_title);

        viewPageFragment = new WorkspaceFragment();
        mMenuFragment = new LeftFragment();
        currentTabIndex = 0;

        // Tinting depends on the translucent status-bar flag, which exists from KitKat (API 19)
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            initSystemBar();
        }
        // The menu and workspace fragments are added fresh on every onCreate.
        FragmentTransaction fraTra = getSupportFragmentManager()
                .beginTransaction();
        fraTra.add(R.id.menu_fl, mMenuFragment);
        fraTra.add(R.id.main_rl, viewPageFragment);
        fraTra.show(viewPageFragment);
        fraTra.commit();

        // behind view offset
        WindowManager wm = getWindowManager();
        // The content keeps one third of the screen width visible when the menu is open, e.g. 1080
        // px wide gives an offset of 360 px and a 720 px menu.
        int offsetWidth = wm.getDefaultDisplay().getWidth() / 3;

        // customize the SlidingMenu
        SlidingMenu slidingMenu = getSlidingMenu();
        // In margin mode the menu opens only by dragging from the screen edge, not from anywhere
        // on the content.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffset(offsetWidth);
        slidingMenu.setFadeDegree(0.35f);

        // 友盟更新
        UmengUpdateAgent.update(this);

        //推送
        PushManager.getInstance().initialize(this.getApplicationContext());
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initSystemBar() {
        // Translucent bars let the window draw under the status and navigation bars, so the
        // padding below keeps the title clear of the tinted bar.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        String color = "#3a3f4f";
        int actionBarColor = Color.parseColor(color);
        tintManager.setStatusBarTintColor(actionBarColor);
        // the title bar starts below the tinted status bar
        ((View) mTitle.getParent().getParent()).setPadding(0,
                tintManager.getConfig().getPixelInsetTop(false), 0, 0);
    }

    // 设置maintitle
    private void setTitleText(int index) {
        // Title by index: 4 shows about_version, 1 shows history_order, and any other index shows
        // app_name.
        if (index == 4) {
            mTitle.setText(getResources().getString(R.string.about_version));

        } else if (index == 1) {
            mTitle.setText(getResources().getString(R.string.history_order));
        } else {
            mTitle.setText(getResources().getString(R.string.app_name));
        }
    }

    /**
     * 切换内容，显示相应界面
     * 
     * @param index
     *            点击的item索引
     * @param isNeedToggle
     *            是否需要切换菜单界面
     * @param isNeedChangeHigh
     *            ture为有高亮状态的状态的显示
     */
    public void switchContent(int index, boolean isNeedToggle,
            boolean isNeedChangeHigh) {
        Fragment fragment = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hiding everything first leaves only the chosen fragment visible once the transaction
        // commits.
        hideFragment(transaction);
        if (index == 0) {
            // The workspace fragment was added in onCreate, so index 0 only needs show.
            fragment = viewPageFragment;
        } else if (index == 1) {
            if (mHistoryFragment != null) {
                fragment = mHistoryFragment;
            } else {
                mHistoryFragment = new HistoryFragment();
                fragment = mHistoryFragment;
                // Added to main_rl only when created; later calls reuse the field and just show
                // it.
                transaction.add(R.id.main_rl, fragment);
            }
        } else if (index == 2) {
            if (mBindShopFragment != null) {
                fragment = mBindShopFragment;
            } else {
                mBindShopFragment = new BindShopFragment();
                fragment = mBindShopFragment;
                transaction.add(R.id.main_rl, fragment);
            }
        } else if (index == 3) {
            if (mDataStaFragment != null) {
                fragment = mDataStaFragment;
                // Hiding and showing a fragment does not run its lifecycle onResume, so it is
                // called here to let a reused statistics view reload.
                mDataStaFragment.onResume();
            } else {
                mDataStaFragment = new DataStaFragment();
                fragment = mDataStaFragment;
                transaction.add(R.id.main_rl, fragment);
            }
        } else if (index == 4) {
            if (mAboutFragment != null) {
                fragment = mAboutFragment;
            } else {
                mAboutFragment = new AboutFragment();
                fragment = mAboutFragment;
                transaction.add(R.id.main_rl, fragment);
            }
        }

        if (isNeedChangeHigh) {
            mMenuFragment.changeHighLight(0);
        }
        setTitleText(index);
        transaction.show(fragment);
        transaction.commit();
        // Closes or opens the menu after switching, e.g. after a menu item was tapped.
        if (isNeedToggle) {
            toggle();
        }
    }

    private void hideFragment(FragmentTransaction transaction) {
        // Only fragments already created are hidden; null fields are skipped, so nothing is added
        // here.
        if (viewPageFragment != null) {
            transaction.hide(viewPageFragment);
        }
        if (mHistoryFragment != null) {
            transaction.hide(mHistoryFragment);
        }
        if (mBindShopFragment != null) {
            transaction.hide(mBindShopFragment);
        }
        if (mDataStaFragment != null) {
            transaction.hide(mDataStaFragment);
        }
        if (mAboutFragment != null) {
            transaction.hide(mAboutFragment);
        }
    }

    public void updateUserInfo() {
        mMenuFragment.setUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnLeft:
            toggle();
            break;
        default:
            break;
        }
    }

    /**
     * Finishes after starting login, so this screen is not left on the back stack.
     */
    public void goLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        this.finish();

    }

    public void changeStatus() {
        if (mMenuFragment != null) {
            mMenuFragment.changeLineStatus(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) { // 如果有结果返回的话
            // The exit flag is checked first; finish() does not return early, so the request-code
            // switch below still runs.
            boolean isExitApp = data.getBooleanExtra(Common.KEY_EXIT_APP, false);
            if (isExitApp) { // 退出程序
                finish();
            }

            switch (requestCode) {
            case REQUEST_LOGIN:// 如果是请求登录界面
                if (mMenuFragment != null)
                    mMenuFragment.setUserInfo();
                break;

            default:
                break;
            }

        }
    }

    @Override
    public void onBackPressed() {

        // First press opens the exit window, posts its closing in 2000 ms and shows a toast; a
        // second press before that message arrives finishes the activity.
        if (exitDoubleClicked != null) {
            finish();
        } else {
            exitHandler.sendEmptyMessageDelayed(0, 2000);
            exitDoubleClicked = "clicked";
            Toast.makeText(getApplicationContext(), "再按一次退出闪电侠",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume asks observers for a refresh, passing network availability and login status
        // through OrderManager.
        OrderManager.ObservedContent ob = new OrderManager.ObservedContent();
        ob.needRefresh = true;
        ob.isNetAvailable = Utils.isNetworkAvailable(getApplicationContext());
        ob.isOnLine = UserConfig.getInstance().getLoginStatus();
        OrderManager.getInstance().notifyAll(ob);
    }

    /**
     * 点击输入框以外区域时隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN, so the keyboard hides once per touch, not on every move.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        boolean flag = false;
        // An exception from normal dispatch is printed, and the event is then reported as not
        // handled.
        try {
            flag = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window bounds. The comparisons are strict, so a touch exactly on an edge counts as outside;
     * e.g. left 100, width 200 and x = 300 hides the keyboard.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        boolean need = false;
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                need = false;
            } else {
                need = true;
            }
        }
        return need;
    }

    /**
     * 多种隐藏软件盘方法的其中一种
     * 
     * @param token
     */
    private void hideSoftInput(IBinder token) {
        // A null token means the view has no window, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
