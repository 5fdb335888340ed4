/*
 * Shows a user's orders as a vertical list built from a JSON array of order records, with an
 * empty-state panel whose button closes the host activity. Callers configure the fragment through
 * setters before its view exists. setOrderHistory supplies the data, and the listener setters
 * supply callbacks that onCreateView reads once to build the adapter. Afterwards refreshContent
 * replaces the data in place. onDestroy releases the list, after which refreshContent only stores
 * the array for the next view.
 */
package com.welsanix.sky.grabsdk;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;

import java.util.List;

import org.json.JSONArray;

public class OrderHistoryFragment extends Fragment {
    /**
     * Bundle key under which onCreateView looks for the expandable item manager's saved state.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";

    /**
     * Raw order records; OrderHelper.buildCursusOrders converts them to CursusOrder objects each
     * time the list is built or refreshed.
     */
    private JSONArray orderHistory;

    private OrdersHistoryAdapter mOrderAdapter;
    private RecyclerView mOrderRecyclerView;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private OrderHistoryBaseAdapter.CursusOrderRatingChangeListener mRatingChangeListener;
    private RelativeLayout mNoOrders;
    private Button mGrabSomethingNow;

    /**
     * Handed to the adapter only when the view is created, so changing it afterwards does not
     * affect the list already shown.
     */
    private boolean mOrdersLoadedFromLocal = false;

    private ShowMoreOrdersListener mShowMoreOrdersListener;
    private boolean mHideShowMoreOrdersButton;
    private Button mShowMoreButton;
    private OrderHistoryBaseAdapter.CursusOrderCancelledListener mOrderCancelledListener;
    private OrderHistoryBaseAdapter.CursusOrderBuyAgainListener mOrderBuyAgainListener;

    /**
     * Returns a new, unconfigured instance on each call; data and listeners arrive through the
     * setters rather than an arguments bundle.
     */
    public static OrderHistoryFragment getInstance() {

        return new OrderHistoryFragment();
    }

    public void setOrderHistory(JSONArray orderHistoryJSONArray) {
        orderHistory = orderHistoryJSONArray;
    }

    /**
     * Stores the new array first, so a later onCreateView uses it even when no adapter exists yet.
     * When an adapter exists, it rebuilds the order list and passes it to the adapter with the
     * current hide-show-more flag. It then calls notifyDataSetChanged so the RecyclerView redraws
     * every row.
     */
    public void refreshContent(JSONArray orderHistoryJSONArray) {
        orderHistory = orderHistoryJSONArray;
        if (mOrderAdapter == null) {
            return;
        }
        List<CursusOrder> cursusOrders = OrderHelper.buildCursusOrders(orderHistory);
        mOrderAdapter.refreshContent(cursusOrders, mHideShowMoreOrdersButton);
        // Shows the empty-state panel when there are no orders, and hides it when orders come back.
        if (cursusOrders.isEmpty()) {
            mNoOrders.setVisibility(View.VISIBLE);
        } else {
            mNoOrders.setVisibility(View.GONE);
        }
        mOrderAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history_v3, container, false);
        // Null on first creation; after recreation, any state stored under
        // SAVED_STATE_EXPANDABLE_ITEM_MANAGER is handed to the new manager.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);

        mNoOrders = (RelativeLayout) view.findViewById(R.id.order_history_rlNoOrders);
        mGrabSomethingNow = (Button) view.findViewById(R.id.order_history_btnNoOrders);

        mOrderRecyclerView = (RecyclerView) view.findViewById(R.id.order_history_recyclerview);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mOrderRecyclerView.setLayoutManager(mLayoutManager);

        List<CursusOrder> cursusOrders = OrderHelper.buildCursusOrders(orderHistory);
        // Only reveals the empty-state panel; when orders exist, the panel keeps whatever
        // visibility the layout gives it.
        if (cursusOrders.isEmpty()) {
            mNoOrders.setVisibility(View.VISIBLE);
        }

        // Reads the listeners and flags as they stand now. Setters called before this point reach
        // the adapter, while later calls to the cancel, buy-again and show-more setters do not.
        mOrderAdapter = new OrdersHistoryAdapter(getActivity(),cursusOrders,Utils.getAirportCurrencySymbols(getContext()),getOrdersLoadedFromLocal(),mHideShowMoreOrdersButton);
        mOrderAdapter.setOnRatingChangeListener(mRatingChangeListener);
        mOrderAdapter.setOrderCancelledListener(mOrderCancelledListener);
        mOrderAdapter.setOrderBuyAgainListener(mOrderBuyAgainListener);
        mOrderAdapter.setShowMoreOrdersListener(mShowMoreOrdersListener);

        mOrderRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mOrderRecyclerView.setAdapter(mOrderAdapter);

        mOrderRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), mOrderRecyclerView,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {

                            }

                            @Override
                            public void onItemLongClick(View view, int position) {

                            }
                        })
        );

        // When there are no orders, this button finishes the host activity.
        mGrabSomethingNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the item manager and detaches the animator and adapter from the RecyclerView
        // before the fields are cleared, so the view no longer references them.
        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        if (mOrderRecyclerView != null) {
            mOrderRecyclerView.setItemAnimator(null);
            mOrderRecyclerView.setAdapter(null);
            mOrderRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            // Unwrap and release every wrapper adapter layer
            while (mWrappedAdapter instanceof BaseWrapperAdapter) {
                BaseWrapperAdapter wrappedAdapter = (BaseWrapperAdapter) mWrappedAdapter;
                mWrappedAdapter = wrappedAdapter.getWrappedAdapter();
                wrappedAdapter.release();
            }
            mWrappedAdapter = null;
        }
        // With mOrderAdapter null, refreshContent and setOnRatingChangeListener skip their adapter
        // updates instead of touching the destroyed list.
        mOrderAdapter = null;
        mLayoutManager = null;

        super.onDestroy();
    }


    public OrderHistoryBaseAdapter.CursusOrderRatingChangeListener getOnRatingChangeListener() {
        return mRatingChangeListener;
    }

    /**
     * Unlike the other listener setters, this one forwards the listener to an existing adapter, so
     * it can be swapped while the list is showing.
     */
    public void setOnRatingChangeListener(OrderHistoryBaseAdapter.CursusOrderRatingChangeListener mRatingChangeListener) {
        this.mRatingChangeListener = mRatingChangeListener;
        if (mOrderAdapter != null) {
            mOrderAdapter.setOnRatingChangeListener(mRatingChangeListener);
        }
    }

    public boolean getOrdersLoadedFromLocal() {
        return mOrdersLoadedFromLocal;
    }

    public void setOrdersLoadedFromLocal(boolean ordersLoadedFromLocal) {
        this.mOrdersLoadedFromLocal = ordersLoadedFromLocal;
    }

    public ShowMoreOrdersListener getShowMoreOrdersListener() {
        return mShowMoreOrdersListener;
    }

    /**
     * Stored only; it reaches the adapter at the next onCreateView.
     */
    public void setShowMoreOrdersListener(ShowMoreOrdersListener mShowMoreOrdersListener) {
        this.mShowMoreOrdersListener = mShowMoreOrdersListener;
    }

    public interface ShowMoreOrdersListener {
        void showMoreOrders(boolean hideShowMoreOrdersButton);
    }

    public boolean shouldHideShowMoreOrdersButton() {
        return mHideShowMoreOrdersButton;
    }

    /**
     * The flag reaches the list at the next refreshContent or onCreateView, where it is passed to
     * the adapter.
     */
    public void setHideShowMoreOrdersButton(boolean mHideShowMoreOrdersButton) {
        this.mHideShowMoreOrdersButton = mHideShowMoreOrdersButton;
        if (mShowMoreButton != null) {
            if (!mHideShowMoreOrdersButton) {
                mShowMoreButton.setVisibility(View.VISIBLE);
            } else {
                mShowMoreButton.setVisibility(View.GONE);
            }
        }
    }

    public OrderHistoryBaseAdapter.CursusOrderCancelledListener getOrderCancelledListener() {
        return mOrderCancelledListener;
    }

    /**
     * Stored only; like the buy-again listener, it reaches the adapter only if set before
     * onCreateView.
     */
    public void setOrderCancelledListener(OrderHistoryBaseAdapter.CursusOrderCancelledListener mOrderCancelledListener) {
        this.mOrderCancelledListener = mOrderCancelledListener;
    }

    public OrderHistoryBaseAdapter.CursusOrderBuyAgainListener getOrderBuyAgainListener() {
        return mOrderBuyAgainListener;
    }

    public void setOrderBuyAgainListener(OrderHistoryBaseAdapter.CursusOrderBuyAgainListener mOrderBuyAgainListener) {
        this.mOrderBuyAgainListener = mOrderBuyAgainListener;
    }
}
