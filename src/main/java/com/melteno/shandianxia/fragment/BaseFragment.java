/*
 * Base class for the workspace list fragments. It wires a pull-to-refresh list to an adapter and a
 * BlankView empty view, and fills that empty view with one of three prompts (bind, go online,
 * network error), each with its own tap action. Work that needs the view or adapter is queued in
 * mViewCreateRunnable while they are missing, and runPendingRunnables runs it later. init must
 * supply mContext before any prompt is shown or the dial, online or settings action runs, since
 * they all read it. Subclasses provide the list view, adapter and empty view, plus getIndex,
 * getType and the OrderContentListener callbacks.
 */
package com.melteno.shandianxia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;
import com.melteno.shandianxia.adapter.IAdapter;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.OrderContentListener;
import com.melteno.shandianxia.util.PxDpTransformer;
import com.melteno.shandianxia.view.BlankView;
import com.melteno.shandianxia.view.PullToRefreshBase;
import com.melteno.shandianxia.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseFragment extends Fragment implements OrderContentListener
{
    protected WorkspaceFragment mViewPageFragment;
    protected PullToRefreshListView mListView;
    protected View mProgressLayout;
    protected BlankAdapter mEmptyAdapter;
    protected BlankView mEmptyView;
    protected IAdapter mAdapter;
    protected Context mContext;
    /**
     * Optional. showNetworkError passes 0 to its onUpdate, and skips the call when the listener is
     * null.
     */
    protected WorkspaceFragment.ActiveListener mActiveListener;

    protected abstract int getIndex();

    /**
     * In this class, only waitUntilViewCreate reads this flag; while it is false, work is queued
     * instead of run.
     */
    protected boolean isViewCreated = false;
    /**
     * Work queued by waitUntilViewCreate and updateAdapter, run once by runPendingRunnables.
     */
    protected List<Runnable> mViewCreateRunnable = new ArrayList<Runnable>();

    /**
     * setupRefreshListView attaches this to the empty view as a click that does nothing. The
     * prompt actions go through the BlankClickListener passed to setListener instead.
     */
    protected class EmptyClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {

        }
    }

    protected BlankView.BlankClickListener mBinder = new BlankView.BlankClickListener()
    {

        @Override
        public void onClicked()
        {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
            // FLAG_ACTIVITY_NEW_TASK lets the dialer start even when mContext is not an Activity,
            // which Android otherwise rejects.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };
    protected BlankView.BlankClickListener mOnline = new BlankView.BlankClickListener()
    {
        @Override
        public void onClicked()
        {
            // With any other kind of context, the tap does nothing.
            if (mContext instanceof MySlidingActivity)
            {
                ((MySlidingActivity) mContext).changeStatus();
            }
        }
    };
    protected BlankView.BlankClickListener mNetwork = new BlankView.BlankClickListener()
    {
        @Override
        public void onClicked()
        {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            mContext.startActivity(intent);
        }
    };
    /**
     * The subclass must set mListView, mAdapter and mEmptyView before calling this. The adapter
     * goes on the inner ListView, and each pull-down calls updateAdapter.
     */
    protected void setupRefreshListView()
    {
        mListView.getRefreshableView().setAdapter(mAdapter);
        // Removing the divider drawable and keeping only its height separates the items by 16 dp
        // of blank space, converted to pixels for the current screen.
        mListView.getRefreshableView().setDivider(null);
        int divide = PxDpTransformer.dip2px(getActivity(), 16);
        mListView.getRefreshableView().setDividerHeight(divide);
        //监听下拉列表
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                updateAdapter();
            }
        });

        // ListView shows mEmptyView in place of the list whenever the adapter reports no items.
        mListView.getRefreshableView().setEmptyView(mEmptyView);

        EmptyClickListener listener = new EmptyClickListener();
        mEmptyView.setOnClickListener(listener);
    }

    public void init(Context context)
    {
        this.mContext = context;
    }

    public void updateAdapter()
    {
        // Before the adapter exists, the refresh is queued. The runnable checks for the adapter
        // again when it runs, because it may still be missing then.
        if(mAdapter == null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(mAdapter != null)
                    {
                        mAdapter.refresh();
                    }
                }
            };

            mViewCreateRunnable.add(runnable);
        }
        else
        {
            mAdapter.refresh();
        }

    }

    public PullToRefreshListView getPullToRefreshListView()
    {
        return mListView;
    }

    public void showProgressLayout()
    {
        if (mProgressLayout != null)
            mProgressLayout.setVisibility(View.VISIBLE);
    }

    public void dismissProgressLayout()
    {
        if (mProgressLayout != null)
            mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Runs queued work in the order it was added, then empties the queue. A runnable must not add
     * to the queue while running (for example by calling updateAdapter with no adapter), since the
     * list is being iterated at that time.
     */
    protected void runPendingRunnables()
    {
        for (Runnable runnable : mViewCreateRunnable)
        {
            runnable.run();
        }

        mViewCreateRunnable.clear();
    }

    /**
     * Returns true when the runnable was queued, so the caller should skip doing the work now.
     * Returns false when nothing was queued and the caller should run it directly.
     */
    protected boolean waitUntilViewCreate(Runnable runnable)
    {
        // 视图未创建或 Fragment 未 attach 时先缓存，待视图创建后再执行
        if (!isViewCreated || !isAdded())
        {
            mViewCreateRunnable.add(runnable);
            return true;
        }
        else
        {
            return false;
        }
    }

    protected void showBind(int drawable)
    {
        Resources res = mContext.getResources();
        mEmptyView.setClickText(res, R.string.bind);
        mEmptyView.setImageView(res, drawable);
        mEmptyView.setTipOne(res, R.string.bind_tips1);
        mEmptyView.setTipTwo(res, -1);

        // Tapping the bind prompt runs mBinder, which opens the dialer.
        mEmptyView.setListener(mBinder);
    }

    protected void showOnline(int drawable)
    {
        Resources res = mContext.getResources();
        // Tapping this prompt runs mOnline, which only acts when mContext is a MySlidingActivity.
        mEmptyView.setListener(mOnline);
        mEmptyView.setImageView(res, drawable);
        mEmptyView.setClickText(res, R.string.online);
        mEmptyView.setTipOne(res, R.string.online_tips1);
        mEmptyView.setTipTwo(res, -1);

    }

    protected void showNetworkError()
    {
        Resources res = mContext.getResources();
        mEmptyView.setImageView(res, R.drawable.ic_network);
        mEmptyView.setClickText(res, R.string.network);
        mEmptyView.setTipOne(res, R.string.network_error_tip);
        mEmptyView.setListener(mNetwork);

        // After the network prompt is set, the listener gets 0 and the adapter is cleared, so the
        // empty view shows. mAdapter must already exist here.
        if(mActiveListener != null)
           mActiveListener.onUpdate(0);

        mAdapter.clear();
    }

    public abstract int getType();

    public void bindActiveListener(WorkspaceFragment.ActiveListener listener)
    {
        mActiveListener = listener;
    }

    /**
     * These three open the workspace items GET_ORDER_FRAGMENT, TAKE_GOODS_FRAGMENT and
     * DISPATCH_FRAGMENT.
     */
    protected BlankView.BlankClickListener goGetOrder = new BlankView.BlankClickListener()
    {
        @Override
        public void onClicked()
        {
            OrderManager.getInstance().setCurrentWorkspaceItem(GET_ORDER_FRAGMENT);
        }
    };
    protected BlankView.BlankClickListener goTakeGoods = new BlankView.BlankClickListener()
    {
        @Override
        public void onClicked()
        {
            OrderManager.getInstance().setCurrentWorkspaceItem(TAKE_GOODS_FRAGMENT);
        }
    };
    protected BlankView.BlankClickListener goDispatchOrder = new BlankView.BlankClickListener()
    {
        @Override
        public void onClicked()
        {
            OrderManager.getInstance().setCurrentWorkspaceItem(DISPATCH_FRAGMENT);
        }
    };

    /**
     * Workspace item indices. The first three are passed to OrderManager.setCurrentWorkspaceItem
     * by goGetOrder, goTakeGoods and goDispatchOrder above.
     */
    public static final int GET_ORDER_FRAGMENT = 0;
    public static final int TAKE_GOODS_FRAGMENT = 1;
    public static final int DISPATCH_FRAGMENT = 2;
    public static final int RETURN_GOODS_FRAGMENT = 3;

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
