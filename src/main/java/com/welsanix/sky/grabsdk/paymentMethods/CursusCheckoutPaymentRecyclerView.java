/*
 * Adapter that turns a list of CheckoutCardOptionsItem into header, card and footer rows.
 * getItemViewType maps each item's options type to 1, 2 or 3. onCreateViewHolder uses that number
 * to choose a layout and passes it on so the holder looks up the matching views. onBindViewHolder
 * fills card rows with their selection state, icon and texts, and switches the footer between an
 * add-promo link and an applied-promo block. The click listener is handed to each holder when it
 * is created, so it should be set before rows are first built.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welsanix.sky.grabsdk.R;

import java.util.Collections;
import java.util.List;

public class CursusCheckoutPaymentRecyclerView extends RecyclerView.Adapter<CursusCheckoutPaymentOptionsViewHolder> {

    /**
     * Starts empty so getItemCount is 0 until the constructor or updateListData supplies a list.
     */
    private List<CheckoutCardOptionsItem> list = Collections.emptyList();
    private Context mContext;
    private LayoutInflater inflanter;
    /**
     * Copied into each holder at creation; calling setClickListner later does not reach holders
     * that already exist.
     */
    private CursusCheckoutPaymentOptionsViewHolder.ClickListner mClickListner;

    public CursusCheckoutPaymentRecyclerView(Context context, List<CheckoutCardOptionsItem> list) {
        this.list = list;
        this.mContext = context;
        inflanter = LayoutInflater.from(mContext);
    }

    public void setClickListner(CursusCheckoutPaymentOptionsViewHolder.ClickListner mClickListner) {
        this.mClickListner = mClickListner;
    }

    /**
     * Only swaps the backing list; rows change on screen once the RecyclerView is notified of the
     * change.
     */
    public void updateListData(List<CheckoutCardOptionsItem> list) {
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // These numbers must match the holder constructor's switch and onCreateViewHolder: 1
        // header, 2 card, 3 footer.
        int viewType = 0;

        switch (list.get(position).getCardOptionsType()) {
            case HEADER:
                viewType = 1;
                break;
            case CARD:
                viewType = 2;
                break;
            case FOOTER:
                viewType = 3;
                break;
        }
        return viewType;
    }

    @Override
    public CursusCheckoutPaymentOptionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case 1:// HEADER
                view = inflanter.inflate(R.layout.creditcard_checkout_header, parent, false);
                break;
            case 2:// CARD
                view = inflanter.inflate(R.layout.creditcard_checkout_view, parent, false);
                break;
            case 3:// FOOTER
                view = inflanter.inflate(R.layout.creditcard_checkout_footer, parent, false);
                break;
            default:
                view = inflanter.inflate(R.layout.creditcard_checkout_view, parent, false);
        }
        return new CursusCheckoutPaymentOptionsViewHolder(mContext, view, viewType, mClickListner);
    }

    @Override
    public void onBindViewHolder(CursusCheckoutPaymentOptionsViewHolder holder, int position) {
        CheckoutCardOptionsItem item = list.get(position);

        switch (item.getCardOptionsType()) {
            case HEADER:
                break;
            case CARD:

                // Both branches set the background and the check state because holders are
                // recycled; without the else, a reused row could keep another card's highlight.
                if (item.isSelected()) {// Highlight selected card
                    holder.getRowSelectableArea().setBackgroundColor(mContext.getResources().getColor(R.color.cursus_white));
                    holder.getCheckBoxArea().setChecked(true);

                } else {// Unhighlight others
                    holder.getRowSelectableArea().setBackgroundColor(mContext.getResources().getColor(R.color.grab_row_background_color));
                    holder.getCheckBoxArea().setChecked(false);
                }

                // The value is a drawable resource id; 0 or less hides the icon instead of showing
                // an empty image.
                if (item.getCardImage() > 0) {
                    holder.getCardImage().setVisibility(View.VISIBLE);
                    holder.getCardImage().setImageResource(item.getCardImage());
                } else {
                    holder.getCardImage().setVisibility(View.GONE);
                }

                holder.getCardName().setText(item.getCardType());
                holder.getCardNickName().setText(item.getCardNickName());
                holder.getCardNumber().setText(item.getCardNumber());
                holder.getCardExpirationDate().setText(item.getCardExpirationDateString());
                break;
            case FOOTER:
                // The rewards-miles link is hidden on every footer bind.
                holder.getRewardMilesAccount().setVisibility(View.GONE);

                // A non-empty description shows the heading, amount and remove link and hides
                // add-promo; null or "" does the reverse. Each branch sets all four visibilities
                // so a recycled footer never keeps the previous state.
                if(item.getGrabPromotionDescription() != null && item.getGrabPromotionDescription().length() > 0){
                    holder.getAddPromoCode().setVisibility(View.GONE);

                    holder.getPromoHeading().setVisibility(View.VISIBLE);
                    holder.getPromoAmount().setVisibility(View.VISIBLE);
                    holder.getRemoveDiscount().setVisibility(View.VISIBLE);

                    holder.getPromoHeading().setText(item.getGrabPromotionDescription());
                    holder.getPromoAmount().setText(item.getGrabPromotionFormattedAmount());
                }else{
                    holder.getAddPromoCode().setVisibility(View.VISIBLE);

                    holder.getPromoHeading().setVisibility(View.GONE);
                    holder.getPromoAmount().setVisibility(View.GONE);
                    holder.getRemoveDiscount().setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        // Read from the current list, so after updateListData the count follows the new list.
        return list.size();
    }
}
