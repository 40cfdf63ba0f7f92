/*
 * Shows the courier's order history in a pull-to-refresh list with paging, two filter tabs (all
 * and exception orders) and a search by phone number. Refresh, load-more, tab change and search
 * all end in queryOrderList, which adds a page number to requestUrl, the base query that the tab
 * and search code rebuild. Each answer clears or extends the shared orderList, then asks the
 * adapter to redraw. requestUrl must be set before any load, so onCreateView builds it before the
 * first request.
 */
package com.melteno.shandianxia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.adapter.BlankAdapter;
import com.melteno.shandianxia.adapter.HistoryAdapter;
import com.melteno.shandianxia.adapter.OrderInfo;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.mode.data.OrderInfoRes;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.ScaleUtils;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.view.BlankView;
import com.melteno.shandianxia.view.PullToRefreshBase;
import com.melteno.shandianxia.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HistoryFragment extends Fragment implements BlankView.BlankClickListener {
    /**
     * Passed to changeOrderStatus and kept in curOrderStatus; any value other than ALL_ORDER_LIST
     * selects the "Unusual" filter.
     */
    public static final int ALL_ORDER_LIST = 0;
    public static final int EXCEPTION_ORDER_LIST = 1;

    public RelativeLayout mLoading;
    public PullToRefreshListView mListView;
    public HistoryAdapter mAdapter;

    private TextView mAllOrder;
    private TextView mExceptionOrder;
    private TextView mSearchBtn;
    private EditText mMobileEdit;

    /**
     * Page last requested. It is reset to 0 by refresh, tab change and search, advanced by
     * loadMore, and stepped back when that page fails.
     */
    private int mPageIndex = 0;

    /**
     * Set by the pull listener just before refreshAll, so that a page-0 load shows the list's own
     * refresh header instead of the mLoading overlay.
     */
    private boolean mIsPullToRefresh = false;
    private int mTotalNum = 0;
    /**
     * Value of the normal query parameter, either "normal" or "Unusual", kept in step with
     * curOrderStatus; search reuses it, so a phone search stays inside the current tab.
     */
    private String curStatus = "normal";
    private int curOrderStatus = 0;
    private boolean isHaveNoMoreData = false;
    /**
     * The list instance given to HistoryAdapter; answers clear and refill it in place and never
     * replace it.
     */
    private List<OrderInfo> orderList = new ArrayList<OrderInfo>();

    /**
     * Base query without a page parameter; it is null until onCreateView builds it, and
     * queryOrderList does nothing while it is null.
     */
    private String requestUrl = null;
    private View mView = null;
    private BlankView mBlankView;
    private BlankAdapter mBlankAdapter;
    /**
     * Both tab buttons share this, so a tap on either within 750 ms of the last accepted tap is
     * dropped, e.g. taps at 1000 ms and 1500 ms differ by 500 and the second is ignored.
     */
    private long mLastClickTimePoint = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
            view = mView;
        } else {
            view = inflater.inflate(R.layout.history, null);
            mLoading = (RelativeLayout) view.findViewById(R.id.progressbar_layout);
            mAllOrder = (TextView) view.findViewById(R.id.his_bottom_all);
            mExceptionOrder = (TextView) view.findViewById(R.id.his_bottom_exception);
            mSearchBtn = (TextView) view.findViewById(R.id.his_search_btn);
            mMobileEdit = (EditText) view.findViewById(R.id.his_search_edit);
            mBlankView = (BlankView) view.findViewById(R.id.his_blank_view);
            mBlankAdapter = new BlankAdapter();
            mBlankAdapter.setImageResId(R.drawable.ic_get_order_empty);
            mBlankAdapter.setTip1ResId(R.string.his_blank_tip1);
            mBlankAdapter.setTip2ResId(R.string.his_blank_tip2);
            mBlankAdapter.setBtnResId(R.string.his_blank_btn);
            mBlankView.setAdapter(mBlankAdapter, this);
            mListView = (PullToRefreshListView) view.findViewById(R.id.history_list);

            // Removing the divider drawable and then setting a height leaves a blank gap of
            // ScaleUtils.scale(20) between rows.
            mListView.getRefreshableView().setVerticalScrollBarEnabled(false);
            mListView.getRefreshableView().setDivider(null);
            mListView.getRefreshableView().setDividerHeight(ScaleUtils.scale(20));
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mIsPullToRefresh = true;
                    refreshAll();
                }
            });
            mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                @Override
                public void onLastItemVisible() {
                    loadMore();
                }

            });
            mListView.setOnRefreshNoMoreListener(new PullToRefreshBase.OnRefreshNoMoreListener() {
                @Override
                public void onNoMoreRefresh() {
                    mListView.setNoMoreLoad();
                }
            });
            // The BlankView appears when the adapter has no rows, and its button calls back into
            // onClicked.
            mListView.getRefreshableView().setEmptyView(mBlankView);

            mAllOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
                    if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
                        return;
                    }
                    mLastClickTimePoint = mCurrentClickTimePoint;
                    changeOrderStatus(HistoryFragment.ALL_ORDER_LIST);
                }
            });
            mExceptionOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
                    if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
                        return;
                    }
                    mLastClickTimePoint = mCurrentClickTimePoint;
                    changeOrderStatus(HistoryFragment.EXCEPTION_ORDER_LIST);
                }
            });
            mSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchOrderByMobile();
                }
            });

            mAdapter = new HistoryAdapter(getActivity(), orderList);
            mListView.getRefreshableView().setAdapter(mAdapter);

            // curStatus still holds its starting value here, so the first screen is the all-orders
            // tab.
            requestUrl = "https://api.courier.example/logistics/courier/history/order?courierId="
                    + UserConfig.getInstance().getUserId() + "&normal=" + curStatus;

            // mPageIndex is 0 and mIsPullToRefresh is false at this point, so the first load shows
            // the full-screen overlay.
            queryOrderList(mPageIndex);
        }
        return view;
    }

    // 刷新
    public void refreshAll() {
        if (mListView != null) {
            // Jumps to the top before page 0 is fetched, because page 0 clears and refills the
            // list.
            mListView.getRefreshableView().setSelection(0);
        }
        queryOrderList(0);
    }

    /**
     * Increments the page before the request. An empty page sets isHaveNoMoreData, which stops
     * the requests until a page-0 answer has rows again.
     */
    private void loadMore() {
        if (!isHaveNoMoreData) {
            queryOrderList(++mPageIndex);
        }
    }

    /**
     * 网络请求，获取数据列表
     *
     * @param pageIndex
     */
    private void queryOrderList(int pageIndex) {

        if (requestUrl != null) {

            // Page 0 shows either the pull header or the mLoading overlay; later pages only show
            // the list's load-more footer.
            if (pageIndex == 0) {
                if (mIsPullToRefresh) {
                    mListView.setRefreshing();
                } else {
                    hideLoadingDialog();
                    showLoadingDialog();
                }
            } else if (pageIndex != 0) {
                mListView.setLoadingMore();
            }

            // Recorded before sending; each response handles the page it asked for.
            mPageIndex = pageIndex;
            // For example, the all-orders tab on page 2 sends "...&normal=normal&page=2".
            String url = requestUrl + "&page=" + pageIndex;

            CommonRequest<?> strReq = new CommonRequest<OrderInfoRes>(getActivity(),
                    Request.Method.GET, url, null, OrderInfoRes.class,
                    new Response.Listener<OrderInfoRes>() {
                        @Override
                        public void onResponse(OrderInfoRes response) {
                            // The pull header is closed on every answer, whichever page was asked
                            // for.
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }

                            // A false status leaves orderList as it was, but the pull flag is
                            // still reset and the overlay hidden below.
                            if (response.isStatus()) {
                                List<OrderInfo> list = response.getEntry();
                                // pageIndex is the value captured when this request was sent. Page
                                // 0 replaces the rows; any other page appends to them.
                                if (pageIndex == 0) {
                                    orderList.clear();
                                }
                                // An empty page, page 0 included, marks the end of the data; a
                                // page 0 with rows clears that mark.
                                isHaveNoMoreData = list.isEmpty();
                                orderList.addAll(list);
                                mAdapter.formatList();
                                updateListView();
                            }
                            // The pull flag is reset on every answer, so the next page-0 load falls
                            // back to the overlay.
                            if (mIsPullToRefresh) {
                                mIsPullToRefresh = false;
                            }
                            hideLoadingDialog();
                        }
                    }, new CommonErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mListView.isRefreshing()) {
                        mListView.onRefreshComplete();
                    }
                    mIsPullToRefresh = false;
                    // The next load-more asks for the failed page again.
                    if (pageIndex > 0 && mPageIndex == pageIndex) {
                        // For example, if page 3 fails while mPageIndex is still 3, it drops to 2,
                        // so the next loadMore asks for 3 again; if a refresh has meanwhile set it
                        // to 0, it is left alone.
                        mPageIndex = pageIndex - 1;
                    }
                    hideLoadingDialog();
                    // After local cleanup, the shared CommonErrorListener handling runs with the
                    // activity.
                    super.onErrorResponse(getActivity(), error);
                }
            });

            // Sends the request through the AppController singleton, which takes the activity as
            // well.
            AppController.getInstance().addToRequestQueue(strReq, getActivity());
        }
    }

    // 0 为全部订单 1 为异常订单
    private void changeOrderStatus(int input) {
        // Tapping the tab that is already active does nothing. A change rebuilds the base URL
        // without a phone filter, so any active search is dropped, and then reloads from page 0.
        if (curOrderStatus != input) {
            if (input == ALL_ORDER_LIST) {
                curStatus = "normal";
            } else {
                curStatus = "Unusual";
            }

            curOrderStatus = input;

            changeTextStatus(input);

            requestUrl = "https://api.courier.example/logistics/courier/history/order?courierId="
                    + UserConfig.getInstance().getUserId() + "&normal=" + curStatus;
            queryOrderList(0);
        }
    }

    // 修改状态
    private void changeTextStatus(int input) {
        // Colours and sizes are read from the activity's resources on each call, so the fragment
        // must be attached.
        int highColor = getActivity().getResources().getColor(R.color.history_bottm_highlight_color);
        int normalColor = getActivity().getResources().getColor(R.color.history_bottom_normal_color);
        float highSize = getActivity().getResources().getDimension(R.dimen.history_bottom_highlight_textsize);
        float normalSize = getActivity().getResources().getDimension(R.dimen.history_bottom_normal_textsize);
        if (input == ALL_ORDER_LIST) {
            mAllOrder.setTextColor(highColor);
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
            mAllOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, highSize);
            mExceptionOrder.setTextColor(normalColor);
            mExceptionOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
        } else {
            mAllOrder.setTextColor(normalColor);
            mAllOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
            mExceptionOrder.setTextColor(highColor);
            mExceptionOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, highSize);
        }
    }

    // 搜索订单
    private void searchOrderByMobile() {
        String mobile = mMobileEdit.getText().toString();
        int userId = UserConfig.getInstance().getUserId();
        // Empty input restores the unfiltered list for the current tab. Other input must be 11
        // characters long and match a 1 followed by ten digits, e.g. "12345678901" passes and
        // "02345678901" fails.
        if (mobile == null || mobile.length() == 0) {
            requestUrl = "https://api.courier.example/logistics/courier/history/order?courierId=" + userId
                    + "&normal=" + curStatus;
        } else if (mobile.length() != 11) {
            // A rejected input returns before any request, leaving requestUrl and the list as they
            // were.
            Toast.makeText(getActivity(), "手机号码位数不对", Toast.LENGTH_LONG).show();
            return;
        } else {
            Pattern p = Pattern.compile("1[0-9]{10}");
            Matcher m = p.matcher(mobile);
            if (!m.matches()) {
                Toast.makeText(getActivity(), "手机号码格式不对", Toast.LENGTH_LONG).show();
                return;
            } else {
                // The phone query uses its own endpoint but keeps the current tab's normal value.
                requestUrl = "https://api.courier.example/logistics/courier/history/order/phone?courierId="
                        + userId
                        + "&phone=" + mobile
                        + "&normal=" + curStatus;

            }

        }

        // Every accepted input restarts paging at page 0 against the new base URL.
        queryOrderList(0);
    }

    private void updateListView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showLoadingDialog() {
        if (mLoading != null) {
            // The overlay is hidden first, so showing it twice in a row leaves it simply visible.
            hideLoadingDialog();
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingDialog() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }
    }

    private void hideInputSoft() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        // The keyboard is toggled only when the input method manager reports that it is active.
        if (isOpen) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 空白页按钮点击，切换到首页
     */
    @Override
    public void onClicked() {
        ((MySlidingActivity) getActivity()).switchContent(0, false, true);
    }
}
