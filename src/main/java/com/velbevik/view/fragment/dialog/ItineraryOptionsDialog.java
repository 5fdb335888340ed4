package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppState;
import com.velbevik.view.list.ListItem;

import java.util.Arrays;
import java.util.List;

/**
 * Dialog fragment offering the ways to fill the itinerary.
 */
public class ItineraryOptionsDialog extends LoaderListDialog {
    /**
     * Create and show a {@link ItineraryOptionsDialog}
     * @param manager The fragment manager used to create and show the dialog
     * @return Return the fragment instance
     */
    public static ItineraryOptionsDialog show(FragmentManager manager) {
        removeExisting(manager, ItineraryOptionsDialog.class.toString());
        ItineraryOptionsDialog fragment = new ItineraryOptionsDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.show(manager, ItineraryOptionsDialog.class.toString());
        return fragment;
    }

    @Override
    protected final List<ListItem> loadItems() {
        boolean purchaseAvailable = AppState.getInstance(getActivity().getApplicationContext()).purchaseAvailable;
        if (purchaseAvailable)
            return Arrays.asList(new ListItem("=", getString(R.string.Add_places_one_by_one_to_your_itinerary), 12111111),
                    new ListItem("[", getString(R.string.Fill_your_itinerary_of_visits_automatically), 12111112));
        return Arrays.asList(new ListItem("=", getString(R.string.Add_places_one_by_one_to_your_itinerary), 12111111));
    }

    @Override
    protected final int getRequestCode() {
        // Request code that marks results coming from this dialog.
        return 1045;
    }
}
