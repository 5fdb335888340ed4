/*
 * Feeds a RecyclerView with one cart: a header row for the store, one row per order item, then a
 * footer with the money totals. updateItemsFromCart turns a GrabCart into a header model, a footer
 * model and a list of item models, and the binding code reads only those three fields. Row
 * position decides the view type: position 0 is the header, the last position is the footer, and
 * each position between them maps to item index position - 1. onCreateViewHolder inflates and
 * styles each kind of row once, and onBindViewHolder fills in the data, so anything set per bind
 * must be set again on every bind because views are recycled.
 */
package com.welsanix.sky.grabsdk;

import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CursusCartItemListAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Item models in cart order; list index i is shown at adapter position i + 1.
     */
    private List<CursusCartItemModel> _OrderItems = Collections.emptyList();
    private CursusCartHeaderModel _HeaderModel = null;
    private CursusCartFooterModel _FooterModel = null;

    /**
     * Click handler given by the owner; it is attached only to the header's add-more view, and
     * every header created shares this one instance.
     */
    private View.OnClickListener _listener = null;

    public interface ClickListener {
        public void addMoreTapped();
    }

    /**
     * The models are built from the cart before the listener is stored; onCreateViewHolder reads
     * _listener later, when the first header view is made.
     */
    public CursusCartItemListAdapter(GrabCart cart, View.OnClickListener Listener) {
        updateItemsFromCart(cart);
        _listener = Listener;
    }

    /**
     * Rebuilds all three models from the cart. A null cart gives an empty item list, so
     * getItemCount returns 2 and only the header and footer show. Nothing here notifies the
     * RecyclerView, so on a live adapter the caller must call notifyDataSetChanged or a similar
     * method before the rows redraw.
     */
    public void updateItemsFromCart(GrabCart cart){
        _HeaderModel = CursusCartHeaderModel.getInstance(cart);
        _FooterModel = CursusCartFooterModel.getInstance(cart);

        if (cart != null) {
            _OrderItems = CursusCartItemModel.getInstance(cart.getOrderItems());
        }
        else {
            _OrderItems = new ArrayList<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;
        View v = null;

        // Styling is applied here, once per created view, not in onBindViewHolder, so a recycled
        // view keeps it.
        switch (viewType)
        {
            case TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cart_header_item, parent, false);
                vh = new CartHeaderVH(v);

                StyledTextView addMoreTextView = (StyledTextView) v.findViewById(R.id.cart_header_add_more);

                // A highlighted color of 0 is treated as no custom style, and the layout's own
                // colors stay.
                if(Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
                    // The add-more view gets a stateful background built from white, the highlight
                    // color and light gray, with 3 dp and 1 dp converted to pixels, so the pixel
                    // sizes follow screen density.
                    addMoreTextView.setBackground(Utils.getButtonBackgroundWithStates(parent.getContext().getResources().getColor(R.color.cursus_white),
                            Grab.getGrabStyles().getGrabHighlightedTextColor(),
                            parent.getContext().getResources().getColor(R.color.background_gray_light),
                            Grab.getGrabStyles().getGrabHighlightedTextColor(),
                            (int) Utils.convertDpToPixel(parent.getContext(), 3),
                            (int) Utils.convertDpToPixel(parent.getContext(), 1)));
                    addMoreTextView.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                }

                addMoreTextView.setOnClickListener(_listener);
                break;

            case TYPE_FOOTER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cart_footer_item, parent, false);
                vh = new CartFooterVH(v);

                CartFooterVH vhFooter = (CartFooterVH) vh;
                // Same rule as the header: 0 means unset. Only the total row is tinted; the other
                // footer rows keep their layout colors.
                if(Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
                    vhFooter.txtTotalHeader.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                    vhFooter.txtTotalValue.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                }
                break;

            case TYPE_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cart_item_with_options, parent, false);
                vh = new CartItemVH(v);
                break;
        }

        // An unknown viewType leaves vh null; only the three codes from getItemViewType reach this
        // method.
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder orderItemsTableViewHolder, int position) {

        // Stays empty unless the footer branch finds a non-US data center, so the disclaimer row
        // is hidden in every other case.
        String discountDisclaimer = "";

        if (orderItemsTableViewHolder instanceof CartHeaderVH) {
            CartHeaderVH vh = (CartHeaderVH) orderItemsTableViewHolder;

            vh.txtAirportIdent.setText(_HeaderModel.getAirport());
            vh.txtNearGate.setText(_HeaderModel.getnearGate());
            vh.txtPrepTime.setText(_HeaderModel.getPrepareTime());
            vh.txtStoreName.setText(_HeaderModel.getStoreName());

        }
        else if (orderItemsTableViewHolder instanceof CartFooterVH) {
            CartFooterVH vh = (CartFooterVH) orderItemsTableViewHolder;

            JSONObject data = null;
            // Any failure reading or parsing the stored "cursus" data leaves data null, and the
            // footer is then laid out as for the US: isPromotionApplied stays false and no
            // disclaimer is shown.
            try {
                data = new JSONObject(CursusData.readFromFile
                                (orderItemsTableViewHolder.itemView.getContext(),
                                        "cursus"));
            } catch (Exception e) {

            }

            // Determine if the current airport is outside of the US (for display VAT amounts)
            boolean isPromotionApplied = false;
            if(data != null){
                JSONObject currentAirport = data.optJSONObject("currentAirport");
                if (currentAirport != null) {
                    // The comparison ignores case, so "us" also counts as US. An airport object
                    // without grabDataCenter yields "" and is therefore treated as outside the US;
                    // only a missing currentAirport object keeps the US layout.
                    if(!currentAirport.optString("grabDataCenter","").equalsIgnoreCase("US")){
                        isPromotionApplied = true;
                        discountDisclaimer = data.optString("euVATDisclaimer","");
                    }
                }
            }

            // Every footer row sets its visibility, and its text when shown, on each bind, because
            // a recycled footer may still carry the previous cart's state.
            if (!_FooterModel.isDiscountZero()) {
                vh.txtDiscountHeader.setVisibility(View.VISIBLE);
                vh.txtDiscountHeader.setText(_FooterModel.getDiscountHeader());
                vh.txtDiscountValue.setVisibility(View.VISIBLE);
                vh.txtDiscountValue.setText(_FooterModel.getDiscount());
            }
            else {
                vh.txtDiscountHeader.setVisibility(View.GONE);
                vh.txtDiscountValue.setVisibility(View.GONE);
            }

            //America Specific
            if (_FooterModel.isSubtotalZero() || (isPromotionApplied && _FooterModel.isDiscountZero()) ) {
                // Reached when the subtotal is zero, or outside the US when there is no discount.
                // Example: a non-US cart with discount 0 and subtotal 10 hides the subtotal, while
                // the same cart with a discount shows it.
                vh.txtSubtotalHeader.setVisibility(View.GONE);
                vh.txtSubtotalValue.setVisibility(View.GONE);
            }
            else {
                vh.txtSubtotalHeader.setVisibility(View.VISIBLE);
                vh.txtSubtotalValue.setVisibility(View.VISIBLE);
                vh.txtSubtotalValue.setText(_FooterModel.getSubtotal());
            }

            //America Specific
            if (_FooterModel.areTaxesZero() || isPromotionApplied) {
                // Outside the US the taxes rows are hidden whatever the tax amount; in the US they
                // show only when taxes are non-zero.
                vh.txtTaxesHeader.setVisibility(View.GONE);
                vh.txtTaxesValue.setVisibility(View.GONE);
            }
            else {
                vh.txtTaxesHeader.setVisibility(View.VISIBLE);
                vh.txtTaxesValue.setVisibility(View.VISIBLE);
                vh.txtTaxesValue.setText(_FooterModel.getTaxes());
            }

            if(!StringHelpers.isNullOrEmpty(discountDisclaimer)){
                vh.txtEU_VATDisclaimer.setText(discountDisclaimer);
                vh.txtEU_VATDisclaimer.setVisibility(View.VISIBLE);
            }
            else{
                vh.txtEU_VATDisclaimer.setVisibility(View.GONE);
            }

            // The total is set on every bind and is never hidden.
            vh.txtTotalValue.setText(_FooterModel.getTotal());

        }
        else if (orderItemsTableViewHolder instanceof CartItemVH) {
            CartItemVH vh = (CartItemVH) orderItemsTableViewHolder;
            // Adapter positions are shifted by one for the header: with 3 items, positions 1, 2
            // and 3 map to indices 0, 1 and 2.
            CursusCartItemModel item = _OrderItems.get(getAdjustedItemPosition(position));

            // getItemTitle must not be null, as the StringBuilder constructor rejects null.
            // Quantity 2, title "Burger" and subtitle "Large" give "2 Burger (Large)"; a quantity
            // of 0 or less adds no prefix, and a null or empty subtitle adds no brackets.
            StringBuilder title = new StringBuilder(item.getItemTitle());
            if (item.getItemQuantity() > 0) {
                title.insert(0, " ");
                title.insert(0, item.getItemQuantity());
            }

            if (!StringHelpers.isNullOrEmpty(item.getItemSubTitle())) {
                title.append(" (" + item.getItemSubTitle() + ")");
            }

            vh.txtTitle.setText(title.toString());
            vh.txtPrice.setText(item.getItemPrice());
            vh.txtSpecialInstructions.setText(item.getItemInstructions());
            // Element 0 of getCompoundDrawables is the left drawable, which the layout must
            // provide or this throws. mutate gives this view its own drawable state, so the gray
            // filter does not spread to other views sharing the same drawable.
            vh.txtSpecialInstructions.getCompoundDrawables()[0].mutate().setColorFilter(
                    orderItemsTableViewHolder.itemView.getResources()
                            .getColor(R.color.grab_text_dark_gray), PorterDuff.Mode.SRC_IN);


            GridLayout.LayoutParams instructionsParams = (GridLayout.LayoutParams) vh.txtSpecialInstructions.getLayoutParams();
            // Options take grid rows 1 to n, so the instructions go on row n + 1, just under the
            // last option; with 2 options they sit on row 3.
            instructionsParams.rowSpec = GridLayout.spec(item.getItemOptionsList().size() + 1);

            // Instructions are hidden when empty and shown otherwise, as a recycled view may
            // have hidden them.
            vh.txtSpecialInstructions.setVisibility(StringHelpers.isNullOrEmpty(item.getItemInstructions()) ? View.GONE : View.VISIBLE);

            // Clears option rows left over from the last bind. The grid keeps its three own
            // children, and removal always takes index 3, the first option view after them.
            int optionViewCount = 3;
            while (vh.itemGrid.getChildCount() > optionViewCount) {
                vh.itemGrid.removeViewAt(optionViewCount);
            }

            // One pass per option model in list order, so choices appear above options.
            for (int i = 0; i < item.getItemOptionsList().size(); i++) {
                //This adds the effect of adding the two row view resources as two child views of the Grid Layout
                ViewGroup itemOptionGroup = (ViewGroup) LayoutInflater.from(orderItemsTableViewHolder.itemView
                        .getContext()).inflate(R.layout.cart_item_option, vh.itemGrid, true);
                //Find the two views in order...

                //Always an even number of views, as two views comprises each option.
                TextView option = (TextView) itemOptionGroup.getChildAt(itemOptionGroup.getChildCount() - 2);
                // inflate with attachToRoot true returns the root, here vh.itemGrid itself, so the
                // last two grid children are the pair just added.
                TextView optionValue = (TextView) itemOptionGroup.getChildAt(itemOptionGroup.getChildCount() - 1);

                option.setText(item.getItemOptionsList().get(i).getItemOptionHeader());
                optionValue.setText(item.getItemOptionsList().get(i).getItemOptionValue());

                // Both views of option i go on row i + 1, leaving row 0 above the first option.
                GridLayout.LayoutParams optionParams = (GridLayout.LayoutParams) option.getLayoutParams();
                optionParams.rowSpec = GridLayout.spec(i + 1);

                GridLayout.LayoutParams optionValueParams = (GridLayout.LayoutParams) optionValue.getLayoutParams();
                optionValueParams.rowSpec = GridLayout.spec(i + 1);
            }
        }
    }

    /**
     * The header is tested before the footer; with an empty list the count is 2 and position 1 is
     * the footer.
     */
    @Override
    public int getItemViewType(int position) {

        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }

        if (isPositionFooter(position)) {
            return TYPE_FOOTER;
        }

        return TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        // The footer sits one past the last item: with 3 items it is at position 4.
        return position == _OrderItems.size() + 1;
    }

    @Override
    public int getItemCount() {
        //This accounts for the header and footer
        return _OrderItems.size() + 2;
    }

    //Used for determining the postion of an order item when taking into account the footer and header.
    //This is necessary because there is a separation between the total item count, and the actual number of items
    private int getAdjustedItemPosition(int position) {
        return position - 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    class CartItemVH extends RecyclerView.ViewHolder {
        CardView itemCardView;
        TextView txtTitle;
        TextView txtPrice;
        GridLayout itemGrid;
        TextView txtSpecialInstructions;

        public CartItemVH(View itemView) {
            super(itemView);

            itemCardView = (CardView) itemView.findViewById(R.id.cart_item_card);
            itemGrid = (GridLayout) itemView.findViewById(R.id.cart_item_grid);
            txtTitle = (TextView) itemView.findViewById(R.id.cart_item_title);
            txtPrice = (TextView) itemView.findViewById(R.id.cart_item_price);
            txtSpecialInstructions = (TextView) itemView.findViewById(R.id.cart_item_special_instructions);
        }

    }

    class CartHeaderVH extends RecyclerView.ViewHolder {
        TextView txtStoreName;
        TextView txtAirportIdent;
        TextView txtPrepTime;
        TextView txtNearGate;

        public CartHeaderVH(View itemView) {
            super(itemView);

            txtStoreName = (TextView) itemView.findViewById(R.id.cart_header_store_name);
            txtAirportIdent = (TextView) itemView.findViewById(R.id.cart_header_airport);
            txtPrepTime = (TextView) itemView.findViewById(R.id.cart_header_prepare_time);
            txtNearGate = (TextView) itemView.findViewById(R.id.cart_header_near_gate);
        }

    }

    /**
     * txtTotalHeader is used only for the highlight color; every other field is filled or hidden
     * on each bind.
     */
    class CartFooterVH extends RecyclerView.ViewHolder {
        TextView txtDiscountHeader;
        TextView txtDiscountValue;
        TextView txtSubtotalHeader;
        TextView txtSubtotalValue;
        TextView txtTaxesHeader;
        TextView txtTaxesValue;
        TextView txtTotalHeader;
        TextView txtTotalValue;
        TextView txtEU_VATDisclaimer;

        public CartFooterVH(View itemView) {
            super(itemView);

            txtDiscountHeader = (TextView) itemView.findViewById(R.id.cart_footer_discount_header);
            txtDiscountValue = (TextView) itemView.findViewById(R.id.cart_footer_discount_value);
            txtSubtotalHeader = (TextView) itemView.findViewById(R.id.cart_footer_subtotal_header);
            txtSubtotalValue = (TextView) itemView.findViewById(R.id.cart_footer_subtotal_value);
            txtTaxesHeader = (TextView) itemView.findViewById(R.id.cart_footer_taxes_header);
            txtTaxesValue = (TextView) itemView.findViewById(R.id.cart_footer_taxes_value);
            txtTotalHeader = (TextView) itemView.findViewById(R.id.cart_footer_total_header);
            txtTotalValue = (TextView) itemView.findViewById(R.id.cart_footer_total_value);
            txtEU_VATDisclaimer = (TextView) itemView.findViewById(R.id.cart_footer_eu_vat_disclaimer);
        }

    }

}
