/*
 * Screen that shows UserInfoFragment in user_info_container, adding it only once.
 */
package com.melteno.shandianxia.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.fragment.UserInfoFragment;

/**
 * 个人信息界面: shows UserInfoFragment, which edits the profile and the avatar.
 */
public class UserInfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // On recreation the saved state is non-null and the FragmentManager restores the fragment
        // itself, so adding here again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_info_container, new UserInfoFragment()).commit();
        }
    }
}
