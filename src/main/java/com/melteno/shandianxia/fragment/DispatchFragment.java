/*
 * Shows the orders waiting for delivery and reacts to OrderManager updates, registering for type 2
 * when created. An update that arrives before the view exists is wrapped in a runnable for
 * waitUntilViewCreate, and runPendingRunnables at the end of onCreateView replays it. Once the
 * view exists, network, binding and online state are checked in that order before any order data
 * is used. A type 1 update only records its count, so the empty page can offer the take-goods
 * action instead of getting orders.
 */
package com.melteno.shandianxia.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;
import com.melteno.shandianxia.adapter.DispatchAdapter;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.view.BlankView;
import com.melteno.shandianxia.view.PullToRefreshListView;

/**
 * 待配送fragment
 */
public class DispatchFragment extends BaseFragment {

	/**
	 * The last beanAmount reported for type 1. It stays zero until such an update arrives, so the
	 * empty page starts out offering the get-order button.
	 */
	private int mLastTakeGoodsCount = 0;

	/**
	 * Factory that attaches the listener, which receives the order count on each type-2 update.
	 */
	public static DispatchFragment instance(WorkspaceFragment.ActiveListener listener) {
		DispatchFragment fragment = new DispatchFragment();
		fragment.bindActiveListener(listener);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mAdapter = new DispatchAdapter(mContext, this);
		OrderManager.getInstance().registerOrderObserver(getType(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dispatch_page, container, false);
		mListView = (PullToRefreshListView) root.findViewById(R.id.dispatch_list);
		mListView.getRefreshableView().setOnItemClickListener(mAdapter);
		mEmptyView = (BlankView) root.findViewById(R.id.dispatch_blank_layout);
		mProgressLayout = root.findViewById(R.id.progress_layout);
		setupRefreshListView();
		mEmptyAdapter = new BlankAdapter();
		mEmptyAdapter.setImageResId(R.drawable.ic_dispatch_empty);
		mEmptyAdapter.setTip1ResId(R.string.dispatch_tip1);
		mEmptyAdapter.setTip2ResId(-1);
		mEmptyAdapter.setBtnResId(R.string.get_order);
		mEmptyView.setAdapter(mEmptyAdapter, goGetOrder);
		// Marks the view ready and then replays updates that arrived earlier; every widget used by
		// onContentChanged is assigned above this point.
		isViewCreated = true;
		runPendingRunnables();
		return root;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected int getIndex() {
		return DISPATCH_FRAGMENT;
	}

	@Override
	public void onContentChanged(final int changedId, final OrderManager.ObservedContent content) {
		if (content != null) {
			// The runnable repeats this same call with the same arguments. When
			// waitUntilViewCreate returns true, nothing more happens now.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					onContentChanged(changedId, content);
				}
			};
			if (waitUntilViewCreate(runnable)) {
				return;
			}
			// These state checks run before the type is looked at, so a type-1 update while
			// offline also shows the network error.
			if (!content.isNetAvailable) {
				/**
				 * 网络无法连接
				 */
				showNetworkError();
			} else if (!content.isBind) {
				/**
				 * 未绑定终端
				 */
				showBind(R.drawable.ic_dispatch_empty);
			} else if (!content.isOnLine) {
				showOnline(R.drawable.ic_dispatch_empty);
			} else if (changedId == getType()) {
				/**
				 * 待配送订单更新
				 */
				if (content.needRefresh) {
					mAdapter.refresh();
				}
				if(mActiveListener != null) {
					mActiveListener.onUpdate(content.orderAmount);
				}
				// An empty list brings up the empty page, whose button depends on the last
				// take-goods count.
				if (content.beanAmount < 1) {
					showEmpty();
				}
			} else if (changedId == 1) {
				/**
				 * 记录取件任务数量，并更新空白页面的提示
				 */
				mLastTakeGoodsCount = content.beanAmount;
				// Rebuilds the empty view's contents right away with the new count, even while
				// this list still has orders.
				showEmpty();
			}
		}
	}

	private void showEmpty() {
		// Example: after a type-1 update with beanAmount 3, the button reads take-goods and uses
		// goTakeGoods; a later update with 0 switches it back to get-order.
		if (mLastTakeGoodsCount > 0) {
			/**
			 * 有取件任务时，提示点击去取件按钮
			 */
			Resources res = getResources();
			mEmptyView.setImageView(res, R.drawable.ic_dispatch_empty);
			mEmptyView.setTipOne(res, R.string.dispatch_tip1);
			mEmptyView.setClickText(res, R.string.take_goods);
			mEmptyView.setListener(goTakeGoods);
		} else {
			/**
			 * 没有订单显示空白页面
			 * 并提示获取订单
			 */
			Resources res = getResources();
			mEmptyView.setImageView(res, R.drawable.ic_dispatch_empty);
			mEmptyView.setTipOne(res, R.string.dispatch_tip1);
			mEmptyView.setClickText(res, R.string.get_order);
			mEmptyView.setListener(goGetOrder);
		}
	}

}
