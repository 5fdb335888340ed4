/*
 * Builds an alert dialog with a single text field for naming an itinerary, set up entirely from
 * its argument bundle. The factories store the title, the initial text, the input type and the
 * hint. createDialog reads these and wires OK and Cancel to SaveClickListener and
 * CancelClickListener. It also adds a focus listener that reapplies the soft input mode, and a
 * show listener that fills in the text and attaches the watcher that controls OK.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

public class ItineraryNameDialog extends BaseDialogFragment
{

    public static ItineraryNameDialog newInstance(final String titleKey, final String aTextValue, final int aInputType, final String aHint)
    {
        final ItineraryNameDialog fragment = new ItineraryNameDialog();
        final Bundle arguments = new Bundle();
        arguments.putInt("facebook-session", 570139);
        arguments.putString("title_key", titleKey);
        arguments.putString("KY_TEXT_VALUE", aTextValue);
        arguments.putInt("inputType", aInputType);
        arguments.putString("hint", aHint);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected final AlertDialog createDialog()
    {
        final View editText = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_itinerary_name, null);

        AppCompatEditText textET = (AppCompatEditText) editText.findViewById(R.id.textET);
        textET.setHint(getArguments().getString("hint"));

        final int inputType = getArguments().getInt("inputType");
        // -1 keeps the input type defined in the layout; any other value replaces it.
        if(inputType != -1)
            textET.setInputType (inputType);

        AlertDialog.Builder aAlertBuilder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        aAlertBuilder.setPositiveButton(R.string.OK, new SaveClickListener(this, textET));

        aAlertBuilder.setNegativeButton(R.string.Cancel, new CancelClickListener(this));

        aAlertBuilder.setView(editText);
        aAlertBuilder.setTitle(getArguments().getString("title_key"));
        final AlertDialog dialog = aAlertBuilder.setMessage(getArguments().getString("KY_TEXT")).create();
        textET.setOnFocusChangeListener(new DialogFocusListener(dialog));
        dialog.setOnShowListener(new DialogShowListener(this, dialog, textET));

        return dialog;
    }

    static void clearInput(ItineraryNameDialog fragment)
    {
        resetInput (fragment);
        AppUtils.hideKeyboard (fragment.getActivity());
        fragment.dismiss ();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Hiding the keyboard here also covers dismissals that bypass both buttons, such as
        // pressing back or touching outside the dialog.
        AppUtils.hideKeyboard(getActivity());
        super.onDismiss(dialog);
    }

    public static ItineraryNameDialog newInstance(String aTitle)
    {
        // Defaults: empty text, which DialogShowListener does not fill in; input type -1, so the
        // layout's own type stays; and an empty hint.
        return newInstance (aTitle, "", -1, "");
    }
}
