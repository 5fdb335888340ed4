/*
 * Binds one order-history entry into an OrderHistoryViewHolder and wires its action buttons, while
 * subclasses supply the EU checks and held-order cancellation. bindOrderViewHolder first calls
 * showHideButtons, which uses the order status to choose which button sections are visible and
 * attaches their click handlers. It then fills the header, the item rows and the price breakdown.
 * Some click handlers call server providers (email receipt, pending-order confirmation), and their
 * callbacks report results through alertMessage. Other handlers pass the order to listeners that
 * the host registers through the setters, and each listener invoked here is null-checked first, so
 * an unset one makes its button do nothing.
 */
package com.welsanix.sky.grabsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and leaves RecyclerView.Adapter's own abstract methods unimplemented, so a
 * subclass must provide item count, view creation and binding, and call bindOrderViewHolder for
 * order rows.
 */
public abstract class OrderHistoryBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected boolean mOrdersLoadedFromLocal = false;     // whether the orders were loaded locally from the DB

    /**
     * Package-private so code in the same package can set it directly as well as through the
     * setter; after a held order is confirmed it is called with true to force the list to reload.
     */
    OrderHistoryFragment.ShowMoreOrdersListener mShowMoreOrdersListener;
    protected Context mContext;
    protected LayoutInflater mInflater;

    private CursusOrderCancelledListener mOrderCancelledListener;
    private CursusOrderRatingChangeListener mRatingChangeListener;
    private CursusOrderBuyAgainListener mOrderBuyAgainListener;
    private ConfirmPendingOrderListener mConfirmPendingOrderListener;
    private MapLaunchListener mapLaunchListener;

    /**
     * Builds the inflater once from the given context so every item row inflated during binding
     * reuses it.
     */
    protected OrderHistoryBaseAdapter(Context context, boolean loadedFromLocal) {
        mContext = context;
        mOrdersLoadedFromLocal = loadedFromLocal;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A true result hides the tax row and, when there is no discount, the subtotal row too.
     */
    abstract boolean isEUDatacenter(CursusOrder order);

    /**
     * A null or empty result hides the disclaimer view; any other text is shown in it.
     */
    abstract String checkForEUDisclaimer (CursusOrder order);

    /**
     * Called by both cancel controls of a pending order, with the position read from the holder at
     * click time rather than at bind time.
     */
    abstract void handleCancelHeldOrder(String orderIdString, int position);

    /**
     * Holders are recycled, so every field is either set or hidden on each call; any branch that
     * skipped a view would leave the previous order's value showing.
     */
    protected void bindOrderViewHolder(final OrderHistoryViewHolder holder, final CursusOrder order) {
        // handle all of the "showing/hiding" buttons
        showHideButtons(order, holder);

        // airport name
        holder.airport.setText(order.getAirportIdent());
        // terminal name
        holder.terminalName.setText(order.getNearestGateToStore());


        // Store, date and time come straight from the order's display getters with no formatting
        // here.
        holder.storeName.setText(order.getStoreName());
        holder.orderDate.setText(order.getTransactionDateDisplay());
        holder.orderTime.setText(order.getTransactionTimeDisplay());

        // item details
        holder.orderItems.removeAllViews();
        // The container was emptied just above, so rebinding a recycled holder replaces its rows
        // instead of stacking a second set under the old one.
        for (CursusOrderItem item : order.getItemList()) {

            // Float.parseFloat throws NumberFormatException on non-numeric text and
            // NullPointerException on null, and either aborts the bind, so item prices must be
            // numeric strings.
            Float itemPrice = Float.parseFloat(item.getOrderItemPrice());

            // Inflated with no parent, so the root's layout_ attributes are ignored and the
            // container's defaults apply when the row is added below.
            View subitemView = mInflater.inflate(R.layout.order_detail_item, null, false);
            StyledTextView name = (StyledTextView) subitemView.findViewById(R.id.order_detail_name);
            StyledTextView unitCost = (StyledTextView) subitemView.findViewById(R.id.order_detail_price);
            StyledTextView modifierName = (StyledTextView) subitemView.findViewById(R.id.order_detail_subitem_name);
            StyledTextView modifierPrice = (StyledTextView) subitemView.findViewById(R.id.order_detail_subitem_price);
            StyledTextView quantity = (StyledTextView) subitemView.findViewById(R.id.order_detail_quantity);
            StyledTextView specialNotes = (StyledTextView) subitemView.findViewById(R.id.order_detail_special_notes);
            name.setText(item.getOrderItemName());
            unitCost.setText(CurrencyFormatter.format(itemPrice, ""));
            quantity.setText(item.getOrderItemQuantity());

            // special instructions
            if (!StringHelpers.isNullOrEmpty(item.getInstructions())) {
                specialNotes.setText(item.getInstructions());
                specialNotes.setVisibility(View.VISIBLE);
            } else {
                specialNotes.setVisibility(View.GONE);
            }

            // Names and prices are appended in parallel, with two line separators between entries
            // and none after the last, so each price stays on the same line as its name; for three
            // components that gives name1, blank, name2, blank, name3.
            if (item.getOrderComponents().size() > 0) {
                // if we have ordercomponents, show the names/prices
                for (int indx = 0; indx < item.getOrderComponents().size(); indx++) {
                    modifierName.append(item.getOrderComponents().get(indx).getName());
                    modifierPrice.append(item.getOrderComponents().get(indx).getPrice());

                    if (indx < item.getOrderComponents().size() - 1) {
                        modifierName.append(System.getProperty("line.separator"));
                        modifierName.append(System.getProperty("line.separator"));
                        modifierPrice.append(System.getProperty("line.separator"));
                        modifierPrice.append(System.getProperty("line.separator"));
                    }
                }
                modifierName.setVisibility(View.VISIBLE);
                modifierPrice.setVisibility(View.VISIBLE);
            } else {
                // don't show the header if there are no items
                modifierName.setVisibility(View.GONE);
                modifierPrice.setVisibility(View.GONE);
            }

            // Each row is a freshly inflated view, so the appends above start from the layout's
            // initial text rather than from an earlier order's modifiers.
            holder.orderItems.addView(subitemView);
        }

        // discount
        Float discountPrice = Float.parseFloat(order.getDiscount());
        // Any non-zero discount is shown, formatted with a leading minus, so "2.00" is displayed
        // as CurrencyFormatter.format(2.0, "-").
        if (discountPrice != 0) {
            holder.discountAmount.setText(CurrencyFormatter.format(discountPrice, "-"));
            holder.discountAmount.setVisibility(View.VISIBLE);
            holder.discountLabel.setVisibility(View.VISIBLE);
        } else {
            holder.discountAmount.setVisibility(View.GONE);
            holder.discountLabel.setVisibility(View.GONE);
        }

        // show the internal order # and, if we have a POS order #, concatenate it
        if (!StringHelpers.isNullOrEmpty(order.getPosId())) {
            holder.orderIds.setText(String.format("Order # %s - %s", order.getOrderId(), order.getPosId()));
        } else {
            holder.orderIds.setText(String.format("Order # %s", order.getOrderId()));
        }


        Float taxesPrice = Float.parseFloat(order.getTaxesCost());
        // Tax shows only when it is positive and the order is not EU; otherwise both the amount
        // and its label are hidden.
        if (taxesPrice > 0 && !isEUDatacenter(order)) {
            holder.taxes.setText(CurrencyFormatter.format(taxesPrice, ""));
            holder.taxes.setVisibility(View.VISIBLE);
            holder.taxesLabel.setVisibility(View.VISIBLE);
        } else {
            holder.taxes.setVisibility(View.GONE);
            holder.taxesLabel.setVisibility(View.GONE);
        }

        Float subtotal = Float.parseFloat(order.getSubTotalCostBeforeDiscount());
        // The subtotal shows only when it is positive, a discount or tax exists, and either there
        // is a discount or the order is not EU. Example: subtotal 12.50, no discount and tax 1.00
        // shows it outside the EU and hides it inside the EU, while a 2.00 discount shows it in
        // both cases.
        if (subtotal > 0 && (discountPrice > 0 || taxesPrice > 0) && (discountPrice > 0 || !isEUDatacenter(order))) {
            holder.subtotalPrice.setText(CurrencyFormatter.format(subtotal, ""));
            holder.subtotalPrice.setVisibility(View.VISIBLE);
            holder.subtotalLabel.setVisibility(View.VISIBLE);
        } else {
            holder.subtotalPrice.setVisibility(View.GONE);
            holder.subtotalLabel.setVisibility(View.GONE);
        }

        // The total is shown as the raw string from the order, without passing through
        // CurrencyFormatter like the other amounts.
        holder.totalPrice.setText(order.getTotalCost());

        // Evaluated for every order, so subclasses decide per order whether a disclaimer applies.
        String disclaimer = checkForEUDisclaimer(order);

        if (StringHelpers.isNullOrEmpty(disclaimer)) {
            holder.euVATDisclaimer.setVisibility(View.GONE);
        } else {
            holder.euVATDisclaimer.setVisibility(View.VISIBLE);
            holder.euVATDisclaimer.setText(disclaimer);
        }

    }

    /**
     * Only the Cancelled, Complete and Pending statuses get their own branches; any other status
     * hides both tail sections and the buy-again button. Click listeners are replaced on every
     * call, so each one captures the order currently bound to the holder.
     */
    public void showHideButtons(final CursusOrder order, final OrderHistoryViewHolder viewHolder) {

        // if the order number is empty or the order was cancelled, hide the Order ID button
        if (!StringHelpers.isNullOrEmpty(order.getOrderId()) && order.getOrderStatus() != CursusOrder.OrderStatus.Cancelled) {
            viewHolder.orderIds.setVisibility(View.VISIBLE);
        } else {
            viewHolder.orderIds.setVisibility(View.GONE);
        }

        // if the order was cancelled, set the header and items with a red background and shift the colors
        if (order.getOrderStatus() == CursusOrder.OrderStatus.Cancelled) {
            viewHolder.rejectedOrderTitle.setVisibility(View.VISIBLE);

            // Both branches set a background explicitly, because a recycled holder would otherwise
            // keep the red background from an earlier cancelled order.
            viewHolder.storeDetailsView.setBackgroundColor(mContext.getResources().getColor(R.color.background_red));
            viewHolder.priceBreakdownView.setVisibility(View.GONE);

            viewHolder.rejectOrderMsg.setVisibility(View.VISIBLE);
            viewHolder.rejectOrderDivider.setVisibility(View.VISIBLE);

        } else {
            viewHolder.rejectedOrderTitle.setVisibility(View.GONE);

            viewHolder.storeDetailsView.setBackgroundColor(mContext.getResources().getColor(R.color.cursus_white));
            viewHolder.priceBreakdownView.setVisibility(View.VISIBLE);

            viewHolder.rejectOrderMsg.setVisibility(View.GONE);
            viewHolder.rejectOrderDivider.setVisibility(View.GONE);
        }

        // if order was completed and the store is available, show the buy again / continue shopping button; otherwise hide the button
        if (order.isStoreAvailable() && order.getOrderStatus() == CursusOrder.OrderStatus.Complete) {
            viewHolder.buyAgain.setVisibility(View.VISIBLE);
            viewHolder.buyAgainDivider.setVisibility(View.VISIBLE);

            // the button becomes "Buy Again" if there are items available for repeat
            if (order.isPartialOrder() || order.isRepeatableOrder()) {
                viewHolder.buyAgain.setText(R.string.order_history_buy_again);

                viewHolder.buyAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBuyAgain(order);
                    }
                });
            } else {
                viewHolder.buyAgain.setText(R.string.order_history_shop_store);

                viewHolder.buyAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleContinueShopping(order);
                    }
                });
            }

        } else {
            viewHolder.buyAgain.setVisibility(View.GONE);
            viewHolder.buyAgainDivider.setVisibility(View.GONE);
        }


        // if the order status is complete, we only need to show/hide some things in the completed "tail section"
        // AND we only have the "tailCompleted section" for the tail section
        if (order.getOrderStatus() == CursusOrder.OrderStatus.Complete) {
            viewHolder.tailButtonsCompleted.setVisibility(View.VISIBLE);

            // submit to Concur button is only visible in the Grab app
            if (!Grab.isGrabApp()) {
                viewHolder.submitToConcur.setVisibility(View.GONE);
            } else {
                viewHolder.submitToConcur.setVisibility(View.VISIBLE);
            }

            // if the submit rating is empty or 0, show the partial rating stars
            if (StringHelpers.isNullOrEmpty(order.getStoreOrderRating()) || order.getStoreOrderRatingFloat() == 0) {
                viewHolder.rateThisOrderLayout.setVisibility(View.VISIBLE);
                viewHolder.rateThisOrderButton.setVisibility(View.GONE);
                // we shouldn't display a rating comment if no rating exists
                viewHolder.orderCommentSeparator.setVisibility(View.GONE);
                viewHolder.orderComment.setVisibility(View.GONE);
            } else {
                viewHolder.rateThisOrderLayout.setVisibility(View.GONE);
                viewHolder.rateThisOrderButton.setVisibility(View.VISIBLE);

                // show the order comment if we have a comment
                if (!StringHelpers.isNullOrEmpty(order.getStoreOrderComment())) {
                    viewHolder.orderCommentSeparator.setVisibility(View.VISIBLE);
                    viewHolder.orderComment.setVisibility(View.VISIBLE);
                    viewHolder.orderComment.setText(order.getStoreOrderComment());
                } else {
                    viewHolder.orderCommentSeparator.setVisibility(View.GONE);
                    viewHolder.orderComment.setVisibility(View.GONE);
                }

                // Only reached when a rating exists, so the unrated case never changes the button
                // image.
                setRatingButtonImage(order.getStoreOrderRatingFloat(), viewHolder);
            }

            viewHolder.tailButtons.setVisibility(View.GONE);
            // The rating is read now and captured by the listeners, so a later change made
            // elsewhere reaches them only when the row is bound again.
            setTailButtonCompletedEvents(order, order.getStoreOrderRatingFloat(), viewHolder);

        } // otherwise, we need to show/hide buttons in the NOT COMPLETED "tail section"
          // AND we only have the "tail" section for the tail section
        else {
            viewHolder.tailButtonsCompleted.setVisibility(View.GONE);

            // if the order status is pending
            if (order.getOrderStatus() == CursusOrder.OrderStatus.Pending) {

                viewHolder.tailButtons.setVisibility(View.VISIBLE);
                viewHolder.placeOrderBackground.setVisibility(View.VISIBLE);
                viewHolder.cancelOrder.setText(R.string.cancel_order);

                // add a touch listener to the snackbar and cancel button
                View.OnClickListener cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleCancelHeldOrder(order.getOrderId(), viewHolder.getAdapterPosition());
                    }
                };
                viewHolder.cancelOrderSnackbar.setOnClickListener(cancelListener);
                viewHolder.cancelOrder.setOnClickListener(cancelListener);

                // add a touch listener to the snackbar and "confirm order" button
                View.OnClickListener confirmOrderListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The POS id is passed as an empty string, and confirmation starts with an
                        // inventory check rather than saving the order directly.
                        confirmPendingOrder(order.getStoreWaypointID(), "", order.getOrderId());
                    }
                };
                viewHolder.placeOrderNow.setOnClickListener(confirmOrderListener);
                viewHolder.placeOrderBackgroundSnackbar.setOnClickListener(confirmOrderListener);
            }
            else {
                viewHolder.tailButtonsCompleted.setVisibility(View.GONE);

                // if the order status is cancelled, show the contact support button
                if (order.getOrderStatus() == CursusOrder.OrderStatus.Cancelled) {
                    viewHolder.tailButtons.setVisibility(View.VISIBLE);
                    viewHolder.placeOrderBackground.setVisibility(View.GONE);
                    viewHolder.cancelOrder.setText(R.string.order_history_contact_grab);

                    // open the Grab support menu
                    viewHolder.cancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleGrabSupport();
                        }
                    });
                }
                else {
                    // Statuses other than Complete, Pending and Cancelled show no tail buttons at
                    // all.
                    viewHolder.tailButtons.setVisibility(View.GONE);
                }
            }

        }
    }

    // on completed orders, set the events to listen for
    private void setTailButtonCompletedEvents(final CursusOrder order, final float rating, final OrderHistoryViewHolder viewHolder) {

        // EMAIL RECEIPT
        viewHolder.emailReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain receipt and the expense copy below use the same request and differ
                // only in the mediaCC flag.
                sendEmailReceipt(order.getOrderId(), false);
            }
        });

        // SUBMIT TO CONCUR
        viewHolder.submitToConcur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the order's own id together with the order, and submitToConcur checks
                // that the two match before posting.
                submitToConcur(order.getOrderId(), viewHolder, order);
            }
        });

        // EXPENSIFY
        viewHolder.submitToExpensify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mediaCC is true here, which also selects the expense-specific confirmation
                // message.
                sendEmailReceipt(order.getOrderId(), true);
            }
        });

        // RATE THIS ORDER -- the layout, rating button and comment all open the rating screen
        viewHolder.rateThisOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three rating controls reopen the rating flow with the rating captured at
                // bind time.
                openRatingActivity(rating, order);
            }
        });
        viewHolder.rateThisOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRatingActivity(rating, order);
            }
        });
        viewHolder.orderComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            openRatingActivity(rating, order);
            }
        });

    }

    /**
     * The receipt goes to the logged-in user's email, and a success alert appears only when the
     * response has no error.
     */
    private void sendEmailReceipt(String orderId, final boolean mediaCC) {

        OrderProvider provider = new OrderProvider();

        // The request runs against the current activity held by the Grab singleton, not against
        // mContext.
        provider.sendOrderConfirmation(Grab.getInstance().getCurrentActivity(), Grab.getLoginManager().getUserEmail(mContext), orderId, mediaCC, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> response) {

                if (response.Error == null) {

                    // if we're sending to media CC, show different alert
                    if (mediaCC) {
                        // The mediaCC flag chooses which confirmation text the alert shows.
                        alertMessage(mContext.getString(R.string.order_confirmation_expensify_emailed));
                    } else {
                        alertMessage(mContext.getString(R.string.order_confirmation_emailed));
                    }
                }
            }
        });



    }

    /**
     * Confirms a held order in two requests: first an inventory check for the store, then, only if
     * that reports no problem, saving the held order as active.
     */
    private void confirmPendingOrder(String storeWaypointId, String posId, final String orderId) {

        POSProvider provider = new POSProvider();

        provider.checkInventoryAvailability(Grab.getInstance().getCurrentActivity(), storeWaypointId, posId, true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> response) {

                if (response.Error == null) {

                    // getString throws JSONException when the key is absent, which leads to the
                    // catch below and the generic failure alert, so a usable inventory response
                    // must carry an "exception" key that is empty when nothing is wrong.
                    try {

                        // we need to check the "exception" key to see if we got an error
                        String errorMessage = response.ResponseObject.getString("exception");

                        // if we got an error message show it and do nothing
                        if (errorMessage != null && errorMessage.compareToIgnoreCase("") != 0) {
                            // Any non-empty exception text is shown as is, and the order is not
                            // confirmed.
                            alertMessage(errorMessage);
                        }
                        else {
                            // if we did not get an error message, confirm the order on the backend
                            OrderProvider provider = new OrderProvider();

                            // Nested in the inventory callback so the save only starts after the
                            // check succeeds; the inner provider is a new instance that hides the
                            // outer variable.
                            provider.SaveHoldOrderToActiveOrder(Grab.getInstance().getCurrentActivity(), Grab.getLoginManager().getUserEmail(mContext), orderId, true, new Procedure<HttpGenericResponse<JSONObject>>() {
                                @Override
                                public void execute(HttpGenericResponse<JSONObject> response) {

                                    if (response.Error == null && response.ResponseObject != null) {
                                        // A missing "success" key counts as false, so it falls to
                                        // the error branch.
                                        if (response.ResponseObject.optBoolean("success", false)) {
                                            // Force an Order update for the fragment.
                                            if (mShowMoreOrdersListener != null) {
                                                // The list refresh is requested before the confirm
                                                // listener runs, and either step is skipped when its
                                                // listener is unset.
                                                mShowMoreOrdersListener.showMoreOrders(true);
                                            }

                                            if (mConfirmPendingOrderListener != null) {
                                                mConfirmPendingOrderListener.confirmPendingOrder();
                                            }
                                        }
                                        else {
                                            // The server's exception text is preferred, and the
                                            // generic failure string is used only when that key is
                                            // absent.
                                            String errorText = response.ResponseObject.optString("exception", mContext.getString(R.string.failed_to_confirm_order));
                                            alertMessage(errorText);
                                        }
                                    }
                                    else {
                                        // Covers both a transport error and a response with no
                                        // body.
                                        alertMessage(mContext.getString(R.string.failed_to_confirm_order));
                                    }
                                }
                            });
                        }
                    }   catch (JSONException e) {
                        alertMessage(mContext.getString(R.string.failed_to_confirm_order));
                    }
                } else {
                    // An error on the inventory request stops the flow before any save is
                    // attempted.
                    alertMessage(mContext.getString(R.string.failed_to_confirm_order));
                }
            }
        });
    }

    private void submitToConcur(final String orderId, final OrderHistoryViewHolder viewHolder, final CursusOrder order) {
        // Requires a logged-in session, otherwise it only shows a prompt. The if statement without
        // braces guards just the post call, which runs when the ids match and the order is not
        // cancelled; String.valueOf turns a null order id into "null" instead of throwing. A null
        // or empty message from the callback is treated as success.
        if (ConcurCursusAPI.getInstance().isLoggedIn()) {
            // Check if we have an order with the orderId specified
            if (String.valueOf(order.getOrderId()).equals(orderId) && !order.isCancelled())

                ConcurCursusAPI.getInstance().postReciept(Grab.getInstance().getCurrentActivity(), order, new ConcurAPICallbacks() {
                    @Override
                    public void finishedCall(String message) {
                        if (message != null && !message.equals("")) {
                            alertMessage(message);
                        } else {
                            alertMessage("Successfully sent receipt to Concur.");
                        }
                    }});
        }
        else {
            alertMessage("Please login to Concur in Settings before using this feature.");
        }
    }

    /**
     * Requests a rating change through the rating change listener, if one is set.
     * @param currentRating User's existing rating.
     * @param order Order object related to this rating.
     */
    protected void openRatingActivity (float currentRating, CursusOrder order) {

        // The float rating is rounded to an int before it is passed on, so 3.6 becomes 4 and 3.4
        // becomes 3.
        if (getRatingChangeListener() != null) {
            getRatingChangeListener().orderRatingChangeRequested(Math.round(currentRating), order);
        }
    }


    private void handleBuyAgain (CursusOrder order) {

        // if a listener exists, call the callback
        if (getOrderBuyAgainListener() != null) {
            // false marks a real reorder, as opposed to continue shopping.
            getOrderBuyAgainListener().orderBuyAgain(order, false);
        }
    }

    private void handleContinueShopping (CursusOrder order) {
        // if a listener exists, call the callback
        if (getOrderBuyAgainListener() != null) {
            // true marks continue shopping, where the order is passed only to identify the store.
            getOrderBuyAgainListener().orderBuyAgain(order, true);
        }
    }

    /**
     * Nothing in this class calls this; it forwards the order to the map listener when one is set.
     */
    protected void handleMapActivityLaunch (CursusOrder order) {

        if (getMapLaunchListener() != null) {
            getMapLaunchListener().launchMapActivity(order);
        }
    }

    /**
     * Opens help either in-app or in a browser, depending on which classes are present in the
     * running app.
     */
    protected void handleGrabSupport () {

        Intent intent;

        // use the in-app help center if it exists, otherwise open the help site
        try {
            // The class is looked up by name so this code links without it; when it is absent, the
            // catch falls back to a help web page opened with ACTION_VIEW.
            Class helpCenterClass = Class.forName("com.welsanix.sky.cursus.utility.GrabHelpCenter");
            intent = new Intent(mContext, helpCenterClass);
        } catch (ClassNotFoundException cnf) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.orderapp.example/"));
        }

        mContext.startActivity(intent);
    }


    /**
     * The rating is rounded to a star count, so 2.5 gives 3. Values that round to 0 or to more
     * than 5 match no case, which leaves the image unchanged.
     */
    private void setRatingButtonImage(float rating, OrderHistoryViewHolder viewHolder) {

        switch (Math.round(rating)) {
            case 1:
                viewHolder.rateThisOrderButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_1_star));
                break;
            case 2:
                viewHolder.rateThisOrderButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_2_star));
                break;
            case 3:
                viewHolder.rateThisOrderButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_3_star));
                break;
            case 4:
                viewHolder.rateThisOrderButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_4_star));
                break;
            case 5:
                viewHolder.rateThisOrderButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_5_star));
                break;
        }
    }

    /**
     * Shows a custom one-button dialog on the current activity rather than on mContext, so it
     * appears above whatever screen is in front.
     */
    protected void alertMessage(String message) {

        LayoutInflater inflater = LayoutInflater.from(Grab.getInstance().getCurrentActivity());
        View alertDialog = inflater.inflate(R.layout.post_webservice_alert_prompt, null);

        // The OKAY button lives in the custom layout rather than in the builder's buttons, so it
        // needs its own dismiss handler below.
        final StyledTextView okatButton = (StyledTextView)alertDialog.findViewById(R.id.okayConfirmation);
        StyledTextView header = (StyledTextView)alertDialog.findViewById(R.id.alertHeader);
        StyledTextView text = (StyledTextView)alertDialog.findViewById(R.id.alertText);

        okatButton.setText("OKAY");
        header.setText("Grab");
        text.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(Grab.getInstance().getCurrentActivity());
        builder.setView(alertDialog);
        // Cancelable, so the back key or a tap outside also dismisses it.
        builder.setCancelable(true);

        // The dialog is created before the click listener is set so the listener can capture it
        // and dismiss it.
        final AlertDialog alert = builder.create();

        okatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }

    public CursusOrderCancelledListener getOrderCancelledListener() {
        return mOrderCancelledListener;
    }

    public void setOrderCancelledListener(CursusOrderCancelledListener orderCancelledListener) {
        this.mOrderCancelledListener = orderCancelledListener;
    }

    public CursusOrderRatingChangeListener getRatingChangeListener() {
        return mRatingChangeListener;
    }

    /**
     * The setter name differs from its getter, getRatingChangeListener.
     */
    public void setOnRatingChangeListener(CursusOrderRatingChangeListener ratingChangeListener) {
        this.mRatingChangeListener = ratingChangeListener;
    }

    public CursusOrderBuyAgainListener getOrderBuyAgainListener() {
        return mOrderBuyAgainListener;
    }

    public void setOrderBuyAgainListener(CursusOrderBuyAgainListener orderBuyAgainListener) {
        this.mOrderBuyAgainListener = orderBuyAgainListener;
    }

    public OrderHistoryFragment.ShowMoreOrdersListener getShowMoreOrdersListener() {
        return mShowMoreOrdersListener;
    }

    /**
     * Set by the host so that confirming a held order can force the list to reload.
     */
    public void setShowMoreOrdersListener(OrderHistoryFragment.ShowMoreOrdersListener showMoreOrdersListener) {
        this.mShowMoreOrdersListener = showMoreOrdersListener;
    }

    public ConfirmPendingOrderListener getConfirmPendingOrderListener() {
        return mConfirmPendingOrderListener;
    }

    /**
     * Notified only after the server reports success for a confirmed held order.
     */
    public void setConfirmPendingOrderListener(ConfirmPendingOrderListener confirmPendingOrderListener) {
        this.mConfirmPendingOrderListener = confirmPendingOrderListener;
    }

    public MapLaunchListener getMapLaunchListener() {return mapLaunchListener;}

    public void setMapLaunchListener(MapLaunchListener launchListener) {this.mapLaunchListener = launchListener;}

    /**
     * Pairs an order with an int view type for subclasses that mix kinds of rows; getItem returns
     * the same order typed as Object.
     */
    protected class HistoryItem {
        CursusOrder order;
        int type;

        public HistoryItem(CursusOrder order, int type) {
            this.type = type;
            this.order = order;
        }

        public Object getItem() {
            return this.order;
        }
        public CursusOrder getOrder() {return order;}
        public int getType() {return type;}

    }

    // Listener for when we update the order rating
    public interface CursusOrderRatingChangeListener {
        /**
         * The int argument receives the rounded rating from openRatingActivity, not an adapter
         * position.
         */
        void orderRatingChangeRequested(int index, CursusOrder order);
    }

    // Listener for when an order is cancelled
    public interface CursusOrderCancelledListener {
        void orderCancelled(int index);
    }

    // Listener for when "Order Again" or "Continue Shopping" is touched
    public interface CursusOrderBuyAgainListener {
        /**
         * The flag is true for the continue-shopping button and false for Buy Again.
         */
        void orderBuyAgain(CursusOrder order, boolean isContinuingShoppingInBuildingOnly);
    }

    // Listener for when reorder/hold is confirmed to have active order
    public interface ConfirmPendingOrderListener {
        /**
         * Takes no arguments; the list refresh happens separately through the show-more listener
         * just before it is called.
         */
        void confirmPendingOrder();
    }

    // Listener for when map button is tapped
    public interface MapLaunchListener {
        /**
         * Receives the order that handleMapActivityLaunch forwards.
         */
        void launchMapActivity(CursusOrder order);
    }
}
