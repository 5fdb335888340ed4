/*
 * Feeds a RecyclerView with a user's order history: each order becomes one row, and when the list
 * is not location based a final row offers to load more orders. Orders are wrapped into
 * HistoryItem entries carrying a view type, and getItemViewType, onCreateViewHolder and
 * onBindViewHolder all key off that type. Cancelling a held order goes to the server and, only on
 * a clean reply, removes the row from the same list the adapter counts. Airport info, looked up by
 * upper-cased airport ident, supplies the EU VAT disclaimer and data-center flag for each order.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welsanix.sky.grabsdk.util.CursusLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersHistoryAdapter extends OrderHistoryBaseAdapter {

    private final static String TAG = "OrdersHistoryAdapter";
    /**
     * View types stored in each HistoryItem and returned as-is by getItemViewType.
     */
    private static final int TYPE_ORDER = 1;
    private static final int TYPE_MORE_ORDERS = 0;

    /**
     * Adapter positions index straight into this list; it holds the order rows in input order,
     * then at most one show-more entry whose order is null.
     */
    private List<HistoryItem> orderHistory;
    /**
     * May be null; both EU lookups check for that and fall back to an empty string or false.
     */
    private Map<String,GrabOrderAirportInfo> aiportCurrencySymbols;

    public OrdersHistoryAdapter(Context context, List<CursusOrder> orderHistory, Map<String, GrabOrderAirportInfo> airportInfo, boolean isbesUser, boolean isLocationBased) {
        super(context, isbesUser);
        this.orderHistory = getOrderHistory(orderHistory, isLocationBased);
        this.aiportCurrencySymbols = airportInfo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder mViewHolder = null;

        if(viewType == TYPE_ORDER) {
            View view = mInflater.inflate(R.layout.order_history_v3, parent, false);
            mViewHolder = new OrderHistoryViewHolder(view, mContext);
        } else {
            View view = mInflater.inflate(R.layout.order_history_more_orders, parent, false);
            mViewHolder = new OrderHistoryShowMoreViewHolder(view);
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType() == TYPE_ORDER) {
            // Only TYPE_ORDER items carry an order; the show-more item's order is null, so it must
            // never reach this branch.
            CursusOrder currentOrder = orderHistory.get(position).getOrder();
            bindOrderViewHolder((OrderHistoryViewHolder) holder, currentOrder);
        } else if(holder.getItemViewType() == TYPE_MORE_ORDERS) {
            bindShowMoreViewHolder((OrderHistoryShowMoreViewHolder) holder, position);
        }
    }

    private void bindShowMoreViewHolder(OrderHistoryShowMoreViewHolder holder, int position) {
        // The listener field is read when the button is clicked, not when the row is bound, so a
        // listener set after binding still gets the call.
        holder.showMoreOrdersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(mShowMoreOrdersListener != null) {
                mShowMoreOrdersListener.showMoreOrders(false);
            }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the show-more row too: three orders that are not location based give four rows.
        return orderHistory.size();
    }

    @Override
    public int getItemViewType(int position) {
        return orderHistory.get(position).getType();
    }

    public void refreshContent(List<CursusOrder> orders, boolean isLocationBased) {
        // Only the list is replaced; nothing here tells the RecyclerView, so the caller has to
        // notify the adapter for the new rows to appear.
        orderHistory = getOrderHistory(orders, isLocationBased);
    }

    @Override
    void handleCancelHeldOrder(final String orderNumber, final int itemPosition) {
        try{
            CursusLog cLog = new CursusLog();
            cLog.logCustomerAction((FragmentActivity) mContext, "49", "");
        }catch(Exception ex){
            // Logging failures are ignored so they do not affect the UI.
        }
        //Cancel order
        new OrderProvider().cancelHoldOrder(Grab.getInstance().getCurrentActivity(), Grab.getLoginManager().getUserEmail(mContext), orderNumber, true,
                new Procedure<HttpGenericResponse<JSONObject>>() {
                    @Override
                    public void execute(HttpGenericResponse<JSONObject> response) {
                        if (response.Error == null) {
                            try {
                                // A reply can arrive without a transport error yet still be an
                                // exception object, recognised by its raw text starting with
                                // {"exception; a missing exception key throws JSONException and
                                // shows the generic failure text.
                                if(response.ResponseString.startsWith("{\"exception")) {
                                    String message = response.ResponseObject.getString("exception");
                                    alertMessage(message);
                                } else{
                                    // The row is taken out of the backing list before
                                    // notifyItemRemoved so the count the RecyclerView reads
                                    // afterwards already matches; the listener is given the same
                                    // position.
                                    orderHistory.remove(itemPosition);
                                    notifyItemRemoved(itemPosition);
                                    if (getOrderCancelledListener() != null) {
                                        getOrderCancelledListener().orderCancelled(itemPosition);
                                    }
                                }
                            } catch (JSONException e) {
                                alertMessage(mContext.getString(R.string.failed_to_cancel_order));
                            }
                        } else {
                            alertMessage(mContext.getString(R.string.failed_to_cancel_order));
                        }
                    }
                });
    }

    /**
     * For example orders A and B give [A, B, show-more] when isLocationBased is false and [A, B]
     * when true; an empty list with false yields just the show-more row.
     */
    public List<HistoryItem> getOrderHistory(List<CursusOrder> orders, boolean isLocationBased) {
        List<HistoryItem> orderHistory = new ArrayList<HistoryItem>();

        for(CursusOrder cursusOrder : orders) {
            HistoryItem item = new HistoryItem(cursusOrder, TYPE_ORDER);
            orderHistory.add(item);
        }
        if(!isLocationBased) {
            HistoryItem item = new HistoryItem(null, TYPE_MORE_ORDERS);
            orderHistory.add(item);
        }
        return orderHistory;
    }

    @Override
    String checkForEUDisclaimer(CursusOrder order) {
        if(!StringHelpers.isNullOrEmpty(order.getAirportIdent()) && aiportCurrencySymbols != null) {
            // The ident is upper-cased before the lookup, so it only matches keys stored in upper
            // case; an empty ident, a null map or no entry gives an empty string.
            if(aiportCurrencySymbols.containsKey(order.getAirportIdent().toUpperCase()))
                return this.aiportCurrencySymbols.get(order.getAirportIdent().toUpperCase()).euVATDisclaimer;
            else
                return "";
        } else
            return "";
    }

    @Override
    boolean isEUDatacenter(CursusOrder order) {
        if(!StringHelpers.isNullOrEmpty(order.getAirportIdent()) && aiportCurrencySymbols != null) {
            if(aiportCurrencySymbols.containsKey(order.getAirportIdent().toUpperCase()))
                return this.aiportCurrencySymbols.get(order.getAirportIdent().toUpperCase()).euDataCenter;
            else
                return false;
        } else
            return false;
    }

    class OrderHistoryShowMoreViewHolder extends RecyclerView.ViewHolder {
        Button showMoreOrdersBtn;

        public OrderHistoryShowMoreViewHolder(View itemView) {
            super(itemView);
            showMoreOrdersBtn = (Button) itemView.findViewById(R.id.order_history_show_more_button);
        }
    }
}
