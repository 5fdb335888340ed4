/*
 * Renders payment card entries for a spinner, both the collapsed selection and each drop-down row.
 * Each call inflates a new row, takes the model at that position, and fills a card logo, a name, a
 * card type and a masked number. The two methods differ only in the layout they inflate.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CursusTippingSpinnerAdapter extends ArrayAdapter<CursusTippingSpinnerModel> {
    private Activity activity;
    /**
     * Holds the same list given to the base adapter; it is untyped, so each element is cast to
     * CursusTippingSpinnerModel on read.
     */
    private ArrayList data;
    public  Resources res;
    LayoutInflater inflater;
    /*************  Adapter Constructor *****************/
    public CursusTippingSpinnerAdapter(CursusTippingActivity activitySpinner, int textViewResourceId, ArrayList objects, Resources resLocal) {
        super(activitySpinner, textViewResourceId, objects);
        /********** Take passed values **********/
        activity = activitySpinner;
        // The constructor takes a CursusTippingActivity, so the adapter can only be built from
        // that screen.
        data     = objects;
        res = resLocal;

        /***********  Layout inflater for the spinner rows **********/
         inflater =  ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so a fresh row is inflated on every call; with a null parent
        // the root's layout parameters from XML are not applied.
        View row = inflater.inflate(R.layout.cursus_tipping_spinner_item, null,false);
        /***** Get each Model object from Arraylist ********/
        CursusTippingSpinnerModel tmpModel = (CursusTippingSpinnerModel) data.get(position);
        ImageView cardLogo = (ImageView) row.findViewById(R.id.tipping_body_spinner_card_logo);
        TextView cardName = (TextView) row.findViewById(R.id.tipping_body_spinner_card_name);
        TextView cardType = (TextView) row.findViewById(R.id.tipping_body_spinner_card_type);
        TextView cardLast4 = (TextView) row.findViewById(R.id.tipping_body_spinner_card_last4);
        if (cardLogo != null) {
            // The logo is chosen from the masked card number; a non-positive id leaves whatever
            // image the layout defines.
            int logoId = CardUtil.getCardDrawableId(tmpModel.CardMaskedNumber);
            if (logoId > 0) {
                cardLogo.setImageResource(logoId);
            }
        }
        if (cardName != null) {
            // A null or empty card name falls back to the generic name string.
            if (StringHelpers.isNullOrEmpty(tmpModel.CardName)) {
                cardName.setText(R.string.tipping_body_card_name);
            } else {
                cardName.setText(tmpModel.CardName);
            }
        }
        // Unlike the logo and name views, these two are not null-checked, so both layouts must
        // contain these ids.
        cardType.setText(tmpModel.CardType);
        cardLast4.setText(tmpModel.maskedCardNumber());
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed view uses its own layout but fills it exactly as getDropDownView does.
        View row = inflater.inflate(R.layout.cursus_tipping_spinner, null,false);
        /***** Get each Model object from Arraylist ********/
        CursusTippingSpinnerModel tmpModel = (CursusTippingSpinnerModel) data.get(position);
        ImageView cardLogo = (ImageView) row.findViewById(R.id.tipping_body_spinner_card_logo);
        TextView cardName = (TextView) row.findViewById(R.id.tipping_body_spinner_card_name);
        TextView cardType = (TextView) row.findViewById(R.id.tipping_body_spinner_card_type);
        TextView cardLast4 = (TextView) row.findViewById(R.id.tipping_body_spinner_card_last4);
        if (cardLogo != null) {
            int logoId = CardUtil.getCardDrawableId(tmpModel.CardMaskedNumber);
            if (logoId > 0) {
                cardLogo.setImageResource(logoId);
            }
        }
        if (cardName != null) {
            if (StringHelpers.isNullOrEmpty(tmpModel.CardName)) {
                cardName.setText(R.string.tipping_body_card_name);
            } else {
                cardName.setText(tmpModel.CardName);
            }
        }
        cardType.setText(tmpModel.CardType);
        cardLast4.setText(tmpModel.maskedCardNumber());
        return row;
    }
}
