/*
 * Shows one list of orders, choosing a take, dispatch or return adapter from the intent's "tag"
 * extra, and hosts two overlay panels: a receipt-code entry used by the dispatch list and a
 * barcode panel for pickup codes. The adapter reports counts back through onContentChanged, which
 * updates the notice bar and the amount badge, and closes the screen when the amount reaches zero.
 * For take and dispatch lists, a handler message with what 1 reschedules itself each second so the
 * adapter can advance elapsed times until onDestroy removes it. currOrderId and isCodeSending are
 * shared between the panels and the adapter callbacks.
 */
package com.melteno.shandianxia.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.DetailAdapter;
import com.melteno.shandianxia.adapter.DispatchAdapter;
import com.melteno.shandianxia.adapter.DispatchListAdapter;
import com.melteno.shandianxia.adapter.ReturnGoodsAdapter;
import com.melteno.shandianxia.adapter.ReturnListAdapter;
import com.melteno.shandianxia.adapter.TakeGoodsAdapter;
import com.melteno.shandianxia.adapter.TakeListAdapter;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.OrderBean;
import com.melteno.shandianxia.mode.OrderContentListener;
import com.melteno.shandianxia.util.PxDpTransformer;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.util.Utils;

import java.util.List;

public class OrderListActivity extends BaseActivity implements OrderContentListener{
	private static final String TAG = "OrderListActivity";

	private ListView mContentList;
	private View mBack;
	private TextView mTitle;
	private TextView mAmount;
	private View star;
	private View notifyLayout;
	private TextView notifyContent;
	private Button dismissContent;
	private RelativeLayout mPopupEditLayout, mPopupBarCodeLayout;
	private EditText mCodeEdit;
	private TextView mCodeCancel, mCodeConfirm, mCodeErrorInfo;
	private TextView mBarCodeTitle, mBarCodeCancel, mBarCodeConfirm, mBarCodeText;
	private ImageView mBarCodeImage;
	private LinearLayout mBarCodeBtnLayout;
	private View mBarCodeLine;
	/**
	 * Format string loaded in onCreate; onContentChanged fills its placeholder with the
	 * forced-dispatch count.
	 */
	private String notifyText;
	/**
	 * Raised while a receipt code is being verified, so a second confirm tap shows a wait toast
	 * instead of sending again; the adapter sets it through setCodeSendStatus, and showPopUpView
	 * and hidePopUpView both reset it to false.
	 */
	private boolean isCodeSending = false;

