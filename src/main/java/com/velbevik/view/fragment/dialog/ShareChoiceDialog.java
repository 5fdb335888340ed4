/*
 * Shows a list dialog of three share options. ShareChoiceClickListener forwards each tap as the
 * item index to whichever host implements Listener.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;

public class ShareChoiceDialog extends BaseDialogFragment {

    /**
     * Any dialog already shown under this class's toString tag is removed first, so repeated calls
     * leave a single copy on screen.
     */
    public static void show(final FragmentManager fm, final int messageID) {
        removeFragmentByTag(fm, ShareChoiceDialog.class.toString());

        final ShareChoiceDialog dialog = new ShareChoiceDialog();
        final Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        args.putInt("mess", messageID);
        dialog.setArguments(args);
        dialog.show(fm, ShareChoiceDialog.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

        // Item order sets the index that listeners receive: 0 for email, 1 for message, 2 for add
        // to calendar.
        builder.setItems(new CharSequence[] { getString(R.string.Email), getString(R.string.Message),
                getString(R.string.Add_to_calendar) }, new ShareChoiceClickListener(this));

        AlertDialog sharingDialog = builder.create();
        sharingDialog.setOnShowListener(new ShareChoiceShowListener(this, sharingDialog));
        return sharingDialog;
    }

    /**
     * Implemented by the host activity or parent fragment to receive the index of the tapped item.
     */
    public interface Listener {

        void onShareChoice(final int whichClick);
    }
}
