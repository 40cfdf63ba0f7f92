/*
 * Lists the shops bound to the logged-in courier in a pull-to-refresh list. onCreateView builds
 * the list and an adapter over the shared shopList, then requests page 0. queryShopList sends a
 * GET carrying the courier id from UserConfig. On success it either replaces shopList (page 0) or
 * appends to it, then tells the adapter to redraw. Pulling down scrolls to the top and requests
 * page 0 again. Errors stop the refresh indicator and pass the error on to CommonErrorListener.
 */
package com.melteno.shandianxia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BindShopAdapter;
import com.melteno.shandianxia.adapter.ShopDetail;
import com.melteno.shandianxia.mode.data.BindShopRes;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.ScaleUtils;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.PullToRefreshBase;
import com.melteno.shandianxia.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class BindShopFragment extends Fragment
{
    public PullToRefreshListView mListView;
    public BindShopAdapter mAdapter;
    public RelativeLayout mLoading;
    /**
     * Page of the latest query. The response handler reads it to choose between replacing and
     * appending.
     */
    private int mPageIndex = 0;
    private boolean mIsPullToRefresh = false;
    private int mTotalNum = 0;
    private boolean isHaveNoMoreData = false;

    /**
     * The same list instance is passed to the adapter, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<ShopDetail> shopList = new ArrayList<ShopDetail>();
    private View mView = null;

    public BindShopFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        // A View can have only one parent, so a held view is detached from its old container
        // before it is returned again.
        if (mView != null)
        {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
            {
                parent.removeView(mView);
            }
            view = mView;
        }
        else
        {
            // Inflating with a null root means the layout's own root layout params are not
            // applied.
            view = inflater.inflate(R.layout.bind_shop, null);
            mListView = (PullToRefreshListView) view.findViewById(R.id.band_shop_list);
            mListView.getRefreshableView().setVerticalScrollBarEnabled(false);
            mListView.getRefreshableView().setDivider(null);
            mListView.getRefreshableView().setDividerHeight(ScaleUtils.scale(20));// 分割线
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
            {
                public void onRefresh()
                {
                    // The flag is set only after refreshAll has issued its query, so that query
                    // sees the flag's earlier value.
                    refreshAll();
                    mIsPullToRefresh = true;
                }
            });
            mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
            {

                @Override
                public void onLastItemVisible()
                {
                }
            });
            mListView.setOnRefreshNoMoreListener(new PullToRefreshBase.OnRefreshNoMoreListener() {
                @Override
                public void onNoMoreRefresh() {
                    // Lets the list switch to its no-more-data state when it reports there is
                    // nothing further to load.
                    mListView.setNoMoreLoad();
                }
            });
            mAdapter = new BindShopAdapter(getActivity(), shopList);
            mListView.getRefreshableView().setAdapter(mAdapter);
            queryShopList(mPageIndex);
        }
        return view;
    }

    /**
     * 刷新所有
     */
    public void refreshAll()
    {
        if (mListView != null)
        {
            mListView.getRefreshableView().setSelection(0);
        }
        queryShopList(0);
    }

    /**
     * 加载更多
     */
    private void loadMore()
    {
        // The pre-increment moves to the next page before the query; from page 0, for example, it
        // requests page 1. Nothing happens once isHaveNoMoreData is true.
        if (!isHaveNoMoreData)
        {
            queryShopList(++mPageIndex);
        }
    }

    /**
     * 查询绑定的店铺列表
     *
     * @param pageIndex 页码
     */
    private void queryShopList(int pageIndex)
    {
        // Page 0 shows the refresh header only for a pull, and the first load shows neither
        // indicator. Any later page shows the load-more footer.
        if (pageIndex == 0 && mIsPullToRefresh)
        {
            mListView.setRefreshing();
        }
        else if (pageIndex != 0)
        {
            mListView.setLoadingMore();
        }
        // The page is stored before sending because the response handler reads the field when the
        // response arrives. If a second query starts before the first returns, both responses see
        // the later page.
        mPageIndex = pageIndex;
        UserConfig userConfig = UserConfig.getInstance();
        int courierId = userConfig.getUserId();
        String url = "http://www.shop-platform.example/logistics/waiter/courier/shops?courierId=" + courierId;

        CommonRequest strReq = new CommonRequest(getActivity(),
                Request.Method.GET, url, null, BindShopRes.class,
                new Response.Listener<BindShopRes>()
                {
                    @Override
                    public void onResponse(BindShopRes response)
                    {
                        // The indicator is stopped before the status check, so a response whose
                        // status is false still ends the refresh but leaves the data unchanged.
                        if (mListView.isRefreshing())
                        {
                            mListView.onRefreshComplete();
                        }
                        if (response.isStatus())
                        {
                            List<ShopDetail> shops = response.getEntry();
                            if (mPageIndex == 0)
                            {
                                shopList.clear();
                            }
                            shopList.addAll(shops);
                            updateListView();
                        }
                    }
                }, new CommonErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (mListView.isRefreshing())
                {
                   mListView.onRefreshComplete();
                }
                // Passes the error, together with the activity, to the two-argument
                // onErrorResponse inherited from CommonErrorListener.
                onErrorResponse(getActivity(), error);
            }
        });

        // Nothing is sent until the request is added to the shared AppController queue along with
        // the activity.
        AppController.getInstance().addToRequestQueue(strReq,
                getActivity());
    }

    /**
     * 更新数据
     */
    private void updateListView()
    {
        // mAdapter is null only until onCreateView has built it.
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
}
