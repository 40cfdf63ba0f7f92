package com.melteno.shandianxia.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.LoginFragment;
import com.melteno.shandianxia.fragment.RegisterFragment;

/**
 * 登录界面: holds LoginFragment (index 0) and RegisterFragment (index 1, which also serves the
 * forgotten password) in one container and switches between them by hide and show.
 */
public class LoginActivity extends FragmentActivity {

    private LoginFragment mLoginFragment;
    private RegisterFragment mRegisterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Starts on the login view; the register fragment is not created until first needed.
        switchContent(0, false);
    }

    /**
     * 切换登录和注册界面
     *
     * @param index    0 登录, 1 注册
     * @param isForget 注册界面是否用于找回密码
     */
    public void switchContent(int index, boolean isForget) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment show;
        Fragment hide;
        if (index == 0) {
            // Each fragment is added only on first use, then reused through hide and show, so it
            // keeps its state.
            if (mLoginFragment == null) {
                mLoginFragment = new LoginFragment();
                transaction.add(R.id.login_container, mLoginFragment);
            }
            show = mLoginFragment;
            hide = mRegisterFragment;
        } else {
            // Any index other than 0 is treated as register.
            if (mRegisterFragment == null) {
                mRegisterFragment = new RegisterFragment();
                transaction.add(R.id.login_container, mRegisterFragment);
            }
            show = mRegisterFragment;
            hide = mLoginFragment;
        }
        // hide is null until the other fragment has been created once.
        if (hide != null) {
            transaction.hide(hide);
        }
        transaction.show(show);
        transaction.commit();
        // setForget touches the register fragment's views, so they must exist first.
        manager.executePendingTransactions();
        if (index == 1) {
            // Only the register view takes the flag; with index 0 isForget is ignored.
            mRegisterFragment.setForget(isForget);
        }
    }
}
