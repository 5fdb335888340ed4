/*
 * Lists the signed-in customer's past orders and routes rating, tipping, cancelling and buy-again
 * actions from that list. onCreate takes one of two loads: paged requests to getOrderHistoryV3, or
 * the orders cached by OrderHelper, whose current status is then fetched by ID. Each load's
 * callback stores the JSONArray in orderHistory, may open the tipping screen for the first
 * tip-eligible order, and builds an OrderHistoryFragment wired to listeners in this activity.
 * Those listeners fetch further pages, drop cancelled orders and reload, or start rating screens;
 * onActivityResult writes the results of those screens back into the matching JSON order before
 * refreshing the fragment. The start index, page size and total, as read from server replies,
 * decide whether the show-more button is hidden.
 */
package com.welsanix.sky.grabsdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welsanix.sky.grabsdk.util.CursusLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersHistoryActivity extends CursusActivityBase {

    /**
     * Intent or saved-state key; when it holds true, orders come from the local cache instead of
     * the paged server request.
     */
    public static final String EXTRA_LOAD_ORDERS_LOCAL = "loadOrdersFromCache";
    private boolean loadedFromLocal = false;

    /**
     * The one list shared by every callback. fetchOrderData replaces or appends to it,
     * fetchLocalOrderStatus replaces it, the cancel listener rebuilds it, and updateOrder edits
     * its elements in place. The fragment is handed this array whenever it is refreshed.
     */
    private JSONArray orderHistory;
    /**
     * Created on the first load that reaches the fragment code; later server loads only refresh
     * it.
     */
    OrderHistoryFragment orderHistoryFragment = null;

    /**
     * Offset of the current page; each server reply sets it, and the show-more and cancel
     * listeners move it.
     */
    private int mOrderHistoryStartIndex = 0;
    /**
     * Number of orders the server reports in all; it is used only for the show-more check.
     */
    private int mOrderHistoryTotalNumberOfRecords = 0;
    /**
     * Page size; the server's reply overwrites it, and the paging listeners step the start index
     * by it.
     */
    private int mOrderHistoryRequestedNumberOfRecords = 5;


    /**
     * Request code for CursusTippingActivity, matched in onActivityResult.
     */
    public static int REQUEST_NEW_RATING_RESULT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class's onCreate has already begun finishing the activity, no layout or
        // request is set up.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_orders_history);
        // b may be null, in which case loadedFromLocal stays false and the server path runs.
        Bundle b = initializeBundle(savedInstanceState);
        if (null != b) {
            loadedFromLocal = b.getBoolean(EXTRA_LOAD_ORDERS_LOCAL, false);
        }
        if (!loadedFromLocal) {
            fetchOrderData();
        } else {
            // On the local path, the cached orders and their IDs feed a status request, and the
            // fragment is built only when that request answers.
            orderHistory = OrderHelper.getOrdersFromLocalHistory();
            String orderIDs = OrderHelper.getOrderIDsFromLocalHistory(orderHistory);
            fetchLocalOrderStatus(orderIDs);
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        toolbar.setNavigationIcon(getTintedBackButton());
        try {
            // Logging errors are swallowed so they cannot stop the screen from opening.
            CursusLog logger = new CursusLog();
            logger.logCustomerAction(OrdersHistoryActivity.this, "47", "");
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A JSONException while reading the customer details skips both sends without any message.
        try {
            CursusLog logger = new CursusLog();
            JSONObject customerDetails = logger.getCustomerTrackDictionary(this);
            //Only send the log and customer details if the customerId is already set
            if (!customerDetails.isNull("customerID")) {
                logger.sendCustomerLog(this);
                logger.updateCustomerTrack(this);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * A plain fetch loads the page at the current start index and appends it to the list.
     */
    private void fetchOrderData() {
        fetchOrderData(false);
    }

    /**
     * With reset, the request starts at 0 and asks for start + page size + 1 records: start 10 and
     * page 5 give a request for 16 records from 0, which then replace the list. Without reset, it
     * asks for page-size records from the start index, for example 5 from 10.
     */
    private void fetchOrderData(final boolean reset) {
        OrderProvider orderProvider = new OrderProvider();
        orderProvider.getOrderHistoryV3(
                OrdersHistoryActivity.this,
                Grab.getLoginManager().getUserEmail(OrdersHistoryActivity.this),
                (reset ? 0 : mOrderHistoryStartIndex),
                (reset ? mOrderHistoryStartIndex + mOrderHistoryRequestedNumberOfRecords + 1 : mOrderHistoryRequestedNumberOfRecords),
                true,
                new Procedure<HttpGenericResponse<JSONObject>>() {
                    @Override
                    public void execute(HttpGenericResponse<JSONObject> output) {
                        // On error, the list and the paging fields are left as they were and only
                        // a generic alert is shown.
                        if (output.Error == null) {
                            try {
                                JSONObject response = output.ResponseObject;
                                // The first page or a refresh replaces the list; later pages are
                                // appended.
                                if (reset || orderHistory == null || orderHistory.length() == 0) {
                                    orderHistory = response.getJSONArray("orders");
                                } else {
                                    // Appended pages go onto the end of the same array object the
                                    // fragment already holds.
                                    JSONArray newHistory = response.getJSONArray("orders");
                                    for (int i = 0; i < newHistory.length(); i++) {
                                        orderHistory.put(newHistory.get(i));
                                    }
                                }
                                // All three values are overwritten by the reply, so after a reset
                                // request the page size becomes whatever count the server reports
                                // for that request.
                                mOrderHistoryStartIndex = response.getInt("orderHistoryStartIndex");
                                mOrderHistoryRequestedNumberOfRecords = response.getInt("orderHistoryRequestedNumberOfRecords");
                                mOrderHistoryTotalNumberOfRecords = response.getInt("orderHistoryTotalNumberOfRecords");

                                // Runs after each successful load and may open the tipping screen
                                // before the fragment below has even been added.
                                checkOrdersForEligibleActions();

                                // True once the loaded window reaches the total. Start 10, page 5
                                // and total 14 give 15 >= 14, which hides the button; a total of
                                // 20 gives 15 < 20 and keeps it.
                                final boolean hasLessOrders = mOrderHistoryStartIndex + mOrderHistoryRequestedNumberOfRecords >= mOrderHistoryTotalNumberOfRecords;

                                // Listeners are wired only here, once. They read this activity's
                                // fields, so later loads need only refresh the fragment.
                                if (orderHistoryFragment == null) {
                                    orderHistoryFragment = OrderHistoryFragment.getInstance();
                                    orderHistoryFragment.setOrderHistory(orderHistory);
                                    //Sets a "listener" on the fragment, to handle the event in the activity context.
                                    orderHistoryFragment.setOnRatingChangeListener(new OrderHistoryBaseAdapter.CursusOrderRatingChangeListener() {
                                        @Override
                                        public void orderRatingChangeRequested(int rating, CursusOrder cursusOrder) {
                                            JSONObject order = getOrderJSON(cursusOrder.getOrderId());
                                            handleOrderRatingChanged(rating, order);
                                        }
                                    });
                                    orderHistoryFragment.setShowMoreOrdersListener(new OrderHistoryFragment.ShowMoreOrdersListener() {
                                        @Override
                                        public void showMoreOrders(boolean isRefresh) {
                                            // A next-page request first moves the start by one
                                            // page, from 0 to 5 with a page of 5. A refresh keeps
                                            // the start and reloads everything up to it.
                                            if (!isRefresh) {
                                                mOrderHistoryStartIndex = mOrderHistoryStartIndex + mOrderHistoryRequestedNumberOfRecords;
                                            }

                                            fetchOrderData(isRefresh);
                                        }
                                    });
                                    orderHistoryFragment.setOrderCancelledListener(new OrderHistoryBaseAdapter.CursusOrderCancelledListener() {
                                        @Override
                                        public void orderCancelled(int position) {
                                            // A new array is built without the cancelled row; a
                                            // row that cannot be read is also dropped, without
                                            // notice.
                                            JSONArray refreshedHistory = new JSONArray();

                                            if (orderHistory != null) {
                                                int historySize = orderHistory.length();
                                                for (int i = 0; i < historySize; i++) {
                                                    if (i != position) {
                                                        try {
                                                            refreshedHistory.put(orderHistory.get(i));
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                            }

                                            orderHistory = refreshedHistory;

                                            // Removing a row before the start index shifts the
                                            // later rows down by one, so the start moves back by
                                            // one: cancelling row 2 with start 5 gives start 4.
                                            // The reset fetch then reloads from 0 through the new
                                            // start.
                                            if (position < mOrderHistoryStartIndex) {
                                                mOrderHistoryStartIndex--;
                                            }

                                            //Refresh order history.
                                            fetchOrderData(true);
                                        }
                                    });
                                    orderHistoryFragment.setOrderBuyAgainListener(new OrderHistoryBaseAdapter.CursusOrderBuyAgainListener() {
                                        @Override
                                        public void orderBuyAgain(CursusOrder order, boolean isSavedSectinon) {
                                            handleOrderBuyAgain(order, isSavedSectinon);
                                        }
                                    });

                                    orderHistoryFragment.setHideShowMoreOrdersButton(hasLessOrders);

                                    // The fragment is added to the container under the tag
                                    // "orderfragment" only on this first pass.
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.order_history_fragment, orderHistoryFragment, "orderfragment")
                                            .attach(orderHistoryFragment).commit();
                                } else {

                                    //If existing fragments, only update the list view.
                                    orderHistoryFragment.setHideShowMoreOrdersButton(hasLessOrders);
                                    orderHistoryFragment.refreshContent(orderHistory);
                                }
                            } catch (JSONException e) {
                                // A missing field stops the update at that read: earlier
                                // assignments stay, and no fragment is created or refreshed.
                                e.printStackTrace();
                            }
                        } else {
                            alertMessage(getString(R.string.common_webserivce_error_generic));
                        }
                    }
                }
        );


    }

    private void handleOrderBuyAgain(CursusOrder order, boolean isSavedSectinon) {

        JSONObject buyAgainOrderDictionary = null;

        // Orders are matched on orderID ignoring case, rows without an ID compare as empty, and
        // rows that fail to read are skipped; the first match wins.
        for(int i = 0; i < orderHistory.length(); i++){
            try{
                if(orderHistory.getJSONObject(i).optString("orderID","").equalsIgnoreCase(order.getOrderId())){
                    buyAgainOrderDictionary = orderHistory.getJSONObject(i);
                    break;
                }
            }catch (JSONException e){
                continue;
            }
        }

        if(buyAgainOrderDictionary != null){
            // The order's airport and store waypoint become the current selection and both POI
            // values are blanked. All of these are written through one editor and applied
            // together.
            SharedPreferences.Editor prefsEditor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();

            SharedPreferencesKeys.putString(prefsEditor, SharedPreferencesKeys.currentAirportIdentifierKey,order.getAirportIdent());
            SharedPreferencesKeys.putString(prefsEditor,SharedPreferencesKeys.currentWaypointId,order.getStoreWaypointID());
            SharedPreferencesKeys.putString(prefsEditor,SharedPreferencesKeys.currentPoiId,"");
            SharedPreferencesKeys.putString(prefsEditor, SharedPreferencesKeys.currentPoiProvider,"");

            // The order JSON is stored for the home screen only when the tap did not come from the
            // saved section.
            if(!isSavedSectinon){
                SharedPreferencesKeys.putString(prefsEditor,SharedPreferencesKeys.buyAgainOrderDictionary,buyAgainOrderDictionary.toString());
            }

            prefsEditor.apply();

            // NO_HISTORY means the home screen is finished once the user leaves it, and finish()
            // removes this list as well.
            Intent homeActivity = new Intent(this,CursusHomeActivity.class);
            homeActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeActivity);
            finish();
        }else{
            // When no order matches, preferences are left untouched and an alert is shown.
            alertMessage(getString(R.string.order_history_buy_again_error));
        }
    }

    private void fetchLocalOrderStatus(final String orderIDs) {
        OrderProvider orderProvider = new OrderProvider();

        // The reply replaces orderHistory and is written back to the local history through
        // OrderHelper.
        orderProvider.getOrderHistoryByOrderArray(OrdersHistoryActivity.this, orderIDs, true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> output) {
                if (output.Error == null) {
                    try {
                        JSONObject orders = output.ResponseObject;
                        orderHistory = orders.getJSONArray("orders");
                        OrderHelper.updateOrdersInLocalHistory(orderHistory);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when the request failed or the reply lacked "orders", in which case
                // the cached list read in onCreate is shown.
                checkOrdersForEligibleActions();
                orderHistoryFragment = OrderHistoryFragment.getInstance();
                orderHistoryFragment.setOrderHistory(orderHistory);
                orderHistoryFragment.setOrdersLoadedFromLocal(true);
                //Sets a "listener" on the fragment, to handle the event in the activity context.
                orderHistoryFragment.setOnRatingChangeListener(new OrderHistoryBaseAdapter.CursusOrderRatingChangeListener() {
                    @Override
                    public void orderRatingChangeRequested(int rating, CursusOrder cursusOrder) {
                        JSONObject order = getOrderJSON(cursusOrder.getOrderId());
                        handleOrderRatingChanged(rating, order);
                    }
                });
                orderHistoryFragment.setShowMoreOrdersListener(new OrderHistoryFragment.ShowMoreOrdersListener() {
                    @Override
                    public void showMoreOrders(boolean isRefresh) {
                        if (!isRefresh) {
                            mOrderHistoryStartIndex = mOrderHistoryStartIndex + mOrderHistoryRequestedNumberOfRecords;
                        }

                        fetchOrderData(isRefresh);
                    }
                });
                orderHistoryFragment.setOrderCancelledListener(new OrderHistoryBaseAdapter.CursusOrderCancelledListener() {
                        @Override
                        public void orderCancelled(int position) {
                            JSONArray refreshedHistory = new JSONArray();

                            if (orderHistory != null) {
                                int historySize = orderHistory.length();
                                for (int i = 0; i < historySize; i++) {
                                    if (i != position) {
                                        try {
                                            refreshedHistory.put(orderHistory.get(i));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }

                            // Unlike the server path, the reload here is a plain fetch at the
                            // current start index. Its page is therefore appended to the rebuilt
                            // list, or replaces the list if it became empty.
                            orderHistory = refreshedHistory;

                            if (position < mOrderHistoryStartIndex) {
                                mOrderHistoryStartIndex--;
                            }

                            //Refresh order history.
                            fetchOrderData();
                        }
                });
                orderHistoryFragment.setOrderBuyAgainListener(new OrderHistoryBaseAdapter.CursusOrderBuyAgainListener() {
                    @Override
                    public void orderBuyAgain(CursusOrder order, boolean isSavedSectinon) {
                        handleOrderBuyAgain(order, isSavedSectinon);
                    }
                });

                // The paging fields are never set on this path, so they keep 0, 5 and 0. Since 0 +
                // 5 >= 0 is true, the show-more button starts hidden.
                final boolean hasLessOrders = mOrderHistoryStartIndex + mOrderHistoryRequestedNumberOfRecords >= mOrderHistoryTotalNumberOfRecords;

                orderHistoryFragment.setHideShowMoreOrdersButton(hasLessOrders);
                // Each call adds a new fragment; this path is reached only from onCreate.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.order_history_fragment, orderHistoryFragment, "orderfragment")
                        .attach(orderHistoryFragment).commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();

        // The toolbar's up arrow acts like the back button, and the item is still passed to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from CursusTippingActivity, the extra holds the submitted JSON with orderID,
        // orderTip, storeOrderRating and storeOrderComment, which are copied onto the matching
        // order.
        if(requestCode == REQUEST_NEW_RATING_RESULT) {
            if (resultCode == RESULT_OK) {
                try {
                    String submittedRating = data.getStringExtra("Intent_Order_Json_String_Key");
                    JSONObject submittedRatingJSON = new JSONObject(submittedRating);

                    JSONObject order = getOrderJSON(submittedRatingJSON.getString("orderID"));
                    // The tip is stored on the same object held in orderHistory, so the refresh
                    // below shows it.
                    order.put("orderTip",submittedRatingJSON.getDouble("orderTip"));
                    updateOrder(order, submittedRatingJSON.getString("storeOrderRating"), submittedRatingJSON.getString("storeOrderComment"));

                    if (orderHistoryFragment != null) {
                        orderHistoryFragment.refreshContent(orderHistory);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CursusTippingActivity.RESULT_CONTINUE_SHOPPING){
                this.finish();
            }
        } else if(requestCode == CursusTippingRatingActivity.REQUEST_RATING_COMMENT_RESULT){
            if (resultCode == RESULT_OK) {
                String orderComment = data.getStringExtra("Intent_Comment_Key");
                String orderRating = data.getStringExtra("Intent_Rating_Key");
                JSONObject order = getOrderJSON(data.getStringExtra("Intent_Order_Id_Key"));
                updateOrder(order, orderRating, orderComment);

                if(orderHistoryFragment != null){
                    orderHistoryFragment.refreshContent(orderHistory);
                }
            }
        }
    }

    /**
     * Starts the Intent to manage star rating actions. If order is eligible for tipping, user will be redirected to
     * CursusTippingActivity. Otherwise, user will be redirected to CursusTippingRatingActivity.
     * @param rating is the rating value that will be pre-filled in the start rating pop up.
     * @param order is the JSONObject containing information about the order.
     */
    private void handleOrderRatingChanged(int rating, JSONObject order){

        Intent tippingIntent;
        CursusOrder cursusOrder=CursusOrder.getCursusOrderFromJSON(order);

        // Only the tipping path passes the tapped rating on; the rating screen gets just the order
        // JSON.
        if(cursusOrder.isValidForTip()){

            startTippingIntentForOrder(order, rating);

        } else {

            tippingIntent = new Intent(getApplicationContext(), CursusTippingRatingActivity.class);
            tippingIntent.putExtra("Intent_Order_Json_String_Key", order.toString());
            startActivityForResult(tippingIntent, CursusTippingRatingActivity.REQUEST_RATING_COMMENT_RESULT);

        }

    }

    /**
     * Method checks if order is eligible for Tipping. If any order is, a redirection to CursusTippingActivity is made.
     */
    private void checkOrdersForEligibleActions(){
        if (orderHistory != null && orderHistory.length() != 0) {

            // The scan stops at the first tip-eligible order, so each call opens at most one
            // tipping screen.
            for (int i = 0; i < orderHistory.length(); i++) {
                try {
                    JSONObject order = orderHistory.getJSONObject(i);
                    CursusOrder cursusOrder=CursusOrder.getCursusOrderFromJSON(order);
                    if (cursusOrder.isValidForTip()) {
                        int rating = 0;
                        // The saved rating pre-fills the tipping screen: "4" gives 4, while an
                        // empty or non-numeric value leaves 0.
                        String storeOrderRating = order.optString("storeOrderRating");

                        if(!StringHelpers.isNullOrEmpty(storeOrderRating)){
                            try{
                                rating = Integer.parseInt(storeOrderRating);
                            }catch(NumberFormatException e){
                                e.printStackTrace();
                            }
                        }

                        startTippingIntentForOrder(order, rating);
                        return;
                    }
                } catch (JSONException e) {
                    // A row that cannot be read as an object ends the whole scan, and later orders
                    // are not checked.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private void startTippingIntentForOrder(JSONObject order, int rating){
        Intent tippingIntent = new Intent(getApplicationContext(), CursusTippingActivity.class);
        // The rating is sent as an int extra beside the order JSON, and the result comes back
        // under REQUEST_NEW_RATING_RESULT.
        tippingIntent.putExtra("Intent_Rating_Key", rating);
        tippingIntent.putExtra("Intent_Order_Json_String_Key", order.toString());

        startActivityForResult(tippingIntent, REQUEST_NEW_RATING_RESULT);
    }

    /**
     * Method will get a specific order as a JSON object, or null if not found.
     * @param orderID is the orderID to search for.
     * @return the JSONObject order, or null if order is not found.
     */
    private JSONObject getOrderJSON(String orderID) {
        JSONObject order;
        // The returned object is the element held in orderHistory itself, so writes to it change
        // the list the fragment shows.
        int orderIndex = indexOfOrderJSON(orderID);
        if (orderIndex == -1) {
            return null;
        }
        try {
            order = orderHistory.getJSONObject(orderIndex);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return order;
    }

    /**
     * Method will perform a search to find the orderID inside the JSONArray.
     * @param orderID is ID to be searched for.
     * @return the index of the order inside the array, or -1 if not found.
     */
    private int indexOfOrderJSON(String orderID) {
        JSONObject order;
        try {
            // The match is exact and case-sensitive, unlike the buy-again search. A row without an
            // orderID throws, and the search then returns -1 even if a later row would match.
            for (int i = 0; i < orderHistory.length(); i++) {
                order = orderHistory.getJSONObject(i);
                if (order.getString("orderID").equals(orderID)) {
                    return i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Method will keep order data up to date with the client's rating/comment.
     * @param order is the order containing the rating and comment.
     * @param rating is the rating that will be set to the order.
     * @param comment is the comment that will be added to the order.
     */
    private void updateOrder(JSONObject order, String rating, String comment){
        // Writes into the given object in place; a failed put skips the remaining fields.
        try {
            // the row reads the server's names, the tip check storeOrderRating
            order.put("storeComment", comment);
            order.put("storeRating", rating);
            order.put("storeOrderRating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The live array, which stays null until a load has stored one.
     */
    public JSONArray getOrderHistory() {
        return orderHistory;
    }
}
