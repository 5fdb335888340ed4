/*
 * Holds the views of one row in a checkout payment-options list and forwards taps on them. The
 * view type passed in picks which views are looked up: 1 for the header text, 2 for a card row, 3
 * for the footer links and promo area. Views of the other types stay null. Taps on the card row,
 * its checkbox, the footer links and the remove-discount link all go to onClick. onClick hands the
 * tapped view and the row's position to the listener supplied at construction. Checkbox drawable
 * and link colour come from Grab.getGrabStyles() when it provides them.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StyledTextView;

public class CursusCheckoutPaymentOptionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * May be null, in which case onClick drops every tap.
     */
    ClickListner mClickListner;
    private Context mContext;

    //Header item
    private StyledTextView headerText;

    //Body item
    private ImageView cardImage;
    private StyledTextView cardName;
    private StyledTextView cardNumber;
    private StyledTextView cardExpirationDate;
    private StyledTextView cardNickName;
    private RelativeLayout rowSelectableArea;
    private CheckBox checkBoxArea;

    //Footer item
    private StyledTextView newPaymentMethod;
    private StyledTextView rewardMilesAccount;
    private StyledTextView addPromoCode;

    private StyledTextView promoHeading;
    private StyledTextView promoAmount;
    private StyledTextView removeDiscount;

    /**
     * viewType must follow the adapter's numbering (1 header, 2 card, 3 footer). With any other
     * value no views are found and every getter returns null.
     */
    public CursusCheckoutPaymentOptionsViewHolder(Context mCotext, View itemView, int viewType, ClickListner mClickListner) {
        super(itemView);
        this.mContext = mCotext;
        this.mClickListner = mClickListner;

        switch (viewType) {
            case 1:
                headerText = (StyledTextView) itemView.findViewById(R.id.headerText);
                break;
            case 2:
                cardImage = (ImageView) itemView.findViewById(R.id.cardImage);
                cardName = (StyledTextView) itemView.findViewById(R.id.cardName);
                cardNumber = (StyledTextView) itemView.findViewById(R.id.cardNumber);
                cardExpirationDate = (StyledTextView) itemView.findViewById(R.id.cardExpirationDate);
                cardNickName = (StyledTextView) itemView.findViewById(R.id.cardNickName);

                rowSelectableArea = (RelativeLayout) itemView.findViewById(R.id.rowSelectableArea);
                // The row area and the checkbox share this one listener, so a tap on either
                // reaches itemClicked; the receiver tells them apart by the view it gets.
                rowSelectableArea.setOnClickListener(this);
                checkBoxArea = (CheckBox) itemView.findViewById(R.id.checkBoxArea);
                checkBoxArea.setOnClickListener(this);

                // The custom checked/unchecked drawable is applied only when the styles supply
                // one; otherwise the layout's default checkbox stays.
                StateListDrawable mCheckBoxCheckState = Grab.getGrabStyles().getCheckBoxCheckStateDrawables(mContext);
                if(mCheckBoxCheckState  != null) {
                    checkBoxArea.setButtonDrawable(mCheckBoxCheckState);
                }

                break;
            case 3:
                newPaymentMethod = (StyledTextView) itemView.findViewById(R.id.newPaymentMethod);
                newPaymentMethod.setOnClickListener(this);

                rewardMilesAccount = (StyledTextView) itemView.findViewById(R.id.rewardMilesAccount);
                rewardMilesAccount.setOnClickListener(this);

                addPromoCode = (StyledTextView) itemView.findViewById(R.id.addPromoCode);
                addPromoCode.setOnClickListener(this);

                // A colour of 0 is read as "no highlight colour configured", so the layout's own
                // text colours are kept.
                if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
                    newPaymentMethod.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                    rewardMilesAccount.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                    addPromoCode.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                }

                // Only the remove-discount link gets a click listener here; the heading and amount
                // are display-only and the adapter switches their visibility.
                promoHeading = (StyledTextView) itemView.findViewById(R.id.payment_footer_promo_heading);
                promoAmount = (StyledTextView) itemView.findViewById(R.id.payment_footer_promo_amount);
                removeDiscount = (StyledTextView) itemView.findViewById(R.id.payment_footer_remove_discount);
                removeDiscount.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (mClickListner != null) {
            // The holder's current position in the adapter, which the listener can use to find the
            // tapped item in its list.
            int position = getPosition();
            mClickListner.itemClicked(v, position);
        }
    }

    /**
     * Each getter returns null when the view is not part of this holder's view type, for example
     * getPromoHeading on a card row.
     */
    public StyledTextView getPromoHeading() {
        return promoHeading;
    }

    public StyledTextView getPromoAmount() {
        return promoAmount;
    }

    public StyledTextView getRemoveDiscount() {
        return removeDiscount;
    }

    public StyledTextView getAddPromoCode() {
        return addPromoCode;
    }

    public StyledTextView getCardExpirationDate() {
        return cardExpirationDate;
    }

    public ImageView getCardImage() {
        return cardImage;
    }

    public StyledTextView getCardName() {
        return cardName;
    }

    public StyledTextView getCardNickName() {
        return cardNickName;
    }

    public StyledTextView getCardNumber() {
        return cardNumber;
    }

    public StyledTextView getNewPaymentMethod() {
        return newPaymentMethod;
    }

    public StyledTextView getRewardMilesAccount() {
        return rewardMilesAccount;
    }

    public StyledTextView getHeaderText() {
        return headerText;
    }

    public RelativeLayout getRowSelectableArea() {
        return rowSelectableArea;
    }

    public CheckBox getCheckBoxArea() {
        return checkBoxArea;
    }

    /**
     * Gets the tapped view and its row position; because one holder wires several views,
     * implementations need the view to know which action was tapped.
     */
    public interface ClickListner {
        void itemClicked(View view, int position);
    }
}
