/*
 * Lists take-goods orders, registering with OrderManager as type 1, and chooses what its empty
 * view offers. onContentChanged first checks network, binding and online state, then handles type
 * 1 and type 2 updates. A type 2 update stores its beanAmount in mLastDispatchCount. showEmpty
 * then sends the button to the dispatch page when that value is positive, or to the get-order page
 * otherwise. Updates that arrive before the view exists are deferred and replayed by
 * runPendingRunnables at the end of onCreateView.
 */
package com.melteno.shandianxia.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;
import com.melteno.shandianxia.adapter.TakeGoodsAdapter;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.view.BlankView;
import com.melteno.shandianxia.view.PullToRefreshListView;

public class TakeGoodsFragment extends BaseFragment {

    /**
     * beanAmount from the latest type 2 update; it stays 0 until one arrives.
     */
    private int mLastDispatchCount;

    public static TakeGoodsFragment instance(WorkspaceFragment.ActiveListener listener) {
        TakeGoodsFragment instance = new TakeGoodsFragment();
        instance.bindActiveListener(listener);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mAdapter = new TakeGoodsAdapter(mContext, this);

        OrderManager.getInstance().registerOrderObserver(getType(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.take_goods_page, container, false);

        mListView = (PullToRefreshListView) view.findViewById(R.id.take_goods_list);
        mEmptyView = (BlankView) view.findViewById(R.id.take_goods_blank_layout);
        mListView.getRefreshableView().setOnItemClickListener(mAdapter);
        mProgressLayout = view.findViewById(R.id.progress_layout);

        setupRefreshListView();

        mEmptyAdapter = new BlankAdapter();
        mEmptyAdapter.setImageResId(R.drawable.ic_take_goods_empty);
        mEmptyAdapter.setTip1ResId(R.string.take_goods_tip1);
        mEmptyAdapter.setTip2ResId(-1); // no tip2
        mEmptyAdapter.setBtnResId(R.string.get_order);
        // The empty view starts with the get-order button; showEmpty may switch it to dispatch
        // later.
        mEmptyView.setAdapter(mEmptyAdapter, goGetOrder);

        // Set only after all views are bound, because the replayed updates use them.
        isViewCreated = true;
        runPendingRunnables();

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public int getType() {
        // Type key used to register with OrderManager and compared against changedId.
        return 1;
    }

    @Override
    protected int getIndex() {
        return TAKE_GOODS_FRAGMENT;
    }

    @Override
    public void onContentChanged(final int changedId, final OrderManager.ObservedContent content) {
        if (content != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onContentChanged(changedId, content);
                }
            };
            // Views are touched only when waitUntilViewCreate returns false; otherwise this
            // runnable replays the same call once the view exists.
            if (!waitUntilViewCreate(runnable)) {
                if (!content.isNetAvailable) { // Show prompt layout
                    showNetworkError();
                } else if (!content.isBind) {
                    showBind(R.drawable.ic_dispatch_empty);
                } else if (!content.isOnLine) {
                    showOnline(R.drawable.ic_dispatch_empty);
                } else if (changedId == getType()) {

                    if (content.needRefresh) {
                        // When refresh returns true the method stops here, skipping the listener
                        // update and the empty check for this call.
                        if (mAdapter.refresh()) {
                            return;
                        }
                    }

                    if (mActiveListener != null) {
                        mActiveListener.onUpdate(content.orderAmount);
                    }

                    // The empty view depends on beanAmount, while the listener receives
                    // orderAmount.
                    if (content.beanAmount < 1) {
                        showEmpty();
                    }
                } else if (changedId == 2) {
                    mLastDispatchCount = content.beanAmount;
                    showEmpty();
                }
            }
        }
    }

    private void showEmpty() {
        Resources res = mContext.getResources();
        mEmptyView.setImageView(res, R.drawable.ic_dispatch_empty);
        mEmptyView.setTipOne(res, R.string.take_goods_tip1);
        // The branch reads the value cached from the last type 2 update, not the current update.
        if (mLastDispatchCount > 0) { // can dispatch order so go dispatch page
            mEmptyView.setClickText(res, R.string.dispatch_order);
            mEmptyView.setListener(goDispatchOrder);
        } else {
            mEmptyView.setClickText(res, R.string.get_order);
            mEmptyView.setListener(goGetOrder);
        }
    }
}