	private DetailAdapter mAdapter;
	/**
	 * Order the open panel acts on; 0 means none, and both confirm handlers skip their adapter
	 * call unless it is above 0.
	 */
	private long currOrderId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);

		mContentList = (ListView)findViewById(R.id.order_content_list);
		mBack = findViewById(R.id.order_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle = (TextView)findViewById(R.id.order_title);
		mAmount = (TextView)findViewById(R.id.order_amount);
		notifyLayout = findViewById(R.id.order_notify);
		star = findViewById(R.id.order_notify_star);
		star.setVisibility(View.VISIBLE);
		notifyContent = (TextView)findViewById(R.id.order_notify_text);
		dismissContent = (Button)findViewById(R.id.order_notify_dismiss);
		dismissContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyLayout.setVisibility(View.GONE);
			}
		});

		initPopUpEditView();
		initPopupBarCodeLayout();

		notifyText = getResources().getString(R.string.notify_force_dispatch);

		Intent intent = getIntent();
		// The order list arrives as a Serializable extra and is handed to whichever adapter the
		// tag selects.
		List<OrderBean> details = (List<OrderBean>)intent.getSerializableExtra("details");
		String title = intent.getStringExtra("title");
		mTitle.setText(title);
		int number = intent.getIntExtra("number", 0);
		// The badge is prefilled only for a positive count; onContentChanged overwrites it later.
		if(number > 0)
			mAmount.setText(""+number);

		String tag = intent.getStringExtra("tag");
		// The tag is compared with Class.toString() output, so the sender must pass the same form,
		// e.g. "class com.melteno.shandianxia.adapter.TakeGoodsAdapter".
		if(TakeGoodsAdapter.class.toString().equals(tag)){
			mAdapter = new TakeListAdapter(this, details);
			mAdapter.getTimeSpend();
		}else if(DispatchAdapter.class.toString().equals(tag)){
			mAdapter = new DispatchListAdapter(this, details);
			mAdapter.getTimeSpend();
			((DispatchListAdapter) mAdapter).setDispatchListener(new DispatchListAdapter.DispatchListener() {

				@Override
				public void showPopup(long id) {
					showPopUpView(id);
				}

				@Override
				public void hidePopup() {
					hidePopUpView();
				}
				@Override
				public void showErrorInfo(String info){
					mCodeErrorInfo.setText(info);
				}
				@Override
				public void setCodeSendStatus(boolean status){
					isCodeSending = status;
				}
			});
		}else if(ReturnGoodsAdapter.class.toString().equals(tag)){
			mAdapter = new ReturnListAdapter(this, details);
		}else{
			// An unknown or missing tag leaves mAdapter null, so the screen closes and returns
			// before any adapter setup below runs.
			finish();
			Log.e(TAG, TAG + " intent tag is not defined");
			return;
		}

		mAdapter.setContentListener(this);
		mAdapter.notifyDataSetChanged();
		mContentList.setAdapter(mAdapter);
		// Return lists get no timer; the other two start the once-per-second refresh loop with a
		// single message.
		if(!ReturnGoodsAdapter.class.toString().equals(tag))
			handler.sendEmptyMessage(1);
	}

	private void initPopUpEditView(){
		mPopupEditLayout = (RelativeLayout)findViewById(R.id.popup_edit_layout);
		mCodeEdit = (EditText)findViewById(R.id.deliver_code_edit);
		mCodeErrorInfo = (TextView)findViewById(R.id.deliver_code_error_info);
		mCodeCancel = (TextView)findViewById(R.id.deliver_code_cancel);
		mCodeConfirm = (TextView)findViewById(R.id.deliver_code_confirm);
		mCodeCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePopUpView();
			}
		});

		mCodeConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only exactly four characters pass: "123" and "12345" each stop with a toast. The
				// code is sent only when an order is selected and no verification is pending.
				String code = mCodeEdit.getText().toString();
				if(code != null){
					if(code.length()>4){
						Toast.makeText(OrderListActivity.this, "收货码太长", Toast.LENGTH_LONG).show();
						return;
					}else if(code.length()<4){
						Toast.makeText(OrderListActivity.this, "收货码太短", Toast.LENGTH_LONG).show();
						return;
					}
					if(currOrderId>0){
						if(!isCodeSending){
							// The flag goes up before the send so repeat taps are blocked until
							// the adapter reports back through setCodeSendStatus.
							isCodeSending = true;
							((DispatchListAdapter)mAdapter).sendCode(currOrderId, mCodeEdit.getText().toString());
						}else{
							Toast.makeText(OrderListActivity.this, "收货码验证中，请稍后再试～", Toast.LENGTH_LONG).show();
						}
					}
					
				}else{
					Toast.makeText(OrderListActivity.this, "收货码不能为空", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void initPopupBarCodeLayout(){
		mPopupBarCodeLayout = (RelativeLayout)findViewById(R.id.popup_bar_code_layout);
		mBarCodeTitle = (TextView)findViewById(R.id.pop_bar_code_title);
		mBarCodeImage = (ImageView)findViewById(R.id.pop_bar_code_image);
		mBarCodeText = (TextView)findViewById(R.id.pop_bar_code_text);
		mBarCodeLine = findViewById(R.id.bar_code_btn_line);
		mBarCodeBtnLayout = (LinearLayout) findViewById(R.id.popup_bar_code_bottom);
		mBarCodeConfirm = (TextView) findViewById(R.id.pop_bar_code_confirm);
		mBarCodeCancel = (TextView) findViewById(R.id.pop_bar_code_cancel);

		// Tapping the dimmed background or cancel only hides the barcode panel and leaves
		// currOrderId unchanged.
		mPopupBarCodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupBarCodeLayout.setVisibility(View.GONE);
			}
		});
		mBarCodeCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupBarCodeLayout.setVisibility(View.GONE);
			}
		});
		mBarCodeConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm hides the panel and asks the adapter to confirm pickup for the
				// remembered order; the cast requires the take list adapter.
				mPopupBarCodeLayout.setVisibility(View.GONE);
				if(currOrderId>0){
					((TakeListAdapter)mAdapter).confirmTakeGoods(currOrderId);
				}
			}
		});
	}

	/**
	 * 显示取货码
	 * @param isTakeConfirm 能否进行取货手动确认
	 */
	public void showPopUpBarCodeLayout(String barCode, long id, boolean isTakeConfirm){
		// Remembered so the barcode panel's confirm button knows which order to confirm.
		currOrderId = id;
		mPopupBarCodeLayout.setVisibility(View.VISIBLE);
		// The barcode spans the screen width less 72dp of margin and is a fixed 75dp high, both
		// converted to pixels before rendering.
		int width = PxDpTransformer.getDisplayWidth(this)-PxDpTransformer.dip2px(this, 72);
		int height = PxDpTransformer.dip2px(this, 75);
		Bitmap barCodeBitmap = Utils.getBarcode(barCode, width, height);
		mBarCodeImage.setImageBitmap(barCodeBitmap);
		// The caption spaces the code out: "1234" becomes "* 1 2 3 4 *".
		mBarCodeText.setText("* "+appendSpace(barCode)+"*");
		// With manual confirmation allowed the divider and button row show; otherwise only the
		// code is shown and a background tap closes the panel.
		if(isTakeConfirm){
			mBarCodeTitle.setText("提供取货码才能取货哦");
			mBarCodeLine.setVisibility(View.VISIBLE);
			mBarCodeBtnLayout.setVisibility(View.VISIBLE);
		}else{
			mBarCodeTitle.setText("取货码");
			mBarCodeLine.setVisibility(View.GONE);
			mBarCodeBtnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * pre:ABCD
	 * end:"A B C D "
	 */
	public String appendSpace(String para)
	{
        int oldLen =para.length();
        char[] value = new char[oldLen<<1];//oldCount * 2
        int j =0;
        // Each input character fills two slots, itself then a space, so the result is twice as
        // long and ends with a space; an empty input gives an empty string.
        for(int i =0;i < oldLen;i++ ){
            value[j] = para.charAt(i);
            value[++j] = ' ';
            j++;
        }
        return new String(value);
	}

	private void showPopUpView(long id){
		// Opening the code panel clears any in-flight flag left from an earlier order.
		isCodeSending = false;
		currOrderId = id;
		mPopupEditLayout.setVisibility(View.VISIBLE);
	}

	private void hidePopUpView(){
		isCodeSending = false;
		// Resetting to 0 makes the confirm button a no-op until the panel is opened again for an
		// order.
		currOrderId = 0;
		mPopupEditLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops the self-rescheduling tick so the handler no longer touches the adapter once the
		// activity is gone.
		handler.removeMessages(1);
		super.onDestroy();
	}
	
	@Override
	public void onContentChanged(int index, OrderManager.ObservedContent content) {
		// The notice bar applies only to take and dispatch lists and shows when forceDispatch is
		// positive; a count of 3 fills notifyText with "3".
		int notify = content.forceDispatch;
		int amount = content.beanAmount;
		if(mAdapter instanceof DispatchListAdapter 
				|| mAdapter instanceof TakeListAdapter){
			notifyLayout.setVisibility(notify > 0 ? View.VISIBLE : View.GONE);
			String newNotify = String.format(notifyText, String.valueOf(notify));
			notifyContent.setText(newNotify);
		}else
			notifyLayout.setVisibility(View.GONE);
		// The badge hides at zero and shows the count otherwise.
		mAmount.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
		mAmount.setText(""+amount);
		// finish activity without tasks
		if(amount == 0){
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The "cancel" extra defaults to true, so a result without it counts as cancelled and
		// nothing happens.
		if(data != null && !data.getBooleanExtra("cancel", true)){
			long id = data.getLongExtra("orderId", -1L);
			String reason = data.getStringExtra("reason");
			int reasonCode = data.getIntExtra("reason_code", 0);
			long userId = UserConfig.getInstance().getUserId();
			// requestCode selects the action, and each branch also checks the adapter type so that
			// its cast matches.
			if(DetailAdapter.TakeListCode == requestCode
					&& mAdapter instanceof TakeListAdapter){
				((TakeListAdapter)mAdapter)
				.giveUpOrder(userId, id, reason, reasonCode);
			}else if(DetailAdapter.DispatchListCode == requestCode
					&& mAdapter instanceof DispatchListAdapter){
				((DispatchListAdapter)mAdapter).giveUp(id, reason, reasonCode);
			}else if(DetailAdapter.DispatchConfirmGoods == requestCode
					&& mAdapter instanceof DispatchListAdapter){
				((DispatchListAdapter)mAdapter).confirm(id);
			}
		}
	}


	// ticks every second to refresh the elapsed times in the list
	final Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg){
            // Each what-1 message advances the adapter's times, redraws the list and queues the
            // next message 1000 ms later, so the single send in onCreate keeps the loop running
            // until removeMessages in onDestroy.
            switch (msg.what) {
            case 1:
				mAdapter.addTimeSelf();
            	mAdapter.notifyDataSetChanged();
            
            	Message message = handler.obtainMessage(1);
        		handler.sendMessageDelayed(message, 1000); 
                break;
            }
            super.handleMessage(msg);
        }

    };
}
