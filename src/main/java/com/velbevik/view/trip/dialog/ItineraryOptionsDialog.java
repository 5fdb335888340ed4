/*
 * Fixed menu of three itinerary options (load, save, share), shown through the LoaderListDialog
 * base class with request code 90.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.list.ListItem;
import com.velbevik.view.fragment.dialog.LoaderListDialog;

import java.util.Arrays;
import java.util.List;

public class ItineraryOptionsDialog extends LoaderListDialog {

    public ItineraryOptionsDialog() {
    }

    /**
     * A previous instance with the same tag is removed first, so repeated calls leave a single
     * dialog.
     */
    public static ItineraryOptionsDialog show(FragmentManager fm) {
        removeFragmentByTag(fm, ItineraryOptionsDialog.class.toString());
        ItineraryOptionsDialog fragment = new ItineraryOptionsDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.show(fm, ItineraryOptionsDialog.class.toString());
        return fragment;
    }

    @Override
    protected final int getRequestCode() {
        return 90;
    }

    @Override
    protected final List<ListItem> loadItems() {
        // Items are built in memory on each load, in the order load, save, share. Each has a glyph
        // string, a localized label and a numeric id. Arrays.asList returns a fixed-size list.
        return Arrays.asList(
                new ListItem(
                        "\u00ca", getString(R.string.Load_an_itinerary), 12111111),
                new ListItem(
                        "\u00c1", getString(R.string.Save_your_itinerary), 12111112),
                new ListItem(
                        "\u00c2", getString(R.string.Share_your_itinerary), 12111113));
    }
}
