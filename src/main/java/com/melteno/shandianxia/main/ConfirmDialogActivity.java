/*
 * Shows a confirmation dialog for one order and reports the user's choice back to the caller. The
 * launching Intent supplies orderId, showType, optional userName and userPhone, and, for showType
 * 0, a money amount. showType 0 shows the payment text with the amount, showType 1 hides the money
 * row and swaps in dispatch wording, and any other value finishes the activity. Both buttons
 * return RESULT_OK with the order id, so callers tell the two choices apart only by the boolean
 * extra "cancel".
 */
package com.melteno.shandianxia.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteno.shandianxia.R;

public class ConfirmDialogActivity extends BaseActivity{
    private long mOrderId;
    
    private ImageView mTopImage;
    private TextView mConfirmText;
    private TextView mConfirmText1;
    private TextView mTotalMoney;
    private TextView mOk;
    private View mCancel;
    private LinearLayout mMoneyLayout;
    private TextView mUserName;
    private TextView mPhone;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        
        mTopImage = (ImageView) findViewById(R.id.dialog_top_image);
        
        mMoneyLayout = (LinearLayout) findViewById(R.id.confirm_monney_layout);
        mOk = (TextView) findViewById(R.id.confirm_dialog_ok);
        mCancel = findViewById(R.id.confirm_dialog_cancel);
        mConfirmText = (TextView) findViewById(R.id.confirm_dialog_text);
        mConfirmText1 = (TextView) findViewById(R.id.confirm_dialog_text1);
        mTotalMoney = (TextView) findViewById(R.id.confirm_dialog_money);
        mUserName = (TextView) findViewById(R.id.confirm_user_name);
        mPhone = (TextView) findViewById(R.id.confirm_user_phone);
        
        Intent intent = getIntent();
        // -1 is the fallback when no orderId was sent, and it is passed back unchanged in the
        // result.
        mOrderId = intent.getLongExtra("orderId", -1);
        int showType = intent.getIntExtra("showType", -1);
        float totalMoney = -1;
        
        String userName = intent.getStringExtra("userName");
        String userPhone = intent.getStringExtra("userPhone");
        
        if(userName != null){
            mUserName.setText(userName);
        }
        
        if(userPhone != null){
            mPhone.setText(userPhone);
        }
        
        // 0: confirm payment, 1: confirm dispatch
        if(showType == 0){
            // An amount below zero, including the -1 default when no "money" extra was sent, calls
            // finish.
            totalMoney = intent.getFloatExtra("money", -1);
            if(totalMoney < 0){
                finish();
            }
            // The float is concatenated directly, so 12.5 shows as "¥ 12.5元" and 12 as "¥ 12.0元".
            mTotalMoney.setText("¥ "+totalMoney+"元");
            mConfirmText1.setVisibility(View.GONE); 
        } else if(showType == 1){
        	mConfirmText.setVisibility(View.GONE);
        	mMoneyLayout.setVisibility(View.GONE);
        	mTopImage.setImageResource(R.drawable.bg_hedui);
            mConfirmText.setText(getResources().getString(R.string.confirm_dispatch_text1));
            mTotalMoney.setText(getResources().getString(R.string.confirm_dispatch_text2));
            mOk.setText(getResources().getString(R.string.confirm_dispatch_ok));
        } else{
            finish();
        }
        
        // Confirm sends "cancel" false; the cancel handler below differs only in sending true.
        mOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("cancel", false);
                intent.putExtra("orderId", mOrderId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        
        mCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("cancel", true);
                intent.putExtra("orderId", mOrderId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
    
}
