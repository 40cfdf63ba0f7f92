/*
 * Hosts four order-stage tab fragments as children in R.id.content and shows one of them at a
 * time. The others stay hidden, not removed. The fragment registers itself with OrderManager from
 * onCreate until onDestroy. Its inflated view is cached so it can be reused when the view is
 * created again. A tap on a BubbleTextView tab selects the tab matching that view's index. After
 * every switch, each existing child's mActiveListener receives the selected index.
 */
package com.melteno.shandianxia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.view.BubbleTextView;

import java.lang.reflect.Field;

public class WorkspaceFragment extends Fragment{
    private BubbleTextView mGetOrder;
    private BubbleTextView mTakeGoods;
    private BubbleTextView mDispatch;
    private BubbleTextView mReturnGoods;
    /**
     * Index of the tab shown on first setup, the get-order tab in setTabSelection's switch.
     */
    private static final int DEFAULT_PAGE = 0;
    private BaseFragment mGetOrderFragment;
    private BaseFragment mTakeGoodsFragment;
    private BaseFragment mDispatchFragment;
    private BaseFragment mReturnFragment;
    private FragmentManager mFragmentManager;

    /**
     * Cached root view, inflated once and returned again on each later onCreateView.
     */
    private View mView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrderManager.getInstance().setWorkspace(this);
        // Child fragments are managed inside this fragment, so their lifecycle follows the
        // workspace rather than the activity.
        mFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached from its old container
        // before it is returned; adding it again while it is still attached would throw
        // IllegalStateException.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        else {
            mView = setupView(inflater, container);
        }
        return mView;
    }

    private View setupView(LayoutInflater inflater, ViewGroup container){
        mView = inflater.inflate(R.layout.workspace, container, false);
        mGetOrder = (BubbleTextView) mView.findViewById(R.id.get_order);
        mTakeGoods = (BubbleTextView) mView.findViewById(R.id.take_goods);
        mDispatch = (BubbleTextView) mView.findViewById(R.id.dispatch);
        mReturnGoods = (BubbleTextView) mView.findViewById(R.id.return_goods);
        // All four children are added in one transaction first, so the null branches in
        // setTabSelection normally find the fragments already created.
        addFragment();
        setTabSelection(DEFAULT_PAGE);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has found the tab views; one shared
        // instance dispatches on each view's index.
        TabClickListener listener = new TabClickListener();
        mGetOrder.setOnClickListener(listener);
        mTakeGoods.setOnClickListener(listener);
        mDispatch.setOnClickListener(listener);
        mReturnGoods.setOnClickListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration made in onCreate so OrderManager no longer holds this fragment
        // after it is destroyed.
        OrderManager.getInstance().setWorkspace(null);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        try {
            // Sets the support Fragment's private child-manager field to null by reflection; if
            // the field is missing or inaccessible, the exception is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates and adds only the children that do not exist yet, each bound to its tab view, in a
     * single commit.
     */
    private void addFragment(){
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mGetOrderFragment == null) {
            mGetOrderFragment = GetOrderFragment.instance(mGetOrder);
            transaction.add(R.id.content, mGetOrderFragment);
        }
        if (mTakeGoodsFragment == null) {
            mTakeGoodsFragment = TakeGoodsFragment.instance(mTakeGoods);
            transaction.add(R.id.content, mTakeGoodsFragment);
        }
        if (mDispatchFragment == null) {
            mDispatchFragment = DispatchFragment.instance(mDispatch);
            transaction.add(R.id.content, mDispatchFragment);
        }
        if (mReturnFragment == null) {
            mReturnFragment = ReturnGoodsFragment.instance(mReturnGoods);
            transaction.add(R.id.content, mReturnFragment);
        }
        transaction.commit();
    }

    private void removeFragment() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.remove(mGetOrderFragment);
        transaction.remove(mTakeGoodsFragment);
        transaction.remove(mDispatchFragment);
        transaction.remove(mReturnFragment);
        transaction.commit();
    }

    /**
     * Hides every child, then shows and refreshes the one for index 0 to 3. Any other index leaves
     * all four hidden, but the listeners are still notified.
     */
    public void setTabSelection(int index) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                if (mGetOrderFragment == null) {
                    mGetOrderFragment = GetOrderFragment.instance(mGetOrder);
                    transaction.add(R.id.content, mGetOrderFragment);
                }
                else {
                    transaction.show(mGetOrderFragment);
                }
                mGetOrderFragment.updateAdapter();
                break;
            case 1:
                if (mTakeGoodsFragment == null) {
                    mTakeGoodsFragment = TakeGoodsFragment.instance(mTakeGoods);
                    transaction.add(R.id.content, mTakeGoodsFragment);
                }
                else {
                    transaction.show(mTakeGoodsFragment);
                }
                mTakeGoodsFragment.updateAdapter();
                break;
            case 2:
                if (mDispatchFragment == null) {
                    mDispatchFragment = DispatchFragment.instance(mDispatch);
                    transaction.add(R.id.content, mDispatchFragment);
                }
                else {
                    transaction.show(mDispatchFragment);
                }
                mDispatchFragment.updateAdapter();
                break;
            case 3:
                if (mReturnFragment == null) {
                    mReturnFragment = ReturnGoodsFragment.instance(mReturnGoods);
                    transaction.add(R.id.content, mReturnFragment);
                }
                else {
                    transaction.show(mReturnFragment);
                }
                mReturnFragment.updateAdapter();
                break;
            default:
                break;
        }
        // commitAllowingStateLoss lets a tab switch go through after the activity has saved its
        // state instead of throwing.
        transaction.commitAllowingStateLoss();
        // Every existing child hears the new index, not just the shown one; e.g. tapping the tab
        // with index 2 shows the dispatch fragment, then all four get onSelected(2).
        if (null != mGetOrderFragment) {
            mGetOrderFragment.mActiveListener.onSelected(index);
        }
        if (null != mTakeGoodsFragment) {
            mTakeGoodsFragment.mActiveListener.onSelected(index);
        }
        if (null != mDispatchFragment) {
            mDispatchFragment.mActiveListener.onSelected(index);
        }
        if (null != mReturnFragment) {
            mReturnFragment.mActiveListener.onSelected(index);
        }
    }

    /**
     * Adds a hide operation for each child created so far; it takes effect only when the caller
     * commits the transaction.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (mGetOrderFragment != null) {
            transaction.hide(mGetOrderFragment);
        }
        if (mTakeGoodsFragment != null) {
            transaction.hide(mTakeGoodsFragment);
        }
        if (mDispatchFragment != null) {
            transaction.hide(mDispatchFragment);
        }
        if (mReturnFragment != null) {
            transaction.hide(mReturnFragment);
        }
    }

    /**
     * Only BubbleTextView clicks switch tabs; the view's own index chooses the tab.
     */
    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v instanceof BubbleTextView) {
                int index = ((BubbleTextView) v).getIndex();
                setTabSelection(index);
            }
        }
    }

    /**
     * Callback each tab fragment exposes; setTabSelection calls onSelected with the selected tab
     * index after each switch.
     */
    public interface ActiveListener{
        public void onSelected(int tab);
        public void onUpdate(int amount);
    }
}
