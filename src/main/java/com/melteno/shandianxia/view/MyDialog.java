/*
 * Wraps a styled Dialog with a title, a message and two buttons from one inflated layout. The
 * constructor inflates the views and creates the dialog. initUI fills in the texts, hooks both
 * buttons to the registered onClickDialogListener and sets the content view, so the dialog has no
 * content until initUI has run.
 */
package com.melteno.shandianxia.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melteno.shandianxia.R;

public class MyDialog {
    private Context mContext;

    private TextView tv_title;
    private TextView tv_content;
    private Button leftButton;
    private Button rightButton;

    private View view;
    private LayoutInflater layoutInflater;
    private Dialog dialog;
    private onClickDialogListener onClickDialogListener;

    public MyDialog(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        onCreateView();
    }

    public void onCreateView() {
        // Inflated without a parent, because the view is later handed to the dialog through
        // setContentView.
        view = layoutInflater.inflate(R.layout.dialog_golbal, null);
        tv_content = (TextView) view.findViewById(R.id.mydialog_content);
        tv_title = (TextView) view.findViewById(R.id.mydialog_title);
        leftButton = (Button) view.findViewById(R.id.mydialog_left_button);
        rightButton = (Button) view.findViewById(R.id.mydialog_right_button);

        dialog = new Dialog(mContext, R.style.mydialog);
    }

    public void showDialog() {
        dialog.show();
    }

    public void closeDialog() {
        dialog.dismiss();
    }

    public void initUI(String title, String content, String left, String right) {
        tv_title.setText(title);
        tv_content.setText(content);
        this.rightButton.setText(right);
        this.leftButton.setText(left);
        // The listener field is read at click time, so it can be registered after initUI. The
        // handlers only forward the tap and never dismiss; closing is left to closeDialog.
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDialogListener.onClickRightButton();
            }
        });
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDialogListener.onClickLeftButton();
            }
        });
        dialog.setContentView(view);

    }

    public void setOnDialogClickListener(onClickDialogListener onClickDialogListener) {
        this.onClickDialogListener = onClickDialogListener;
    }

    public interface onClickDialogListener {
        public void onClickLeftButton();

        public void onClickRightButton();
    }
}
