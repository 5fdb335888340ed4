/*
 * Shows one order as a vertical stack of cards in a RecyclerView: a header at position 0, then one
 * card for each entry of the order's card display order list. getItemViewType turns each position
 * into a view type. onCreateViewHolder inflates the matching layout and attaches styling and click
 * handlers once per holder, and onBindViewHolder then fills that holder from the current order.
 * The order and airport info are shared state read by every bind, and updateOrder replaces both
 * together before redrawing the list. The map card loads a page into a WebView whose JavaScript
 * bridge writes the page width back into its holder, and cancelling a held order goes through
 * OrderProvider and reports to the base adapter's cancel listener.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.util.CursusLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the shared order history adapter, reusing its order card binding and cancellable flag
 * and overriding the parts that differ for this single-order layout.
 */
public class OrderSnackbarAdapter extends OrderHistoryBaseAdapter {

    /**
     * View type ids must stay distinct, because onCreateViewHolder and onBindViewHolder both
     * switch on them to choose a layout and a binder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PREP = 1;
    private static final int TYPE_MSG = 2;
    private static final int TYPE_ORDER = 3;
    private static final int TYPE_HELP = 4;
    private static final int TYPE_TIP_RATING = 5;
    private static final int TYPE_MAP = 6;
    private static final int TYPE_PROMOTION = 7;
    /**
     * Used only at position 0 while the order is Pending; any other status gets TYPE_HEADER there.
     */
    private static final int TYPE_HEADER_PENDING = 8;

    /**
     * The order on display, read on every count, view type and bind call, so it must be non-null
     * once the adapter is attached.
     */
    CursusOrder mCursusOrder;
    /**
     * Airport info for the order, read by checkForEUDisclaimer and isEUDatacenter without a null
     * check.
     */
    GrabOrderAirportInfo mAirportCurrencySymbol;


    public OrderSnackbarAdapter(Context context,
                                CursusOrder goi,
                                GrabOrderAirportInfo airportInfo,
                                boolean isCancellable) {
        // The cancellable flag is passed to the base adapter rather than kept here.
        super(context, isCancellable);
        mCursusOrder = goi;
        mAirportCurrencySymbol = airportInfo;
    }


    /**
     * Replaces the order and the airport info together, then notifies the list so counts, view
     * types and bindings are all recomputed from the new data.
     */
    public void updateOrder(CursusOrder goi,
                            GrabOrderAirportInfo airportInfo) {
        mCursusOrder = goi;
        mAirportCurrencySymbol = airportInfo;
        // A full refresh is needed because a new order can change how many cards there are and
        // which kinds, not just their content.
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder v = null;
        View itemView;

        // Styling and listeners set in this switch run once per holder and stay with it when it is
        // recycled; data for a particular order is applied later in onBindViewHolder.
        switch (viewType) {
            case TYPE_HEADER:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_thankyou, parent, false);

                v = new OrderSnackbarHeaderViewHolder(itemView);
                break;

            case TYPE_HEADER_PENDING:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_pending_header, parent, false);

                v = new OrderSnackbarPendingHeaderViewHolder(itemView);
                break;

