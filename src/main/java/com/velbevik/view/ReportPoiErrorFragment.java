/*
 * Shows a full-screen dialog listing eight fixed topics: description, map location, address and
 * contact, opening hours, prices, transport, closed, and others. This class hands the items, the
 * row adapter and a request code to the LoaderListDialog base. Once the activity is created, it
 * sets a list selector and logs an analytics view.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.view.adapter.ItemArrayAdapter;
import com.velbevik.view.fragment.dialog.LoaderListDialog;
import com.velbevik.view.list.ListItem;

import java.util.Arrays;
import java.util.List;

public class ReportPoiErrorFragment extends LoaderListDialog {

    public static ReportPoiErrorFragment showReportDialog(final FragmentManager fm) {

        dismissPrevious(fm, ReportPoiErrorFragment.class.toString());
        final ReportPoiErrorFragment dialog = new ReportPoiErrorFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fm, ReportPoiErrorFragment.class.toString());

        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stops before touching the list or logging anything when the base reports the view as
        // unavailable.
        if (isViewUnavailable()) {
            return;
        }
        if (listView != null) {
            listView.setSelector(R.drawable._list_view_item_bkg_selector);
        }
        AnalyticsEvents.logActivityView("ReportPoiError");
    }

    @Override
    protected final List<ListItem> loadItems() {
        // Each item pairs a one-character string with a localized label and that label's resource
        // id; Arrays.asList returns a fixed-size list in display order.
        return Arrays.asList(new ListItem("\"", getString(R.string.Description), R.string.Description),
                new ListItem("M", getString(R.string.Location_on_Map), R.string.Location_on_Map),
                new ListItem("Ò", getString(R.string.Address___Contact), R.string.Address___Contact),
                new ListItem("&", getString(R.string.Opening_Hours), R.string.Opening_Hours),
                new ListItem("j", getString(R.string.Prices), R.string.Prices),
                new ListItem("4", getString(R.string.Transport), R.string.Transport),
                new ListItem("Ë", getString(R.string.Closed), R.string.Closed),
                new ListItem("I", getString(R.string.Others), R.string.Others));
    }

    @Override
    protected final ArrayAdapter createAdapter(List items) {
        // The anonymous subclass only swaps in a different row layout; false and the application
        // context go to ItemArrayAdapter unchanged.
        return new ItemArrayAdapter(items, false, getActivity().getApplicationContext()) {
            @Override
            public final int getLayoutId() {
                return R.layout.list_view_v3_item_navigation;
            }
        };
    }

    @Override
    protected final int getRequestCode() {
        return 84;
    }
}
