package com.melteno.shandianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 下拉刷新的列表。底部的 LoadingLayout 显示“加载更多”和“没有更多了”，到达最后一行时回调。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private LoadingLayout mFooterLayout;
	private View mEmptyView;
	private boolean mLastItemVisible;
	private boolean mNoMore;

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private OnRefreshNoMoreListener mOnRefreshNoMoreListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 底部包一层 FrameLayout，隐藏时不占高度
		mFooterLayout = createLoadingLayout(context, MODE_PULL_UP_TO_REFRESH);
		mFooterLayout.setVisibility(View.GONE);
		FrameLayout footer = new FrameLayout(context);
		footer.addView(mFooterLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mRefreshableView.addFooterView(footer, null, false);
		mRefreshableView.setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// The XML id belongs to this wrapper.
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		// 列表为空时显示的是空白页，随时可以下拉
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() == 0) {
			View first = mRefreshableView.getChildAt(0);
			return first != null && first.getTop() >= mRefreshableView.getPaddingTop();
		}
		return false;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public final void setOnRefreshNoMoreListener(OnRefreshNoMoreListener listener) {
		mOnRefreshNoMoreListener = listener;
	}

	/**
	 * 加载下一页：底部显示加载中，直到 onRefreshComplete
	 */
	public void setLoadingMore() {
		mFooterLayout.setVisibility(View.VISIBLE);
		mFooterLayout.refreshing();
		if (mState != REFRESHING) {
			mState = LOADING_MORE;
		}
	}

	/**
	 * 没有更多数据：底部一直显示“没有更多了”，再到达最后一行时回调 onNoMoreRefresh，直到下次下拉刷新
	 */
	public void setNoMoreLoad() {
		mNoMore = true;
		mFooterLayout.setVisibility(View.VISIBLE);
		mFooterLayout.noMoretoLoad();
	}

	@Override
	void setRefreshingInternal() {
		super.setRefreshingInternal();
		mNoMore = false;
		mFooterLayout.setVisibility(View.GONE);
	}

	@Override
	void resetHeader() {
		super.resetHeader();
		if (!mNoMore) {
			mFooterLayout.reset();
			mFooterLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 空白页可能在页面布局的别处，把它移到列表所在的容器里，这样空白页上也能下拉刷新
	 */
	public final void setEmptyView(View newEmptyView) {
		if (mEmptyView != null && mEmptyView != newEmptyView) {
			mRefreshableViewHolder.removeView(mEmptyView);
		}
		if (newEmptyView != null && newEmptyView.getParent() != mRefreshableViewHolder) {
			if (newEmptyView.getParent() instanceof ViewGroup) {
				((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
			}
			mRefreshableViewHolder.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
		mEmptyView = newEmptyView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 页脚不算一行；只在最后一行刚出现时回调一次，刷新或加载中不回调
		int count = totalItemCount - mRefreshableView.getFooterViewsCount();
		boolean lastItemVisible = count > 0 && firstVisibleItem + visibleItemCount >= count;
		if (lastItemVisible && !mLastItemVisible && !isRefreshing()) {
			if (mNoMore) {
				if (mOnRefreshNoMoreListener != null) {
					mOnRefreshNoMoreListener.onNoMoreRefresh();
				}
			} else if (mOnLastItemVisibleListener != null) {
				mOnLastItemVisibleListener.onLastItemVisible();
			}
		}
		mLastItemVisible = lastItemVisible;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
