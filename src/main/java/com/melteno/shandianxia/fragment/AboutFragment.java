/*
 * Shows the app's version and runs an in-app update flow through UmengUpdateAgent. On each resume
 * it starts an update check with the agent's automatic popup turned off, and a found update is
 * stored and announced on the page. Tapping the update text opens the agent's dialog for that
 * stored response and registers dialog and download listeners. Confirming the dialog swaps the
 * update row for a download row whose text and progress bar follow the download. When the download
 * ends, the rows swap back.
 */
package com.melteno.shandianxia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.util.Common;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

public class AboutFragment extends Fragment
{
    private TextView mVersionName;
    private TextView mNewVersionInfo;
    private TextView mUpdateBtn;

    /**
     * Latest response reported as an update. It is null until a check returns UpdateStatus.Yes,
     * and it is what the update dialog is opened with.
     */
    private UpdateResponse mUpdateInfo;

    private LinearLayout mUpdateLayout;
    /**
     * Download row shown in place of mUpdateLayout while a download runs. showDownLoadBar and
     * updateLayout always set both rows, so only one is visible.
     */
    private RelativeLayout mDownLoadLayout;
    private TextView mCurDownLoadText;
    private ProgressBar mDownLoadBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.about_page, container, false);

        mVersionName = (TextView)view.findViewById(R.id.cur_version_name);

        mNewVersionInfo = (TextView)view.findViewById(R.id.new_version_text);
        mUpdateBtn = (TextView)view.findViewById(R.id.update_version_text);
        // The dialog and download listeners are registered on the agent at every tap, after the
        // dialog is shown but before the user can press one of its buttons.
        mUpdateBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UmengUpdateAgent.showUpdateDialog(getActivity(), mUpdateInfo);
                setDialogListener();

                // 设置下载中的显示
                setDownloadListener();
            }
        });

        mUpdateLayout = (LinearLayout)view.findViewById(R.id.update_layout);

        mDownLoadLayout = (RelativeLayout)view.findViewById(R.id.about_download_layout);
        mCurDownLoadText = (TextView)view.findViewById(R.id.cur_download_text);
        mDownLoadBar = (ProgressBar)view.findViewById(R.id.download_progressbar);

        // The label is a fixed app-name prefix followed by whatever Common.getAppVersion returns
        // for the hosting activity.
        String version = "闪电侠 v" + Common.getAppVersion(getActivity());
        mVersionName.setText(version);
        return view;
    }

    /**
     * Starts an update check. Results arrive later through the listener below, which only records
     * and displays them.
     */
    private void checkUmengUpdate()
    {
        UmengUpdateAgent.update(getActivity());
        // With the automatic popup off, an available update is only announced on the page, and the
        // dialog appears only when the user taps the update text.
        UmengUpdateAgent.setUpdateAutoPopup(false);

        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
        {
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
            {
                switch (updateStatus)
                {
                    // Storing updateInfo is what lets the tap handler open the dialog later. It is
                    // stored even when the activity is gone, while the view changes wait for a
                    // live activity.
                    case UpdateStatus.Yes: {    // has update
                        mUpdateInfo = updateInfo;
                        // Like the toasts below, the text needs an activity to read its resources.
                        if(getActivity() != null)
                        {
                            String version = getResources().getString(R.string.have_new_app_version) + updateInfo.version;
                            mNewVersionInfo.setText(version);
                            mUpdateBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The no-Wi-Fi and timeout results only raise a toast. Every other status,
                    // including no update, leaves the page unchanged.
                    case UpdateStatus.NoneWifi: {    // has no wifi
                        if(getActivity() != null)
                        {
                            Toast.makeText(getActivity(), "没有wifi", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case UpdateStatus.Timeout: {   // time out
                        if(getActivity() != null)
                        {
                            Toast.makeText(getActivity(), "请检查网络是否打开～", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });

    }

    private void setDialogListener()
    {
        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener()
        {
            @Override
            public void onClick(int status)
            {
                // Only the confirm button (UpdateStatus.Update) changes the page. Any other button
                // leaves the update row in place.
                switch(status)
                {
                    case UpdateStatus.Update: {      // 点击确定开始下载安装包
                        showDownLoadBar();
                        break;
                    }
                    default:
                        break;

                }
            }
        });
    }

    /**
     * Hides the update row and reveals the download row. updateLayout does the reverse.
     */
    private void showDownLoadBar()
    {
        mUpdateLayout.setVisibility(View.GONE);
        mDownLoadLayout.setVisibility(View.VISIBLE);
    }

    private void updateLayout()
    {
        mUpdateLayout.setVisibility(View.VISIBLE);
        mDownLoadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Because the check runs in onResume rather than onCreate, it repeats every time the page
        // comes back into view.
        checkUmengUpdate();
    }

    private void setDownloadListener()
    {
        UmengUpdateAgent.setDownloadListener(new UmengDownloadListener()
        {
            @Override
            public void OnDownloadStart()
            {
                if(mCurDownLoadText != null)
                {
                    // Resets the label when a download starts. The bar keeps its old value until
                    // the first progress update.
                    mCurDownLoadText.setText("已更新0%");
                }
            }

            @Override
            public void OnDownloadUpdate(int progress)
            {
                // Each progress value drives both the label and the bar; for example, 42 gives the
                // label suffix 42% and sets the bar to 42. The null checks cover callbacks that
                // arrive before the views are bound.
                if(mCurDownLoadText != null)
                {
                    mCurDownLoadText.setText("已更新" + progress + "%");
                }

                if(mDownLoadBar != null)
                {
                   mDownLoadBar.setProgress(progress);
                }
            }

            @Override
            public void OnDownloadEnd(int result, String file)
            {
                // The rows are swapped back whatever result is reported, so the update text
                // reappears after a failed download as well as a successful one.
                updateLayout();
            }
        });
    }
}
