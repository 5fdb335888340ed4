/*
 * List dialog whose items come from ActivityDateHelper.getListItems, loaded through the
 * LoaderListDialog base class. onCreateDialog builds an AlertDialog from a custom layout, sends
 * list item clicks to this dialog and creates a NameEditController over the filter area. Activity
 * results go to that controller along with a listener, chosen from the parent fragment first, then
 * the host activity, then this dialog. onNameChanged reloads the list by restarting loader 0.
 */
package com.velbevik.view.trip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.view.editor.NameEditController;
import com.velbevik.view.editor.NameEditController.NameEditListener;
import com.velbevik.view.list.ListItem;
import com.velbevik.view.fragment.dialog.LoaderListDialog;

import java.util.List;

public class ItemListDialog extends LoaderListDialog implements NameEditListener {

    private NameEditController listHelper;

    /**
     * Any earlier instance with the same tag is removed before showing, so only one copy is on
     * screen. The argument bundle is empty.
     */
    public static ItemListDialog show(FragmentManager fm) {
        removeFragmentByTag(fm, ItemListDialog.class.toString());
        ItemListDialog itemListDialog = new ItemListDialog();
        Bundle args = new Bundle();
        itemListDialog.setArguments(args);
        itemListDialog.show(fm, ItemListDialog.class.toString());
        return itemListDialog;
    }

    @Override
    protected int getRequestCode() {
        // Request code 1041 identifies results coming from this dialog.
        return 1041;
    }

    @Override
    public final boolean hasName() {
        return false;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.list_view_v3_city_area;
    }

    @Override
    public final boolean canEdit() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before onCreateDialog has created the controller are dropped.
        if (listHelper == null) {
            return;
        }
        // The parent fragment takes priority over the activity. This dialog is the fallback, so a
        // name change still reloads its own list.
        if (getParentFragment() instanceof NameEditController.NameEditListener) {
            listHelper.handleResult(
                    requestCode, resultCode, data, (NameEditListener) getParentFragment());
        } else if (getActivity() instanceof NameEditController.NameEditListener) {
            listHelper.handleResult(requestCode, resultCode, data, (NameEditListener) getActivity());
        } else {
            listHelper.handleResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final FragmentActivity parentContext = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(parentContext, R.style.MtripAlertDialogStyle);

        LayoutInflater inflater = (LayoutInflater) builder.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(getLayoutResId(), null);

        FragmentManager fm = getFragmentManager();
        View listOptVIew = view.findViewById(R.id.filterBtnLL);
        DatabaseManager hlp = getDbHelper();
        // hasName() is false here, and the controller gets this dialog as its name-change
        // listener.
        listHelper = new NameEditController(listOptVIew, hlp, hasName(), this);

        // listView is not declared in this class. It is set here so the loaded items have a view
        // to fill.
        listView = view.findViewById(R.id.listView);

        listView.setOnItemClickListener(this);
        final AlertDialog dialog = builder.setView(view).create();

        // onDialogShown runs only once the dialog is actually on screen, not when it is created.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                onDialogShown(dialog);
            }
        });
        return dialog;
    }

    @Override
    protected List<ListItem> loadItems() {
        // Any failure while loading returns null instead of a list.
        try {
            final DatabaseManager dbHlp = getDbHelper();
            return ActivityDateHelper.getListItems(dbHlp);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void onNameChanged() {
        getLoaderManager().restartLoader(0, null, this);
    }
}
