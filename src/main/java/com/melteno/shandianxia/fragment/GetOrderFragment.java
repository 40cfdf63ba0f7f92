/*
 * Shows the orders open for claiming. It registers with OrderManager as type 0 and ignores updates
 * of any other type. Like the dispatch page, it defers updates until its view exists and then
 * replays them. For its own updates it checks the network first, then refreshes when asked and
 * reports the order count. Only after that does it choose between the bind, go-online and empty
 * states. The empty page's button and update() both just refresh the adapter.
 */
package com.melteno.shandianxia.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;
import com.melteno.shandianxia.adapter.GetOrderAdapter;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.view.BlankView;
import com.melteno.shandianxia.view.PullToRefreshListView;

/**
 * 待领取fragment
 */
public class GetOrderFragment extends BaseFragment {

	/**
	 * Used as the empty page's first action and again when the empty page is rebuilt for zero
	 * orders.
	 */
	private BlankView.BlankClickListener mGetOrder = new BlankView.BlankClickListener() {
		@Override
		public void onClicked() {
			mAdapter.refresh();
		}
	};

	public static GetOrderFragment instance(WorkspaceFragment.ActiveListener listener) {
		GetOrderFragment fragment = new GetOrderFragment();
		fragment.bindActiveListener(listener);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mAdapter = new GetOrderAdapter(mContext, this);
		OrderManager.getInstance().registerOrderObserver(getType(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.get_order_page, container, false);
		mListView = (PullToRefreshListView) root.findViewById(R.id.get_order_list);
		mEmptyView = (BlankView) root.findViewById(R.id.get_order_blank_layout);
		mProgressLayout = root.findViewById(R.id.progress_layout);
		setupRefreshListView();
		mEmptyAdapter = new BlankAdapter();
		mEmptyAdapter.setImageResId(R.drawable.ic_get_order_empty);
		mEmptyAdapter.setTip1ResId(R.string.get_order_tip1);
		mEmptyAdapter.setTip2ResId(-1);
		mEmptyAdapter.setBtnResId(R.string.refresh);
		mEmptyView.setAdapter(mEmptyAdapter, mGetOrder);
		isViewCreated = true;
		runPendingRunnables();
		return root;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	protected int getIndex() {
		return GET_ORDER_FRAGMENT;
	}

	/**
	 * Public hook for reloading the list from outside, doing the same as the empty-page button.
	 */
	public void update() {
		mAdapter.refresh();
	}

	@Override
	public void onContentChanged(final int changedId, final OrderManager.ObservedContent content) {
		if (content != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					onContentChanged(changedId, content);
				}
			};
			// When the view is not yet created, the runnable carries this same call to be run
			// later, and the method stops here.
			if (waitUntilViewCreate(runnable)) {
				return;
			}
			// Only type-0 updates are handled; any other type leaves this page unchanged.
			if (changedId == getType()) {
				/**
				 * 订单获取
				 */
				if (!content.isNetAvailable) {
					/**
					 * 网络无法连接
					 */
					showNetworkError();
				} else {
					/**
					 * 网络正常
					 */
					if (content.needRefresh && mAdapter != null) {
						/**
						 * 需要时刷新数据
						 */
						mAdapter.refresh();
					}
					// The count is reported even when the terminal is unbound or the courier is
					// offline, because those checks come after this call.
					if(mActiveListener != null) {
						mActiveListener.onUpdate(content.orderAmount);
					}
					if (!content.isBind) {
						/**
						 * 未绑定终端
						 */
						showBind(R.drawable.ic_get_order_empty);
					} else if (!content.isOnLine) {
						/**
						 * 未上线
						 */
						// 清空订单
						mAdapter.clear();
						// Shown only after the adapter has been cleared above, so no earlier
						// orders stay listed behind the go-online page.
						showOnline(R.drawable.ic_get_order_empty);
					} else if (content.beanAmount < 1) {
						/**
						 * 没有订单显示空白页面
						 * 并提示刷新
						 */
						Resources res = mContext.getResources();
						// Rebuilds the empty page for zero orders, with the refresh button wired
						// to mGetOrder.
						mEmptyView.setImageView(res, R.drawable.ic_get_order_empty);
						mEmptyView.setClickText(res, R.string.refresh);
						mEmptyView.setTipOne(res, R.string.get_order_tip1);
						mEmptyView.setListener(mGetOrder);
					}
				}
			}
		}
	}
}
