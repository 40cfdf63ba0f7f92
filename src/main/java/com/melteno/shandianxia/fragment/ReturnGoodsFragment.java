/*
 * Lists return-goods orders in a pull-to-refresh list and reacts to order updates, registering
 * with OrderManager as observer of type 3 in onCreate. onContentChanged checks its states in a
 * fixed order: no network, not bound, offline, and then, only for updates of its own type, the
 * order count. For that count it reports to the active listener, refreshes the adapter when asked,
 * and shows either the empty view or a banner with the count. Updates that arrive before the view
 * exists are deferred through waitUntilViewCreate and replayed by runPendingRunnables at the end
 * of onCreateView.
 */
package com.melteno.shandianxia.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;
import com.melteno.shandianxia.adapter.ReturnGoodsAdapter;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.view.BlankView;
import com.melteno.shandianxia.view.PullToRefreshListView;

public class ReturnGoodsFragment extends BaseFragment {

    /**
     * Banner that shows the return count; its dismiss button hides it, and it is hidden in every
     * state except a positive count.
     */
    private View notifyLayout;
    private TextView notifyContent;
    private Button dismissNotify;

    /**
     * Reloads the list through the adapter; used by the empty view's button both at setup and in
     * showEmpty.
     */
    private BlankView.BlankClickListener refresh = new BlankView.BlankClickListener() {
        @Override
        public void onClicked() {
            mAdapter.refresh();
        }
    };

    /**
     * Binds the listener before the fragment is attached, so onContentChanged can report counts
     * through mActiveListener.
     */
    public static ReturnGoodsFragment instance(WorkspaceFragment.ActiveListener listener) {
        ReturnGoodsFragment instance = new ReturnGoodsFragment();
        instance.bindActiveListener(listener);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mAdapter = new ReturnGoodsAdapter(mContext, this);

        // Registration happens before the view exists, which is why onContentChanged can arrive
        // early and must be deferred.
        OrderManager.getInstance().registerOrderObserver(getType(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.return_goods_page, container, false);

        mListView = (PullToRefreshListView) view.findViewById(R.id.return_goods_list);
        // The adapter also handles item clicks on the list.
        mListView.getRefreshableView().setOnItemClickListener(mAdapter);
        mEmptyView = (BlankView) view.findViewById(R.id.return_goods_blank_layout);
        notifyLayout = view.findViewById(R.id.order_notify);
        mProgressLayout = view.findViewById(R.id.progress_layout);
        notifyContent = (TextView) view.findViewById(R.id.order_notify_text);
        dismissNotify = (Button) view.findViewById(R.id.order_notify_dismiss);
        dismissNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyLayout.setVisibility(View.GONE);
            }
        });

        setupRefreshListView();

        int bg = mContext.getResources().getColor(R.color.workspace_bg);
        notifyLayout.setBackgroundColor(bg);

        mEmptyAdapter = new BlankAdapter();
        mEmptyAdapter.setImageResId(R.drawable.ic_return_empty);
        mEmptyAdapter.setTip1ResId(R.string.return_goods_tips1);
        // -1 marks that there is no second tip line.
        mEmptyAdapter.setTip2ResId(-1); // no tip2
        mEmptyAdapter.setBtnResId(R.string.refresh);
        mEmptyView.setAdapter(mEmptyAdapter, refresh);

        // Must follow all view binding: queued updates replayed by runPendingRunnables touch these
        // views.
        isViewCreated = true;
        runPendingRunnables();

        return view;
    }

    @Override
    public int getType() {
        // Type key used to register with OrderManager and compared against changedId in
        // onContentChanged.
        return 3;
    }

    @Override
    protected int getIndex() {
        return RETURN_GOODS_FRAGMENT;
    }

    @Override
    public void onContentChanged(final int changedId, final OrderManager.ObservedContent content) {
        if (content != null) {
            // The runnable calls this method again with the same arguments, so a deferred update
            // passes through the same checks once the view exists.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onContentChanged(changedId, content);
                }
            };
            // The body touches views, so it runs only when waitUntilViewCreate returns false.
            if (!waitUntilViewCreate(runnable)) {
                if (!content.isNetAvailable) { // Show prompt layout
                    notifyLayout.setVisibility(View.GONE);
                    showNetworkError();
                } else {
                    Resources res = mContext.getResources();
                    if (!content.isBind) {
                        notifyLayout.setVisibility(View.GONE);
                        showBind(R.drawable.ic_return_empty);
                    } else if (!content.isOnLine) {
                        notifyLayout.setVisibility(View.GONE);
                        showOnline(R.drawable.ic_return_empty);
                    } else if (changedId == getType()) {

                        if (mActiveListener != null) {
                            mActiveListener.onUpdate(content.orderAmount);
                        }

                        if (content.needRefresh) {
                            mAdapter.refresh();
                        }

                        int orderAmount = content.orderAmount;
                        // For example, an orderAmount of 0 shows the empty view and hides the
                        // banner, while 4 shows the banner with "4" formatted into
                        // notify_return_goods.
                        if (orderAmount < 1) {
                            showEmpty();
                            notifyLayout.setVisibility(View.GONE);
                        } else {
                            notifyLayout.setVisibility(View.VISIBLE);

                            final String notify = res.getString(R.string.notify_return_goods);
                            notifyContent.setText(String.format(notify, String.valueOf(orderAmount)));
                        }

                    }
                }
            }
        }
    }

    /**
     * Puts the empty view back to the return-goods image, tip and refresh button.
     */
    private void showEmpty() {
        Resources res = mContext.getResources();
        mEmptyView.setImageView(res, R.drawable.ic_return_empty);
        mEmptyView.setTipOne(res, R.string.return_goods_tips1);
        mEmptyView.setClickText(res, R.string.refresh);
        mEmptyView.setListener(refresh);
    }
}
