/*
 * Shows a single-choice list of reasons for giving up an order and returns the chosen one. The
 * Intent supplies the title, button labels, reason strings and a dispatch flag. The flag picks
 * which resource array maps list positions to reason codes, and outside dispatch mode it also
 * shows a free-text field. ReasonAdapter draws the rows, records the tapped position and reports
 * it to onSelected. onSelected stores the reason text and code, enables OK, and enables the text
 * field only for the last reason. OK returns cancel false with orderId, reason and reason_code;
 * Cancel returns only cancel true.
 */
package com.melteno.shandianxia.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melteno.shandianxia.R;

import java.util.List;

public class DialogActivity extends BaseActivity implements ListViewListener{
    private long mOrderId;
    private int [] codeArray;
    
    private TextView mTitle;
    private ListView mListView;
    private Button mCancel;
    private Button mOK;
    private EditText mOtherReason;
    
    private String sReasonReturn;
    /**
     * Stays 0 until a selected position has an entry in codeArray.
     */
    private int reasonCode = 0;
    private boolean showEditLayout;
    
    private List<String> mReasonList;
    private ReasonAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        
        mListView = (ListView) findViewById(R.id.dialog_list);
        mCancel = (Button) findViewById(R.id.dialog_cancel);
        mOK = (Button) findViewById(R.id.dialog_ok);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mOtherReason = (EditText) findViewById(R.id.dialog_other);
        
        Intent intent = getIntent();
        mOrderId = intent.getLongExtra("orderId", -1);
        
        String title = intent.getStringExtra("title");
        mTitle.setText(title);
        
        String ok = intent.getStringExtra("ok");
        mOK.setText(ok);
        // OK stays disabled and gray until onSelected runs, so no result can be sent without a
        // choice.
        mOK.setEnabled(false);
        mOK.setTextColor(Color.parseColor("#9B9B9B"));
        
        String cancel = intent.getStringExtra("cancel");
        mCancel.setText(cancel);
        
        // The unchecked cast requires the caller to have put a List of String under "reason".
        mReasonList = (List<String>) intent.getSerializableExtra("reason");
        mAdapter = new ReasonAdapter(getApplicationContext(),mReasonList);
        mAdapter.setListener(this);
        
        boolean isDispatch =  intent.getBooleanExtra("dispatch", false);
        if(isDispatch){
            codeArray = getResources().getIntArray(R.array.give_up_goods_reasons_values);
        } else{
            codeArray = getResources().getIntArray(R.array.give_up_order_reasons_values);
        }
        
        // The field is shown only for non-dispatch reasons and stays disabled until the last
        // reason is picked.
        mOtherReason.setVisibility(isDispatch?View.GONE:View.VISIBLE);
        mOtherReason.setEnabled(false);
        
        if(mAdapter != null){
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mAdapter);
        }
        
        mCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("cancel", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        
        mOK.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("cancel", false);
                intent.putExtra("orderId", mOrderId);
                
                String result;
                // Typed text replaces the list reason only while the field is both visible and
                // enabled. If the field is empty, the tap returns early and the dialog stays open.
                // Example: picking the last of four reasons and typing nothing leaves OK enabled
                // but without effect.
                if(mOtherReason.getVisibility() == View.VISIBLE && mOtherReason.isEnabled()) {
                    result = String.valueOf(mOtherReason.getText());
                    if(TextUtils.isEmpty(result)) {
                        return;
                    }
                } else {
                    result = sReasonReturn;
                }
                
                intent.putExtra("reason", result);
                intent.putExtra("reason_code", reasonCode);
                
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private static class ViewHolder {
        TextView textView;
        ImageView selected;
    }
    
    @Override
    public void onSelected(int which) {
        // The last entry acts as the free-text choice. With five reasons, position 4 enables the
        // field and any other position disables it again.
        if(mReasonList != null && which == mReasonList.size()-1){
            mOtherReason.setEnabled(true);
        }else {
            mOtherReason.setEnabled(false);
        }
        
        // For positions past the end of codeArray, reasonCode keeps its previous value.
        if(which < codeArray.length) {
            reasonCode = codeArray[which];
        }
        sReasonReturn = mReasonList.get(which);
        mOK.setEnabled(true);
        mOK.setTextColor(Color.parseColor("#4D66B7"));
    }
    
    /**
     * Serves as both adapter and click listener: it renders each reason with a selected or empty
     * marker and forwards taps to the ListViewListener.
     */
    private static class ReasonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        List<String> mReasons = null;
        /**
         * -1 means nothing is selected, so every row starts gray with the empty marker.
         */
        int selected = -1;
        Drawable select = null;
        Drawable unSelect = null;
        Context mContext;
        ListViewListener mListener;
                
        private ReasonAdapter(Context context, List<String> reasons){
            this.mReasons = reasons;
            this.mContext = context;
            Resources resources = mContext.getResources();
            select = resources.getDrawable(R.drawable.ic_selected);
            unSelect = resources.getDrawable(R.drawable.bg_empty_circle);
        }
        
        @Override
        public int getCount() {
            return mReasons.size();
        }

        @Override
        public Object getItem(int position) {
            return mReasons.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // Rows are recycled through the ViewHolder tag. Each call therefore sets both the text
            // color and the marker for its position rather than keeping a reused row's old state.
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_list_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.dialog_item_text);
                holder.selected = (ImageView) convertView.findViewById(R.id.dialog_item_selected);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.textView.setText(mReasons.get(position));
            
            int originalColor = Color.parseColor("#000000");
            int colorGray = Color.parseColor("#5F6067");
            holder.textView.setTextColor(selected == position?originalColor:colorGray);
            holder.selected.setImageDrawable(selected == position?select:unSelect);
            
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // mListener must be set through setListener before the first tap.
            selected = position;
            mListener.onSelected(position);
            // Redraws every row, so the previously selected row returns to gray with the empty
            // marker.
            notifyDataSetChanged();
        }
        
        public void setListener(ListViewListener listener){
            this.mListener = listener;
        }
    }
}
