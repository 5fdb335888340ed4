/*
 * Shows a text-entry dialog with OK and Cancel buttons, and routes its events through small
 * listener classes back to static methods here. createDialog builds the view and attaches
 * OkClickListener, CancelClickListener, InputFocusListener and DialogShowListener. When the dialog
 * is shown, onDialogShown styles the buttons and adds a watcher that enables OK only for non-empty
 * text. OK reports the text through notifyTextEntered and dismisses, but only if a connection
 * check passes and the text is non-empty. Cancel always reports through notifyCancelled and
 * dismisses, and every dismissal also toggles the soft keyboard.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class EnterTextDialogFragment extends BaseDialogFragment {

    public static void showNameDialog(final FragmentManager fm) {
        // Uses the same class-name tag as show below, so a previous dialog registered under that
        // tag can be found before the new one is added.
        dismissPrevious(fm, EnterTextDialogFragment.class.toString());
        final EnterTextDialogFragment dialog = new EnterTextDialogFragment();
        final Bundle data = new Bundle();
        data.putInt("facebook-session", 470139);
        dialog.setArguments(data);
        dialog.show(fm, EnterTextDialogFragment.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_itinerary_name, null);
        final EditText textField = (EditText) view.findViewById(R.id.textET);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

        builder.setPositiveButton(R.string.OK, new OkClickListener(this, textField));
        builder.setNegativeButton(R.string.Cancel, new CancelClickListener(this));

        builder.setView(view);
        builder.setTitle(R.string.Enter_your_coupon_code);
        // The message shown under the title is read from the arguments under this key;
        // Bundle.getString returns null when the key is absent.
        final String text = getArguments().getString("KY_TEXT");
        final AlertDialog dialog = builder.setMessage(text).create();

        textField.setOnFocusChangeListener(new InputFocusListener(dialog));

        // Button wiring waits for the show callback because AlertDialog creates its buttons only
        // when it is shown, so getButton would find nothing before then.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, textField));

        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Any failure here, such as a null activity, is swallowed so that the superclass dismissal
        // below still runs.
        try {
            final InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
        }
        super.onDismiss(dialog);
    }

    static void onOkClicked(EnterTextDialogFragment fragment, EditText textField) {
        // The cast requires the host activity to be a BaseMtripActivity. The text is accepted only
        // when the connection check passes and StringUtils.isEmpty reports it as non-empty;
        // otherwise the method does nothing.
        if (((BaseMtripActivity) fragment.getActivity()).checkConnection(R.string.You_are_not_connected_to_the_Internet)
                && !StringUtils.isEmpty(textField.getText().toString())) {
            notifyTextEntered(fragment, textField.getText().toString());
            fragment.dismiss();
        }
    }

    static void onCancelClicked(EnterTextDialogFragment fragment) {
        notifyCancelled(fragment);
        fragment.dismiss();
    }

    static void showSoftInput(AlertDialog dialog) {
        try {
            // Asks the window to keep the soft keyboard visible; exceptions, such as one from a
            // null window, are ignored.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
        }
    }

    static void onDialogShown(EnterTextDialogFragment fragment, AlertDialog dialog, EditText textField) {
        fragment.styleButtons(dialog);
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The watcher changes the button only after the next edit, not at the moment it is
        // attached.
        textField.addTextChangedListener(new ButtonEnablingTextWatcher(fragment, button));
    }

    public interface ConfirmCallback {
        void onConfirm();
    }
}