            case TYPE_PREP:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_prep_view, parent, false);

                v = new OrderSnackbarPrepViewHolder(itemView);
                break;

            case TYPE_MSG:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_msg_view, parent, false);

                v = new OrderSnackbarMsgViewHolder(itemView);
                break;

            case TYPE_ORDER:
                itemView = inflater.inflate(R.layout.order_history_v3, parent, false);

                // The order card holder is the only one here that also takes the adapter context.
                v = new OrderHistoryViewHolder(itemView, mContext);
                // Applies the wide-card border and margins right after creation, so they are not
                // redone on every bind.
                styleOrderHistoryViewOnCreate((OrderHistoryViewHolder) v);
                break;

            case TYPE_HELP:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_help_view, parent, false);

                v = new OrderSnackbarHelpViewHolder(itemView);
                // The help card's tap handler does not depend on the bound order, so it is
                // attached here once.
                styleOrderSnackbarHelpViewOnCreate((OrderSnackbarHelpViewHolder) v);
                break;

            case TYPE_TIP_RATING:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_rating_view, parent, false);

                v = new OrderSnackbarTipRatingViewHolder(itemView);
                break;

            case TYPE_MAP:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_map_view, parent, false);

                v = new OrderSnackbarMapViewHolder(itemView);
                // WebView settings and the JavaScript bridge are set up once per map holder;
                // loading the page happens in bindOrderSnackbarMapViewHolder.
                styleOrderSnackbarMapViewHolderOnCreate((OrderSnackbarMapViewHolder) v);
                break;

            case TYPE_PROMOTION:
                itemView = inflater.inflate(R.layout.orderhistory_snackbar_promotion_view, parent, false);

                v = new OrderSnackbarPromotionViewHolder(itemView);
                styleOrderSnackbarPromotionViewOnCreate((OrderSnackbarPromotionViewHolder) v);

                break;

        }

        return v;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // Replace the contents of the view with that element
        switch (viewHolder.getItemViewType()) {
            // Every binder reads mCursusOrder directly instead of an item at the position, because
            // all cards describe the same order.
            case TYPE_HEADER:
                bindHeaderView((OrderSnackbarHeaderViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_HEADER_PENDING:
                bindPendingHeaderView((OrderSnackbarPendingHeaderViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_PREP:
                // The prep card has no separate binder; its styling method also fills in its text.
                styleOrderSnackbarPrepViewOnBind((OrderSnackbarPrepViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_MSG:
                bindMsgViewHolder((OrderSnackbarMsgViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_ORDER:
                bindOrderViewHolder((OrderHistoryViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_HELP:
                bindHelpViewHolder((OrderSnackbarHelpViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_PROMOTION:
                bindPromotionViewHolder((OrderSnackbarPromotionViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_MAP:
                bindOrderSnackbarMapViewHolder((OrderSnackbarMapViewHolder) viewHolder, mCursusOrder);
                break;

            case TYPE_TIP_RATING:
                bindOrderSnackbarTipRatingViewHolder((OrderSnackbarTipRatingViewHolder) viewHolder, mCursusOrder);
                break;

        }
    }


    @Override
    public int getItemCount() {
        // The extra item is the header at position 0. For example, a display order list of three
        // cards gives four items, and an empty list gives the header alone.
        return mCursusOrder.getOrderCardDisplayOrder().size() + 1;
    }


    @Override
    public int getItemViewType(int position) {

        // Position 0 never reads the display order list; its header type depends only on the order
        // status.
        if (position == 0) {
            if (mCursusOrder.getOrderStatus() == CursusOrder.OrderStatus.Pending) {
                return TYPE_HEADER_PENDING;
            } else {
                return TYPE_HEADER;
            }
        } else {
            // Positions after the header are shifted by one, so position 1 reads list index 0 and
            // position 3 reads index 2.
            switch (mCursusOrder.getOrderCardDisplayOrder().get(position - 1)) {

                // The active status entry becomes the full order card while the order is Pending,
                // and the prep timeline card for every other status.
                case activeOrderStatus:
                    if (mCursusOrder.getOrderStatus() == CursusOrder.OrderStatus.Pending) {
                        return TYPE_ORDER;
                    } else {
                        return TYPE_PREP;
                    }
                case orderDetail:
                    return TYPE_ORDER;
                case storeMap:
                    return TYPE_MAP;
                case grabMessage:
                    return TYPE_MSG;
                case help:
                    return TYPE_HELP;
                case rating:
                    return TYPE_TIP_RATING;
                case promotion:
                    return TYPE_PROMOTION;
            }
        }

        // Reached only for a list entry that matches none of the cases above.
        return -1;
    }


    /**
    *********************************************************************
    ***************************TOP HEADER********************************
    *********************************************************************
    **/
    class OrderSnackbarHeaderViewHolder extends RecyclerView.ViewHolder {
        StyledTextView thankYouTitle;
        StyledTextView getThankYouSubtitle;


        /**
         * Looks up the title and subtitle once, so binding only has to toggle their visibility.
         */
        public OrderSnackbarHeaderViewHolder(View itemView) {
            super(itemView);

            thankYouTitle = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_thankyou_label);
            getThankYouSubtitle = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_thankyou_sublabel);
        }
    }

    private void bindHeaderView(OrderSnackbarHeaderViewHolder holder,
                                CursusOrder goi) {

        // Pending and Cancelled hide both lines, Placed and Ready show both, and Complete shows
        // the title alone. A status not listed here leaves the visibility the holder already had.
        switch (goi.getOrderStatus()) {
            case Pending:
            case Cancelled:
                holder.thankYouTitle.setVisibility(View.GONE);
                holder.getThankYouSubtitle.setVisibility(View.GONE);
                break;

            case Placed:
            case Ready:
                holder.thankYouTitle.setVisibility(View.VISIBLE);
                holder.getThankYouSubtitle.setVisibility(View.VISIBLE);
                break;

            case Complete:
                holder.thankYouTitle.setVisibility(View.VISIBLE);
                holder.getThankYouSubtitle.setVisibility(View.GONE);
                break;
        }

    }

    /**
     *********************************************************************
     ***************************PENDING HEADER********************************
     *********************************************************************
     **/

    class OrderSnackbarPendingHeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Four lines: store and gate, pickup time, the line built from the pickup and place-order
         * strings, and a disclaimer shown only for orders with multiple locations.
         */
        StyledTextView headerStoreGate, headerPickupTime, headerAfterPlaceNow, headerMultLocationDisclaimer;

        public OrderSnackbarPendingHeaderViewHolder(View itemView) {
            super(itemView);
            headerStoreGate = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_pending_header_store_gate);
            headerPickupTime = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_pending_header_pickup_time);
            headerAfterPlaceNow = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_pending_header_pickup_after_place);
            headerMultLocationDisclaimer = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_pending_header_mult_location_disclaimer);
        }
    }


    private void bindPendingHeaderView(final OrderSnackbarPendingHeaderViewHolder holder,
                                       CursusOrder goi) {

        String storeAtGateFormat, pickupAfterPlaceNow, placeOrderWord;
        int holdTextColor;

        // A styled hold color of 0 counts as unset, so the default color resource is used;
        // bindOrderViewHolder applies the same rule to the cancel button.
        holdTextColor = ((Grab.getGrabStyles().getSnackbarHoldOrderTextColor() != 0) ? Grab.getGrabStyles().getSnackbarHoldOrderTextColor() : mContext.getResources().getColor(R.color.grab_orderhistory_mustardyellow));

        // Orders with multiple locations use a different format string and show the disclaimer.
        // Otherwise the disclaimer is hidden, which matters when a recycled holder last showed it.
        if (goi.hasMultipleLocations()) {
            storeAtGateFormat = mContext.getString(R.string.orderhistory_snackbar_pending_header_store_at_gate_format_w_disclaimer);
            holder.headerMultLocationDisclaimer.setVisibility(View.VISIBLE);
        } else {
            storeAtGateFormat = mContext.getString(R.string.orderhistory_snackbar_pending_header_store_at_gate_format);
            holder.headerMultLocationDisclaimer.setVisibility(View.GONE);
        }
        holder.headerPickupTime.setTextColor(holdTextColor);
        // The pickup time line shows the order's prep time in the hold color.
        holder.headerPickupTime.setText(goi.getStorePrepTime());

        pickupAfterPlaceNow = mContext.getString(R.string.orderhistory_snackbar_pending_header_pickup_after_select);
        placeOrderWord = mContext.getString(R.string.place_order);

        // The format receives the store name and then the nearest gate, and the spans below assume
        // the store name starts at index 0.
        Spannable string = new SpannableString(String.format(storeAtGateFormat, goi.getStoreName(), goi.getNearestGateToStore()));
        // The store name, from index 0 to its length, is both bolded and tinted with the hold
        // color.
        string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, goi.getStoreName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(holdTextColor), 0, goi.getStoreName().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The gate span starts four characters after the store name ends. For example, with a
        // 4-character store name and a 3-character gate it covers indexes 8 to 11.
        string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), goi.getStoreName().length() + 4, goi.getStoreName().length() + 4 + goi.getNearestGateToStore().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers the same range as the bold span above; the two lengths are simply added in the
        // other order.
        string.setSpan(new ForegroundColorSpan(holdTextColor), goi.getStoreName().length() + 4, goi.getNearestGateToStore().length() + 4 + goi.getStoreName().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.headerStoreGate.setText(string);

        // Builds the pickup text, one space, the place-order word and a closing period.
        Spannable string2 = new SpannableString(String.format("%s %s.", pickupAfterPlaceNow, placeOrderWord));
        // The italic range starts at the space and runs over the word and the period. With a
        // 10-character pickup text and an 11-character word, the text is 23 characters long and
        // indexes 10 to 23 are italic.
        string2.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), pickupAfterPlaceNow.length(), pickupAfterPlaceNow.length() + placeOrderWord.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.headerAfterPlaceNow.setText(string2);
    }





    /**
     *********************************************************************
     ***************************ORDER CARD (wide version)********************************
     *********************************************************************
     **/



    private void styleOrderHistoryViewOnCreate(OrderHistoryViewHolder viewHolder) {

        // This method is needed to style the wide version of the order card
        // 1 dp border
        int borderWidth = (int) Utils.convertDpToPixel(mContext, 1); // 1 dp--> px
        // 5 dp radius
        int borderRadius = (int) Utils.convertDpToPixel(mContext, 5); // 5 dp--> px

        // The outer summary view gets a white fill with a border in the regular store text color,
        // drawn with the pixel sizes computed above.
        viewHolder.orderSummaryMain.setBackground(Utils.getBackgroundWithBorderAndRoundedCorners(mContext.getResources().getColor(R.color.cursus_white), mContext.getResources().getColor(R.color.store_text_regular), borderRadius, borderWidth));

        // set a margin of one border width
        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) viewHolder.orderSummaryMainCard.getLayoutParams();
        // Insets the inner card by one border width on every side, so it sits inside the drawn
        // border instead of covering it.
        cardParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
        viewHolder.orderSummaryMainCard.setLayoutParams(cardParams);

        //bit of texting stylings
        int marginSide = Math.round(mContext.getResources().getDimension(R.dimen.order_row_text_margin_side));
        // Both margins come from dimension resources in pixels and are rounded to whole pixels.
        int marginTop = Math.round(mContext.getResources().getDimension(R.dimen.order_history_v3_top_margin_medium));

        //styling for wide card
        viewHolder.storeDetailsView.setPadding(viewHolder.storeDetailsView.getPaddingLeft(), viewHolder.storeDetailsView.getPaddingTop(), viewHolder.storeDetailsView.getPaddingRight(), Math.round(marginTop));
        viewHolder.storeDetailsView.setGravity(Gravity.LEFT);

        // Each of these views must sit in a LinearLayout, since setHorizontalParams casts their
        // layout params to that type.
        setHorizontalParams(viewHolder.storeName, marginSide);
        setHorizontalParams(viewHolder.airport, marginSide);
        setHorizontalParams(viewHolder.terminalName, marginSide);
        setHorizontalParams(viewHolder.orderIds, marginSide);
        setHorizontalParams(viewHolder.orderDate, marginSide);
        setHorizontalParams(viewHolder.orderTime, marginSide);

        // Centers the rejected order title horizontally inside its LinearLayout parent.
        LinearLayout.LayoutParams rejectedOrderTitleParams = (LinearLayout.LayoutParams) viewHolder.rejectedOrderTitle.getLayoutParams();
        rejectedOrderTitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewHolder.rejectedOrderTitle.setLayoutParams(rejectedOrderTitleParams);

    }


    /**
     * Sets equal left and right margins while keeping the view's current top and bottom margins.
     * It then reassigns the params so the layout picks up the change.
     */
    private void setHorizontalParams(View view, int sideMargin) {

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(Math.round(sideMargin), layoutParams.topMargin, Math.round(sideMargin), layoutParams.bottomMargin);
        view.setLayoutParams(layoutParams);
    }


    /**
     * The base class fills the shared order card first; the switch below then adjusts visibilities
     * and text on top of that binding.
     */
    @Override
    protected void bindOrderViewHolder(OrderHistoryViewHolder holder, CursusOrder goi) {

        //call the parent class to handle the common stuff
        super.bindOrderViewHolder(holder, goi);


        // SNACKBAR UNIQUE STUFF TO THE ADAPTER GOES HERE. customize visibilities here as well
        switch (goi.getOrderStatus()) {
            // A held order hides its airport, date, time, ids and regular buttons and shows the
            // snackbar buttons, where the cancel button takes the hold color.
            case Pending:
                holder.airport.setVisibility(View.GONE);
                holder.orderDate.setVisibility(View.GONE);
                holder.orderTime.setVisibility(View.GONE);
                holder.orderIds.setVisibility(View.GONE);
                holder.tailButtons.setVisibility(View.GONE);
                holder.tailButtonsSnackbar.setVisibility(View.VISIBLE);

                // Follows the same zero-means-unset rule as the pending header.
                if (Grab.getGrabStyles().getSnackbarHoldOrderTextColor() != 0) {
                    holder.cancelOrderSnackbar.setTextColor(Grab.getGrabStyles().getSnackbarHoldOrderTextColor());
                } else {
                    holder.cancelOrderSnackbar.setTextColor(mContext.getResources().getColor(R.color.grab_orderhistory_mustardyellow));
                }


                break;

            // Cancelled hides the details and the snackbar buttons but leaves the regular button
            // row as the base binding set it.
            case Cancelled:
                holder.airport.setVisibility(View.GONE);
                holder.orderDate.setVisibility(View.GONE);
                holder.orderTime.setVisibility(View.GONE);
                holder.orderIds.setVisibility(View.GONE);
                holder.tailButtonsSnackbar.setVisibility(View.GONE);
                break;

            case Placed:
                holder.airport.setVisibility(View.GONE);
                holder.orderDate.setVisibility(View.GONE);
                holder.orderTime.setVisibility(View.GONE);
                holder.orderIds.setVisibility(View.VISIBLE);
                holder.tailButtonsSnackbar.setVisibility(View.GONE);
            // Ready has no statements of its own and runs the Complete settings below.
            case Ready:

            case Complete:
                holder.airport.setVisibility(View.GONE);
                holder.orderDate.setVisibility(View.VISIBLE);
                // Joins the date and time with one space into the date line; the separate time
                // line is hidden.
                holder.orderDate.setText(goi.getTransactionDateDisplay() + " " + goi.getTransactionTimeDisplay());
                holder.orderTime.setVisibility(View.GONE);
                holder.orderIds.setVisibility(View.VISIBLE);
                holder.rateThisOrderLayout.setVisibility(View.GONE);
                holder.buyAgain.setVisibility(View.GONE);
                holder.buyAgainDivider.setVisibility(View.GONE);
                holder.tailButtonsSnackbar.setVisibility(View.GONE);
                holder.rateThisOrderLayout.setVisibility(View.GONE);
                holder.rateThisOrderButton.setVisibility(View.GONE);
                holder.orderCommentSeparator.setVisibility(View.GONE);
                holder.orderComment.setVisibility(View.GONE);
                break;

        }

    }


    /**
    *********************************************************************
    ***************************HELP CARD********************************
    *********************************************************************
    **/

    class OrderSnackbarHelpViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout helpMain;
        StyledTextView helpText;

        public OrderSnackbarHelpViewHolder(View itemView) {
            super(itemView);

            helpMain = (RelativeLayout)itemView.findViewById(R.id.orderhistory_snackbar_help_view);

            helpText = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_help_text);
        }
    }

    /**
     * Only the help text changes per bind; the tap handler was attached when the holder was
     * created.
     */
    private void bindHelpViewHolder(OrderSnackbarHelpViewHolder holder,
                                    CursusOrder goi) {

        holder.helpText.setText(goi.getHelpMessage());


    }

    /**
     * Only the promotion message changes per bind; the tap handler was attached when the holder
     * was created.
     */
    private void bindPromotionViewHolder(OrderSnackbarPromotionViewHolder holder,
                                         CursusOrder goi) {

        holder.promotionText.setText(goi.getPromotionMessage());

    }

    private void bindMsgViewHolder(OrderSnackbarMsgViewHolder holder, CursusOrder goi) {
        holder.msgText.setText(goi.getMessage());
    }


    private void styleOrderSnackbarHelpViewOnCreate(OrderSnackbarHelpViewHolder holder) {
        // A tap anywhere on the help card calls the base adapter's handleGrabSupport; the listener
        // never reads the bound order.
        holder.helpMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                handleGrabSupport();


            }
        });
    }

    /**
    *********************************************************************
    ***************************PROMOTION CARD********************************
    *********************************************************************
    **/

    class OrderSnackbarPromotionViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout promotionMain;
        StyledTextView promotionText;

        public OrderSnackbarPromotionViewHolder(View itemView) {
            super(itemView);

            promotionMain = (RelativeLayout)itemView.findViewById(R.id.orderhistory_snackbar_promotion_view);

            promotionText = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_promotion_text);
        }
    }

    private void styleOrderSnackbarPromotionViewOnCreate(OrderSnackbarPromotionViewHolder holder) {
        // A tap on the promotion card starts the invite share screen through handleInviteShare.
        holder.promotionMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                handleInviteShare();
            }
        });
    }

    /**
    *********************************************************************
    ***************************MSG CARD********************************
    *********************************************************************
    **/

    class OrderSnackbarMsgViewHolder extends RecyclerView.ViewHolder {

        StyledTextView msgText;

        public OrderSnackbarMsgViewHolder(View itemView) {
            super(itemView);

            msgText = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_msg_text);
        }
    }



    /**
    *********************************************************************
    ***************************PREP/TIMELINE CARD********************************
    *********************************************************************
    **/

    class OrderSnackbarPrepViewHolder extends RecyclerView.ViewHolder {

        /**
         * Container whose border color shows the current stage of the order.
         */
        ConstraintLayout mainContainer;
        StyledTextView storeTitle;
        StyledTextView airport, gate;
        StyledTextView quotationPrep, quotationReady, quotationComplete;
        /**
         * Image whose drawable level selects the timeline state.
         */
        ImageView timeline;

        /**
         * Three numbered steps. Each has a circle, whose background level and text color mark
         * whether it is current, plus a description.
         */
        StyledTextView stepsCircle1, stepsText1;
        StyledTextView stepsCircle2, stepsText2;
        StyledTextView stepsCircle3, stepsText3;

        public OrderSnackbarPrepViewHolder(View itemView) {
            super(itemView);

            mainContainer = (ConstraintLayout)itemView.findViewById(R.id.order_history_snackbar_timeline);

            storeTitle = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_storename);
            airport = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_airport);
            gate = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_gate);

            quotationPrep = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_quotation_prep);
            quotationReady = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_quotation_ready);
            quotationComplete = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_quotation_complete);

            timeline = (ImageView)itemView.findViewById(R.id.order_history_snackbar_timeline_im);

            stepsCircle1 = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_steps_circle_1);
            stepsText1 = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_steps_text_1);

            stepsCircle2 = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_steps_circle_2);
            stepsText2 = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_steps_text_2);

            stepsCircle3 = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_steps_circle_3);
            stepsText3 = (StyledTextView)itemView.findViewById(R.id.order_history_snackbar_steps_text_3);
        }
    }

    /**
     * Only Ready, Placed and Complete restyle this card; other statuses leave the holder as it
     * was. For Pending orders the card is never shown, because getItemViewType maps the active
     * status to the order card instead.
     */
    private void styleOrderSnackbarPrepViewOnBind(OrderSnackbarPrepViewHolder holder,
                                                  CursusOrder goi) {

        switch (goi.getOrderStatus()) {
            // For Ready the second step is current: circle 2 gets level 2 and the dark colors, the
            // other steps are gray, and only the ready quotation is visible.
            case Ready:
                stylePrepViews(holder,
                        goi,
                        mContext.getResources().getColor(R.color.grab_orderhistory_blue), //mainCardBorder color
                        1, //timeline level
                        0, //circle 1 level
                        2, //circle 2 level
                        0, //circle 3 level
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //step 1 text color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //circle 1 color
                        mContext.getResources().getColor(R.color.cursus_black), //step 2 text color
                        mContext.getResources().getColor(R.color.grab_text_dark_gray), //circle 2 color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //step 3 text color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray)); //circle 3 color

                // INVISIBLE rather than GONE keeps the space of each hidden quotation, so
                // switching between them leaves the surrounding layout in place.
                holder.quotationPrep.setVisibility(View.INVISIBLE);
                holder.quotationReady.setVisibility(View.VISIBLE);
                holder.quotationComplete.setVisibility(View.INVISIBLE);
                break;

            // For Placed the first step is current, with circle level 1 and timeline level 0, and
            // only the preparing quotation shows.
            case Placed:
                //holder statuses
                stylePrepViews(holder,
                        goi,
                        mContext.getResources().getColor(R.color.grab_orderhistory_mustardyellow), //mainCardColor
                        0, //timeline level
                        1, //circle 1 level
                        0, //circle 2 level
                        0, //circle 3 level
                        mContext.getResources().getColor(R.color.cursus_black), //step 1 text color
                        mContext.getResources().getColor(R.color.grab_text_dark_gray), //circle 1 color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //step 2 text color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //circle 2 color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //step 3 text color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray)); //circle 3 color

                holder.quotationPrep.setVisibility(View.VISIBLE);
                holder.quotationReady.setVisibility(View.INVISIBLE);
                holder.quotationComplete.setVisibility(View.INVISIBLE);
                break;

            // For Complete the third step is current, with circle level 3 and timeline level 2,
            // and only the complete quotation shows.
            case Complete:
                stylePrepViews(holder,
                        goi,
                        mContext.getResources().getColor(R.color.grab_orderhistory_darkgreen_ordercomplete), //mainCardColor
                        2, //timeline level
                        0, //circle 1 level
                        0, //circle 2 level
                        3, //circle 3 level
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //step 1 text color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //circle 1 color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //step 2 text color
                        mContext.getResources().getColor(R.color.store_item_unavailable_gray), //circle 2 color
                        mContext.getResources().getColor(R.color.cursus_black), //step 3 text color
                        mContext.getResources().getColor(R.color.grab_text_dark_gray)); //circle 3 color

                holder.quotationPrep.setVisibility(View.INVISIBLE);
                holder.quotationReady.setVisibility(View.INVISIBLE);
                holder.quotationComplete.setVisibility(View.VISIBLE);

                break;

        }
    }

    /**
     * Applies one stage's look to the prep card. The caller supplies the three levels and six
     * colors, so each status differs only in the arguments it passes.
     */
    private void stylePrepViews(OrderSnackbarPrepViewHolder holder,
                                CursusOrder goi,
                                int mainCardBorderColor,
                                int timelineLevel,
                                int circle1Level, int circle2Level, int circle3Level,
                                int circle1TextColor, int circle1Color, int circle2TextColor, int circle2Color, int circle3TextColor, int circle3Color) {

        // 1 dp border
        int borderWidth = (int) Utils.convertDpToPixel(mContext, 1); // 1 dp--> px
        // 5 dp radius
        int borderRadius = (int) Utils.convertDpToPixel(mContext, 5); // 5 dp--> px

        // Uses the same border and corner sizes as the wide order card, but with a border color
        // chosen per stage.
        holder.mainContainer.setBackground(Utils.getBackgroundWithBorderAndRoundedCorners(mContext.getResources().getColor(R.color.cursus_white), mainCardBorderColor, borderRadius, borderWidth));


        holder.storeTitle.setText(goi.getStoreName());
        holder.airport.setText(goi.getAirportIdent());
        holder.gate.setText(goi.getNearestGateToStore());

        // Sets the drawable level on the timeline image and on each circle's background; the level
        // selects which state those drawables show.
        holder.timeline.setImageLevel(timelineLevel);
        holder.stepsCircle1.getBackground().setLevel(circle1Level);
        holder.stepsCircle2.getBackground().setLevel(circle2Level);
        holder.stepsCircle3.getBackground().setLevel(circle3Level);

        String orderWillBe = mContext.getString(R.string.orderhistory_snackbar_order_will_be);
        String readyByFormat = mContext.getString(R.string.orderhistory_snackbar_order_ready_by_format);
        String shouldRecieveNotification = mContext.getString(R.string.orderhistory_snackbar_should_receive_a_notification);

        // The ready time is put into its format string and then bolded between the lead-in text
        // and the notification sentence.
        String tempReadyBy = String.format(readyByFormat, goi.getOrderReadyTimeDisplay());
        //step 1 text
        holder.stepsText1.setText(getPartialBoldSpannable(orderWillBe + " ", tempReadyBy, ". "+shouldRecieveNotification), TextView.BufferType.SPANNABLE);

        holder.stepsText1.setTextColor(circle1TextColor);

        //step 2 text
        String pickupText = mContext.getString(R.string.orderhistory_snackbar_pickup_order_at);
        String tempLocation = goi.getStorePickupLocation();

        // The pickup location is bolded between the pickup text and a closing period.
        holder.stepsText2.setText(getPartialBoldSpannable(pickupText + " ", tempLocation, "."));

        holder.stepsText2.setTextColor(circle2TextColor);

        //step 3 text
        holder.stepsText3.setTextColor(circle3TextColor);


        // Circle colors are set apart from step text colors, so a step's number and its
        // description can take different colors.
        holder.stepsCircle1.setTextColor(circle1Color);
        holder.stepsCircle2.setTextColor(circle2Color);
        holder.stepsCircle3.setTextColor(circle3Color);

    }

    /**
     * Joins three strings and bolds only the middle one. For example, with "Pick up at " (11
     * characters), "Gate B" and ".", the bold range is 11 to 17.
     */
    private Spannable getPartialBoldSpannable(String regularText1, String boldText, String regularText2) {
        Spannable spannable = new SpannableString(regularText1 + boldText + regularText2);
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), regularText1.length(), regularText1.length() + boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }




    /**
    *********************************************************************
    ***************************ORDER MAP CARD********************************
    *********************************************************************
    **/
    private void styleOrderSnackbarMapViewHolderOnCreate(final OrderSnackbarMapViewHolder holder) {

        if (Build.VERSION.SDK_INT >= 21) {
            holder.mapWebView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        WebSettings settings = holder.mapWebView.getSettings();
        // A wide viewport with overview mode lets the page lay out at its own width and start
        // zoomed out to fit the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);

        // javascript - for html map
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        // With the app cache off and LOAD_NO_CACHE, each load fetches the page from the network
        // rather than from a cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposes a JavaScriptInterface tied to this holder to page scripts as window.HTMLOUT; the
        // page-finished handler calls it to report the page width.
        holder.mapWebView.addJavascriptInterface(new JavaScriptInterface(holder), "HTMLOUT");

        holder.mapWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Marks the load complete, so a later bind with the same URL can skip reloading.
                holder.mapWebView.setSuccessfullyLoaded(true);
                int webViewHeight = webView.getContentHeight();
                  /*
                   * return width of element
                   */
                webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('html')[0].scrollWidth);");
                // Scrolls toward the middle, using half of the holder's stored width and half the
                // content height. The stored width starts at 0 and changes only when the bridge
                // reports a value.
                webView.scrollTo(holder.contentWidth / 2, webViewHeight / 2);
            }
        });
    }


    class OrderSnackbarMapViewHolder extends RecyclerView.ViewHolder {

        /**
         * Page width reported through the JavaScript bridge, written by the bridge callback and
         * read when a page finishes loading.
         */
        int contentWidth = 0;

        CardView mapView;
        CustomWebView mapWebView;
        LinearLayout mapMessageView;
        StyledTextView txtStore, txtGate, txtTakeMeThere;
        /**
         * Overlay whose click listener opens the map activity for the bound order.
         */
        FrameLayout touchOverlay;

        public OrderSnackbarMapViewHolder(View itemView) {
            super(itemView);
            mapView = (CardView)itemView.findViewById(R.id.orderhistory_snackbar_map_view);
            mapWebView = (CustomWebView)itemView.findViewById(R.id.orderhistory_snackbar_map_webview);
            mapMessageView = (LinearLayout)itemView.findViewById(R.id.orderhistory_snackbar_map_message_view);
            txtStore = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_map_store);
            txtGate = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_map_gate);
            txtTakeMeThere = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_map_take_me_there);
            touchOverlay = (FrameLayout)itemView.findViewById(R.id.orderhistory_snackbar_map_touch_overlay);
        }
    }

    private void bindOrderSnackbarMapViewHolder(OrderSnackbarMapViewHolder holder,
                                                final CursusOrder goi) {

        // With no map URL the whole card is hidden and nothing is loaded.
        if (StringHelpers.isNullOrEmpty(goi.getLocusLabsUrl())) {
            holder.mapView.setVisibility(View.GONE);

        } else{

            holder.txtStore.setText(goi.getStoreName());
            holder.txtGate.setText(goi.getNearestGateToStore());

            // Reloads only when the WebView has no URL, shows a different one (compared ignoring
            // case), or did not finish its last load. Otherwise a rebind keeps the page already
            // shown.
            if (StringHelpers.isNullOrEmpty(holder.mapWebView.getUrl()) || !holder.mapWebView.getUrl().equalsIgnoreCase(goi.getLocusLabsUrl()) || !holder.mapWebView.isSuccessfullyLoaded()) {
                // Cleared before loading, so only onPageFinished can mark this URL as loaded.
                holder.mapWebView.setSuccessfullyLoaded(false);
                holder.mapWebView.loadUrl(goi.getLocusLabsUrl());
            }

            //handle touches for map.
            holder.touchOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The listener is replaced on each bind, so it captures the order currently
                    // bound to this holder.
                    handleMapActivityLaunch(goi);

                }
            });




            // Shown explicitly because a recycled holder may have been hidden for an earlier order
            // that had no map.
            holder.mapView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Bridge object handed to the WebView. It keeps a reference to one map holder, so a reported
     * width updates that card only.
     */
    private class JavaScriptInterface {

        OrderSnackbarMapViewHolder mapViewHolder;

        public JavaScriptInterface(OrderSnackbarMapViewHolder holder) {
            mapViewHolder = holder;
        }

        /**
         * The annotation makes this method callable from page JavaScript. The width arrives as a
         * string and is parsed as an int, and a null value is ignored.
         */
        @JavascriptInterface
        public void getContentWidth(String value) {
            if (value != null) {
                mapViewHolder.contentWidth = Integer.parseInt(value);
            }
        }

    }






    /**
    *********************************************************************
    ***************************TIP RATING CARD********************************
    *********************************************************************
    **/
    class OrderSnackbarTipRatingViewHolder extends RecyclerView.ViewHolder {

        LinearLayout ratingView;
        StyledTextView txtNeedRate;
        ImageView imgRatingStars;
        ImageView imgDivider;
        StyledTextView txtRateComment;


        public OrderSnackbarTipRatingViewHolder(View itemView) {
            super(itemView);
            ratingView = (LinearLayout)itemView.findViewById(R.id.orderhistory_snackbar_rating_view);
            txtNeedRate = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_rating_text_need_rate);
            imgRatingStars = (ImageView)itemView.findViewById(R.id.orderhistory_snackbar_rating_stars);
            imgDivider = (ImageView)itemView.findViewById(R.id.orderhistory_snackbar_rating_divider);
            txtRateComment = (StyledTextView)itemView.findViewById(R.id.orderhistory_snackbar_rating_comment);
        }
    }

    private void bindOrderSnackbarTipRatingViewHolder(OrderSnackbarTipRatingViewHolder holder,
                                                      final CursusOrder goi) {

        // The listener captures this bind's order and opens the rating screen with its current
        // rating, which is 0 for an order that has not been rated.
        holder.ratingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                float rating = goi.getStoreOrderRatingFloat();
                openRatingActivity(rating, goi);
            }
        });

        // An order counts as rated only when its rating string is non-empty and its float value is
        // not 0; anything else shows the prompt to rate.
        if (!StringHelpers.isNullOrEmpty(goi.getStoreOrderRating()) && goi.getStoreOrderRatingFloat() != 0) {
            //has a rating

            holder.txtNeedRate.setVisibility(View.GONE);
            holder.imgRatingStars.setVisibility(View.VISIBLE);

            // Chooses the star image from the rating rounded to a whole number.
            setRatingButtonImage(goi.getStoreOrderRatingFloat(), holder);

            //see if there is a comment and display, if exists
            if (!StringHelpers.isNullOrEmpty(goi.getStoreOrderComment())) {
                // The divider and the comment are shown together and hidden together.
                holder.imgDivider.setVisibility(View.VISIBLE);
                holder.txtRateComment.setVisibility(View.VISIBLE);
                holder.txtRateComment.setText(goi.getStoreOrderComment());

            } else {
                holder.imgDivider.setVisibility(View.GONE);
                holder.txtRateComment.setVisibility(View.GONE);
            }

        } else {
            //no rating yet
            holder.txtNeedRate.setVisibility(View.VISIBLE);
            // Hides every rated-state view, so a recycled holder shows only the prompt.
            holder.imgRatingStars.setVisibility(View.GONE);
            holder.imgDivider.setVisibility(View.GONE);
            holder.txtRateComment.setVisibility(View.GONE);



        }

    }

    private void setRatingButtonImage(float rating, OrderSnackbarTipRatingViewHolder holder) {

        // Rounds to the nearest whole star, so 3.5 becomes 4 and 2.4 becomes 2. A rounded 0, or
        // any value outside 1 to 5, leaves the current image unchanged.
        switch (Math.round(rating)) {

            case 0:
                break;

            case 1:
                holder.imgRatingStars.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_1_star));

                break;

            case 2:
                holder.imgRatingStars.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_2_star));

                break;

            case 3:
                holder.imgRatingStars.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_3_star));

                break;

            case 4:
                holder.imgRatingStars.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_4_star));

                break;

            case 5:
                holder.imgRatingStars.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oh_rate_5_star));

                break;
        }


    }

    /**
    *********************************************************************
    ***************************ALL OTHER STUFF********************************
    *********************************************************************
    **/
    @Override
    String checkForEUDisclaimer(CursusOrder goi) {
        //returns the airport's EU VAT disclaimer, or an empty string if there is none

        if (!StringHelpers.isNullOrEmpty(mAirportCurrencySymbol.euVATDisclaimer)) {
            // The order argument is not used; the disclaimer comes from the adapter's airport
            // info.
            return mAirportCurrencySymbol.euVATDisclaimer;
        } else {
            return "";
        }
    }

    @Override
    boolean isEUDatacenter(CursusOrder goi) {
        // Also ignores the order and returns the airport's own datacenter flag.
        return mAirportCurrencySymbol.euDataCenter;
    }


    @Override
    void handleCancelHeldOrder(String orderId, final int itemPosition) {
        // The customer action is logged first. Any exception from logging, including from casting
        // the context to FragmentActivity, is caught, so the cancel request is still sent.
        try {
            CursusLog cursusLog = new CursusLog();
            cursusLog.logCustomerAction((FragmentActivity) mContext, "49", "");
        } catch (Exception e) {

        }

        OrderProvider orderProvider = new OrderProvider();

        // Sends the cancel for this order id with the current activity and the logged-in user's
        // email; the callback below handles the result.
        orderProvider.cancelHoldOrder(Grab.getInstance().getCurrentActivity(), Grab.getLoginManager().getUserEmail(mContext), orderId, true, new Procedure<HttpGenericResponse<JSONObject>>() {

            @Override
            public void execute(HttpGenericResponse<JSONObject> response) {

                // A response with no Error can still carry a server exception, so the body is
                // checked before it is treated as success.
                if (response.Error == null) {
                    try {

                        // A body that begins with an "exception" key shows that key's text in an
                        // alert; any other body counts as a successful cancel.
                        if (response.ResponseString.startsWith("{\"exception")) {
                            String exception = response.ResponseObject.getString("exception");

                            alertMessage(exception);
                        } else {
                            if (getOrderCancelledListener() != null) {
                                // Reports the position this method was given; with no listener
                                // set, a successful cancel is silent.
                                getOrderCancelledListener().orderCancelled(itemPosition);
                            }
                        }
                    } catch (JSONException e) {
                        // Reading the exception text failed, so the generic failure message is
                        // shown instead.
                        alertMessage(mContext.getString(R.string.failed_to_cancel_order));
                        return;
                    }

                    return;
                } else {
                    // A request error also shows the generic failure message.
                    alertMessage(mContext.getString(R.string.failed_to_cancel_order));
                    return;
                }

            }
        });
    }


    protected void handleInviteShare() {

        // the invite activity is looked up by name since it lives outside this SDK
        String className = "com.welsanix.sky.cursus.utility.GrabInviteShareActivity";

        try {
            // If the class cannot be found, the ClassNotFoundException ends the method without
            // starting anything.
            Class<?> classToLaunch = Class.forName(className);
            Intent inviteIntent = new Intent(mContext, classToLaunch);

            // The activity is started from the adapter's own context.
            mContext.startActivity(inviteIntent);



        } catch (ClassNotFoundException e) {
            //unable to create the invite class. do nothing.

        }
    }
}
