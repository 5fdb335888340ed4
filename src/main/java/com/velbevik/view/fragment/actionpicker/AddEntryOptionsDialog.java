/*
 * Builds the option list for a dialog that adds an entry. The picture and check-in options appear
 * only when their flags allow, and the note and picture-import options are always added.
 * newInstance stores the flags as arguments, loadItems reads them when it builds the rows, and
 * request code 1044 tags the result.
 */
package com.velbevik.view.fragment.actionpicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.list.ListItem;
import com.velbevik.view.fragment.dialog.LoaderListDialog;

import java.util.ArrayList;
import java.util.List;

public class AddEntryOptionsDialog extends LoaderListDialog {

    public static AddEntryOptionsDialog newInstance(FragmentManager fm, boolean withCheckIn, boolean withCameraOptions, Context context) {
        // Drops any earlier dialog registered under the same tag before this one is shown.
        removeFragmentByTag(fm, AddEntryOptionsDialog.class.toString());
        AddEntryOptionsDialog dialog = new AddEntryOptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("withCheckin", withCheckIn);
        // The camera option needs both the caller's flag and a device camera, checked once when
        // the dialog is created.
        bundle.putBoolean("withCamera", withCameraOptions && AppUtils.hasCameraFeature(context));
        dialog.setArguments(bundle);
        dialog.show(fm, AddEntryOptionsDialog.class.toString());
        return dialog;
    }

    @Override
    protected final List<ListItem> loadItems() {
        // The row order is picture, check-in, note, import. With null arguments only the last two
        // rows appear.
        List<ListItem> resultList = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null && args.getBoolean("withCamera", false)) {
            resultList.add(new ListItem("!", getString(R.string.Take_a_picture), 12111114));
        }
        if (args != null && args.getBoolean("withCheckin", false)) {
            resultList.add(new ListItem("M", getString(R.string.Check_In), 12111111));
        }
        resultList.add(new ListItem("\"", getString(R.string.Write_a_note), 12111112));
        resultList.add(new ListItem("!", getString(R.string.Import_a_picture), 12111113));
        return resultList;
    }

    @Override
    protected final int getRequestCode() {
        return 1044;
    }
}
