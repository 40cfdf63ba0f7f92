/*
 * Shows a phone-number form that either registers a courier account or resets its password,
 * depending on setForget, plus a button that asks the server to text a verification code.
 * onCreateView binds the views and wires the clicks. The register click calls goRegister, which
 * posts a JSON body with the mobile, password, code, device id and push tokens. On success it
 * stores the returned cookie in two preference stores, saves the user info and opens the main
 * screen. The code button calls getCode; a successful answer starts a 30-second countdown that
 * handler messages advance once per second.
 */
package com.melteno.shandianxia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.melteno.shandianxia.network.CommonResponse;
import com.melteno.shandianxia.network.LoginRequest;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.DeviceUDIDFactory;
import com.melteno.shandianxia.util.UserConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    public EditText mPhone;
    public EditText mCode;
    public TextView mGetCode;
    public EditText mSecret;
    public EditText mSecretAgain;
    public TextView mRegister;
    public TextView mGoLogin;

    /**
     * When true, goRegister posts to the password-reset endpoint instead of the registration one;
     * only setForget changes it.
     */
    private boolean mIsForget = false;
    private SharedPreferences mPreferences;


    /**
     * Preference store read for the push tokens and written with the session cookies; it is filled
     * once by initJsSharedPreferences.
     */
    protected SharedPreferences mJsSharedPreferences;
    protected SharedPreferences.Editor mJsEditor;

    /**
     * Builds the store and its editor only on the first call, so later calls keep the same editor;
     * it returns true in every case.
     */
    private boolean initJsSharedPreferences(Context activity) {
        if (mJsSharedPreferences == null) {
            SharedPerferenceHelper spHelper = new SharedPerferenceHelper(activity);
            mJsSharedPreferences = spHelper.getJsSharedPreferences();
            mJsEditor = mJsSharedPreferences.edit();

        }
        return true;
    }

    /**
     * Seconds left before another code may be requested, where 0 means no countdown. A successful
     * code request sets it to 30 and each handler tick lowers it by one.
     */
    private int codeSendDelay = 0;
    // True while a code request waits for its answer.
    private boolean isGettingCode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register,null);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Must run before any click, because goRegister and its response read mJsSharedPreferences
        // and mJsEditor directly.
        initJsSharedPreferences(getActivity()) ;

        mPhone = (EditText) view.findViewById(R.id.register_phone);
        mCode = (EditText) view.findViewById(R.id.register_code);
        mGetCode = (TextView) view.findViewById(R.id.get_code);
        mSecret = (EditText) view.findViewById(R.id.register_secret);
        mSecretAgain = (EditText) view.findViewById(R.id.register_secret_again);
        mRegister = (TextView) view.findViewById(R.id.register_btn);
        mGoLogin = (TextView) view.findViewById(R.id.go_login_btn);

        // Runs after every findViewById above, since the listeners are attached to these fields.
        initClickListener();

        return view;
    }

    public void initClickListener() {
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneString = mPhone.getText().toString();
                String code = mCode.getText().toString();
                String secret = mSecret.getText().toString();
                String secretAgain = mSecretAgain.getText().toString();

                // While a register request is pending, a click only shows a toast. The failure and
                // error callbacks clear the flag; on success the host activity finishes instead.
                if (isLogining) {
                    Toast.makeText(getActivity(), "注册中，请稍候再试！", Toast.LENGTH_LONG).show();
                } else {
                    goRegister(phoneString, code, secret, secretAgain);
                }
            }
        });

        mGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneString = mPhone.getText().toString();

                getCode(phoneString);
            }
        });

        // Returns to the login page by asking the host to show content 0; the cast requires the
        // host to be a LoginActivity.
        mGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).switchContent(0, false);
            }
        });

    }


    /**
     * Toggles the soft keyboard; with HIDE_NOT_ALWAYS a keyboard the user opened explicitly is not
     * hidden.
     */
    private void toggleInputSoft() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens MySlidingActivity and finishes the host activity, so Back does not return to this
     * form.
     */
    private void goHome() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MySlidingActivity.class);
        startActivity(intent);
        getActivity().finish();

    }

    /**
     * Set just before a register or reset request is queued, and read by the register click
     * listener.
     */
    private boolean isLogining = false;

    private void goRegister(String mobile, String code, String secret, String secretAgain) {

        String deviceId;
        String token = mJsSharedPreferences.getString("token", null);
        String xiaomiToken = mJsSharedPreferences.getString("xiaomi_id", null);
        String url;
        if (mIsForget) {
            url = "https://www.shop.example/member/reset_pwd.do";
        } else {
            url = "https://www.shop.example/member/register.do";

        }

        // A request is built only when both password fields match exactly (String.equals,
        // case-sensitive); otherwise a toast is shown and nothing is sent.
        if (secret.equals(secretAgain)) {

            Map<String, Object> postData = new HashMap<>();
            postData.put("role", "courier");
            postData.put("mobile", mobile);
            postData.put("pwd", secret);
            // repwd is filled from secret, not secretAgain; both are equal at this point anyway.
            postData.put("repwd", secret);
            postData.put("code", code);

            DeviceUDIDFactory deviceUDIDFactory = new DeviceUDIDFactory(getActivity().getApplicationContext());
            deviceId = deviceUDIDFactory.getUdid();
            postData.put("deviceId", deviceId);

            // When the "token" entry exists, it is sent under the key getuiToken.
            if (token != null) {
                postData.put("getuiToken", token);
            }else{
                token = mJsSharedPreferences.getString("token", null);
                if(token != null) {
                    postData.put("umengToken", token);
                }
            }

            postData.put("mipushToken", xiaomiToken);
            // Set before the request is queued, so a second click while it runs lands in the toast
            // branch of the click listener.
            isLogining = true;

            // The map is serialised to a JSON string, and that string is the request body.
            final JSONObject params = new JSONObject(postData);

            final LoginRequest<?> strReq = new LoginRequest<LoginRes>(url, params.toString(),
                    LoginRes.class, new Response.Listener<LoginRes>() {
                @Override
                public void onResponse(LoginRes response) {

                    if (response != null) {
                        if (response.isStatus()) {

                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                            // The same cookie string goes under "cookie" in the default
                            // preferences and under "cookies" in the js store; commit writes each
                            // one synchronously.
                            mPreferences.edit().putString("cookie", response.getCookies()).commit();
                            mJsEditor.putString("cookies",response.getCookies()).commit();
                            UserInfo info = response.getEntry().getUserInfo();
                            UserInfo curInfo = UserConfig.getInstance().getUserInfo();
                            // Marks the avatar for refresh when the server returns one that
                            // differs from the stored one. For example, stored "a.png" and
                            // returned "b.png" sets the flag, while a null returned avatar leaves
                            // it unset.
                            if (info.getAvatar() != null) {
                                if (!info.getAvatar().equals(curInfo.getAvatar())) {
                                    info.setNeedUpdateUserIcon(true);
                                }
                            }
                            // Stored before goHome, so the next screen reads the new user info.
                            UserConfig.getInstance().storeUserInfo(info);
                            goHome();

                        } else {
                            isLogining = false;
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    isLogining = false;
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, getActivity());
        } else {
            Toast.makeText(getActivity(), "两次密码不一致，请确认密码", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A click during the countdown or while a code request waits does nothing. A mobile of 11 or
     * more characters sends the request, and anything shorter or null shows a toast.
     */
    private void getCode(String mobile) {

        // A click during the countdown or while a request waits does nothing, with no toast.
        if (codeSendDelay > 0 || isGettingCode) {
            // countdown still running or a request waiting, ignore the click
        } else if (mobile != null && mobile.length() >= 11) {

            // The mobile is URL-encoded into the query string, and the request is created with a
            // null body.
            String url = "https://www.shop.example/member/sendAuthCode.do?mobile=" + Uri.encode(mobile) + "&type=sms";

            final LoginRequest<?> strReq = new LoginRequest<CommonResponse>(url, null,
                    CommonResponse.class, new Response.Listener<CommonResponse>() {
                @Override
                public void onResponse(CommonResponse response) {
                    // Cleared by both callbacks, so after a failure the user can retry at once,
                    // without a countdown.
                    isGettingCode = false;
                    if (response != null) {
                        if (response.isStatus()) {

                            // The countdown starts only after the server accepts the request. The
                            // button gets the disabled background, and the first tick fires about
                            // a second later.
                            mGetCode.setBackgroundResource(R.color.get_code_disable_bg);
                            codeSendDelay = 30;
                            Message message = handler.obtainMessage(1);
                            handler.sendMessageDelayed(message, 1000);
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isGettingCode = false;
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            // Adding request to request queue
            isGettingCode = true;
            // The flag is set before queuing, which blocks repeat clicks until one of the
            // callbacks clears it.
            AppController.getInstance().addToRequestQueue(strReq, getActivity());

        } else {
            Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The Handler is built with no Looper argument, so it runs on the thread that created the
     * fragment. Each what=1 message is one tick: 30 becomes 29 and the label shows "(29秒)后重发", and
     * so on. The tick that brings the value to 0 restores the background, sets the label to
     * "重发验证码" and posts no further message, after which getCode accepts clicks again.
     */
    final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                codeSendDelay--;
                mGetCode.setText("("+codeSendDelay+"秒)后重发");

                if (codeSendDelay > 0) {
                    Message message = handler.obtainMessage(1);
                    handler.sendMessageDelayed(message, 1000);
                } else {
                    mGetCode.setBackgroundResource(R.color.get_code_bg);
                    mGetCode.setText("重发验证码");
                }
                break;

        }
        super.handleMessage(msg);
    }
    };


    /**
     * Switches between register and reset mode and relabels the button; mRegister must already be
     * bound, so call this after onCreateView.
     */
    public void setForget(boolean isForget) {
        this.mIsForget = isForget;

        if (mIsForget) {
            mRegister.setText("确认");
        } else {
            mRegister.setText("注册");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
