/*
 * Runs the courier login screen and sends the login request. onCreateView inflates the layout,
 * opens the default preferences and the push-token preferences, then wires the buttons. The login
 * button passes the typed phone and password to goLogin, which builds a JSON body with the device
 * id and the stored push tokens and sends it through LoginRequest. A successful answer stores the
 * cookie in both preference sets, saves the user info through UserConfig and replaces this
 * activity with MySlidingActivity. isLogining blocks repeat taps while a request is open.
 */
package com.melteno.shandianxia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.LoginActivity;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.mode.data.LoginRes;
import com.melteno.shandianxia.mode.data.UserInfo;
import com.melteno.shandianxia.network.LoginRequest;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.melteno.shandianxia.util.UserConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

    public EditText mPhone;
    public EditText mSecret;
    public TextView mLogin;
    public TextView mGoRegister;
    public TextView mForget;

    private SharedPreferences mPreferences;
    /**
     * Set when a request is sent and cleared only by a failed answer; on success it stays set
     * because the activity is finished.
     */
    private boolean isLogining = false;

    /**
     * Filled by initJsSharedPreferences. goLogin reads push tokens from these preferences and the
     * success path writes through mJsEditor, so onCreateView must run before any login.
     */
    protected SharedPreferences   mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor;

    /**
     * 初始化推送令牌所用的sharedPreference
     *
     * @param context
     * @return
     */
    private boolean initJsSharedPreferences(Context context) {

        // Only the first call opens the preferences and editor; later calls keep them, and the
        // method returns true either way.
        if (mJsSharedPreferences == null) {

            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(context);

            mJsSharedPreferences = spHelper.getJsSharedPreferences();

            mJsEditor = mJsSharedPreferences.edit();
        }

        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, null);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        initJsSharedPreferences(getActivity());


        mPhone = (EditText) view.findViewById(R.id.login_phone);
        mSecret = (EditText) view.findViewById(R.id.login_secret);
        mLogin = (TextView) view.findViewById(R.id.login_btn);
        mGoRegister = (TextView) view.findViewById(R.id.go_register_btn);
        mForget = (TextView) view.findViewById(R.id.forget_btn);

        initClickListener();

        return view;
    }

    public void initClickListener() {
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a request is open, a tap only shows a toast and sends nothing.
                if (isLogining) {
                    Toast.makeText(getActivity(), "登录中，请稍候再试！", Toast.LENGTH_LONG).show();
                    return;
                }
                String phoneString = mPhone.getText().toString();
                String secret = mSecret.getText().toString();
                goLogin(phoneString, secret);
            }
        });
        mGoRegister.setOnClickListener(new View.OnClickListener() {
            // Register and forgot-password both ask the host LoginActivity for content 1, with
            // false and true as the second argument; the cast requires that host.
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).switchContent(
                        1, false);
            }

        });
        mForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).switchContent(1, true);
            }
        });

    }

    private void toggleInputSoft() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Finishing the host after starting MySlidingActivity takes the login screen off the back
     * stack.
     */
    private void goHome() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MySlidingActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    public void goLogin(String mobile, String secret) {

        String url = "https://api.courier.example/member/login.do";

        // The push tokens are read from the preferences opened in initJsSharedPreferences, so
        // mJsSharedPreferences must already be set.
        String token = mJsSharedPreferences.getString("token", null);


        String xiaomiToken = mJsSharedPreferences.getString("xiaomi_id", null);

        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put("role", "courier");
        postData.put("mobile", mobile);
        postData.put("password", secret);
        // The device id comes from DeviceUDIDFactory built on the application context.
        String udid = new DeviceUDIDFactory(getActivity().getApplicationContext()).getUdid();
        postData.put("deviceId", udid);

        // A stored token is sent as getuiToken.
        if (token != null) {
            postData.put("getuiToken", token);
        } else {
            token = mJsSharedPreferences.getString("token", null);
            if (token != null) {
                postData.put("umengToken", token);
            }
        }

        postData.put("mipushToken", xiaomiToken);

        isLogining = true;

        // The map is turned into a JSON object and sent as a string body.
        JSONObject params = new JSONObject(postData);
        LoginRequest<?> strReq = new LoginRequest<LoginRes>(url,
                params.toString(), LoginRes.class,
                new Response.Listener<LoginRes>() {

                    @Override
                    public void onResponse(LoginRes response) {
                        // A false status clears isLogining so the user can try again, and shows
                        // the server's message.
                        if (response != null) {
                            if (response.isStatus()) {
                                Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_LONG).show();
                                // The same cookie is kept under "cookie" in the default
                                // preferences and under "cookies" in the push preferences; commit
                                // writes it synchronously.
                                mPreferences.edit().putString("cookie", response.getCookies()).commit();
                                mJsEditor.putString("cookies", response.getCookies()).commit();
                                UserInfo info = response.getEntry().getUserInfo();
                                UserInfo curInfo = UserConfig.getInstance().getUserInfo();
                                // The icon is marked for update only when the server sends an
                                // avatar that differs from the one stored locally.
                                if (info.getAvatar() != null && !info.getAvatar().equals(curInfo.getAvatar())) {
                                    info.setNeedUpdateUserIcon(true);
                                }
                                UserConfig.getInstance().storeUserInfo(info);
                                goHome();
                            } else {
                                isLogining = false;
                                Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or parsing failure clears the flag and shows the error's message.
                isLogining = false;
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Sends the request through the AppController singleton, which takes the activity as well.
        AppController.getInstance().addToRequestQueue(strReq, getActivity());

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
