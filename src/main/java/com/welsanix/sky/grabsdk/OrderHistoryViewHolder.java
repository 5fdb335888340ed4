/*
 * Holds references to every view of one order-history row so the adapter can fill rows without
 * repeated lookups, and tints the row's action controls once at construction. The constructor
 * binds each field by id from the inflated row view. It then colors the buy-again, cancel,
 * email-receipt and two submit labels and the two place-order backgrounds with the highlighted
 * color from the style settings. When that color is 0, it falls back to the primaryColor_green
 * resource.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

class OrderHistoryViewHolder extends RecyclerView.ViewHolder {
    /**
     * Order header: the card, the order ids and the store, terminal, airport, date and time
     * labels.
     */
    LinearLayout orderSummaryMain;
    CardView orderSummaryMainCard;
    StyledTextView orderIds;
    LinearLayout storeDetailsView;
    /**
     * Rejected-order views: this title, plus rejectOrderDivider and rejectOrderMsg further down.
     */
    StyledTextView rejectedOrderTitle;
    StyledTextView storeName;
    StyledTextView terminalName;
    StyledTextView airport;
    StyledTextView orderDate;
    StyledTextView orderTime;
    LinearLayout orderItems;
    /**
     * Price breakdown block: discount, subtotal, taxes and total values with their labels, and a
     * disclaimer line.
     */
    View priceBreakdownView;
    StyledTextView discountAmount;
    StyledTextView discountLabel;
    StyledTextView subtotalLabel;
    StyledTextView subtotalPrice;
    StyledTextView taxesLabel;
    StyledTextView taxes;
    StyledTextView totalPrice;
    StyledTextView euVATDisclaimer;
    View rejectOrderDivider;
    StyledTextView rejectOrderMsg;
    /**
     * Place-order background and cancel label; the constructor tints both.
     */
    LinearLayout placeOrderBackground;
    StyledTextView placeOrderNow;
    StyledTextView cancelOrder;
    LinearLayout tailButtons;

    /**
     * Tail action labels; buyAgain, emailReceipt and the two submit labels all get the highlight
     * color, while buyAgainDivider keeps its layout styling.
     */
    StyledTextView buyAgain;
    ImageView buyAgainDivider;
    StyledTextView emailReceipt;

    StyledTextView submitToConcur;
    StyledTextView submitToExpensify;

    StyledTextView rateThisOrder;
    LinearLayout rateThisOrderLayout;
    ImageButton rateThisOrderButton;

    View orderCommentSeparator;
    StyledTextView orderComment;

    /**
     * Alternate tail containers. The snackbar variant repeats the place-order and cancel controls,
     * and its place-order background is tinted like the main one, while cancelOrderSnackbar keeps
     * its layout color.
     */
    LinearLayout tailButtonsCompleted;
    LinearLayout tailButtonsSnackbar;
    LinearLayout placeOrderBackgroundSnackbar;

    StyledTextView placeOrderNowSnackbar;
    StyledTextView cancelOrderSnackbar;

    /**
     * The context is used only for the fallback color resource. Every view styled below must exist
     * in the row layout; otherwise findViewById returns null and the constructor throws a
     * NullPointerException. Each cast likewise needs the layout to declare that view type.
     */
    public OrderHistoryViewHolder(View itemView, Context context) {
        super(itemView);

        orderSummaryMain = (LinearLayout) itemView.findViewById(R.id.order_history_order_summary_main);
        orderSummaryMainCard = (CardView) itemView.findViewById(R.id.order_history_order_summary_main_card);
        orderIds = (StyledTextView) itemView.findViewById(R.id.order_history_orderid);
        storeDetailsView = (LinearLayout) itemView.findViewById(R.id.order_history_store_details);
        rejectedOrderTitle = (StyledTextView) itemView.findViewById(R.id.order_history_rejected_title);
        storeName = (StyledTextView) itemView.findViewById(R.id.order_history_store_name);
        airport = (StyledTextView) itemView.findViewById(R.id.order_history_airport);
        orderDate = (StyledTextView) itemView.findViewById(R.id.order_history_order_date);
        terminalName = (StyledTextView) itemView.findViewById(R.id.order_history_terminal_name);
        orderTime = (StyledTextView) itemView.findViewById(R.id.order_history_order_time);
        orderItems = (LinearLayout) itemView.findViewById(R.id.order_history_llOrderItems);
        priceBreakdownView = itemView.findViewById(R.id.order_history_price_breakdown);
        discountAmount = (StyledTextView) itemView.findViewById(R.id.order_history_discount_price);
        discountLabel = (StyledTextView) itemView.findViewById(R.id.order_history_discount_label);
        subtotalLabel = (StyledTextView) itemView.findViewById(R.id.order_history_subtotal_label);
        subtotalPrice = (StyledTextView) itemView.findViewById(R.id.order_history_sub_total_price);
        taxes = (StyledTextView) itemView.findViewById(R.id.order_history_taxes);
        taxesLabel = (StyledTextView) itemView.findViewById(R.id.order_history_taxes_label);
        totalPrice = (StyledTextView) itemView.findViewById(R.id.order_history_total_price);
        euVATDisclaimer = (StyledTextView) itemView.findViewById(R.id.order_history_euVATDisclaimer);
        rejectOrderDivider = itemView.findViewById(R.id.order_history_rejected_order_divider);
        rejectOrderMsg = (StyledTextView) itemView.findViewById(R.id.order_history_rejected_order_message);
        placeOrderBackground = (LinearLayout) itemView.findViewById(R.id.order_history_place_order_background);
        placeOrderNow = (StyledTextView) itemView.findViewById(R.id.order_history_place_hold_order);
        cancelOrder = (StyledTextView) itemView.findViewById(R.id.order_history_cancel_order);
        buyAgain = (StyledTextView) itemView.findViewById(R.id.order_history_buy_again);
        buyAgainDivider = (ImageView) itemView.findViewById(R.id.order_history_buy_again_divider);
        emailReceipt = (StyledTextView) itemView.findViewById(R.id.order_history_email_receipt);

        submitToConcur = (StyledTextView) itemView.findViewById(R.id.order_history_submit_concur);
        submitToExpensify = (StyledTextView) itemView.findViewById(R.id.order_history_submit_expensify);

        rateThisOrder = (StyledTextView) itemView.findViewById(R.id.order_history_rate_order);
        rateThisOrderLayout = (LinearLayout) itemView.findViewById(R.id.order_history_rate_order_layout);
        // Set in code so the whole rating row can receive taps, whatever the layout file declares.
        rateThisOrderLayout.setClickable(true);
        rateThisOrderButton = (ImageButton) itemView.findViewById(R.id.order_history_rate_order_btn);

        orderCommentSeparator = itemView.findViewById(R.id.order_history_order_comment_separator);
        orderComment = (StyledTextView) itemView.findViewById(R.id.order_history_order_comment);
        tailButtons = (LinearLayout) itemView.findViewById(R.id.order_history_tail);
        tailButtonsCompleted = (LinearLayout) itemView.findViewById(R.id.order_history_completed_tail_buttons);
        tailButtonsSnackbar = (LinearLayout) itemView.findViewById(R.id.order_history_snackbar_tail);
        placeOrderBackgroundSnackbar = (LinearLayout) itemView.findViewById(R.id.order_history_snackbar_place_order_background);
        placeOrderNowSnackbar = (StyledTextView) itemView.findViewById(R.id.order_history_snackbar_place_hold_order);
        cancelOrderSnackbar = (StyledTextView) itemView.findViewById(R.id.order_history_snackbar_cancel_order);

        // A color of 0 counts as not configured, so a fully transparent highlight cannot be
        // chosen; any other value is applied as given.
        if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
            buyAgain.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
            placeOrderBackground.setBackgroundColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
            placeOrderBackgroundSnackbar.setBackgroundColor(Grab.getGrabStyles().getGrabHighlightedTextColor());

            cancelOrder.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
            submitToConcur.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
            emailReceipt.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
            submitToExpensify.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
        } else {
            buyAgain.setTextColor(context.getResources().getColor(R.color.primaryColor_green));
            placeOrderBackground.setBackgroundColor(context.getResources().getColor(R.color.primaryColor_green));
            cancelOrder.setTextColor(context.getResources().getColor(R.color.primaryColor_green));
            submitToConcur.setTextColor(context.getResources().getColor(R.color.primaryColor_green));
            emailReceipt.setTextColor(context.getResources().getColor(R.color.primaryColor_green));
            submitToExpensify.setTextColor(context.getResources().getColor(R.color.primaryColor_green));
            placeOrderBackgroundSnackbar.setBackgroundColor(context.getResources().getColor(R.color.primaryColor_green));
        }
    }

}
