/*
 * Fragment whose whole view is one clickable label naming the current region. The region is read
 * from the database when the view is first created, or pushed in through setRegion. A tap builds a
 * chooser from MapRegion.listItems, and the choice is mapped back to a MapRegion by its centre.
 * The new region is then stored through AppState.setBounds, shown, and announced to the parent
 * fragment or else the activity. The label exists only between onCreateView and onDestroyView.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.CityCache;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppState;
import com.velbevik.view.editor.NameEditController;
import com.velbevik.view.fragment.dialog.EditNameDialog;

import java.util.ArrayList;

/**
 * Shows the region (city or city area) that the offline guide works in, and lets the user choose
 * another one of the guide's regions. The chosen region becomes the current one (the region that
 * MapRegion.getDefault gives), and the screen, as a NameEditListener, is told of the change.
 */
public class CityAreaSelectorFragment extends Fragment {

    private TextView label;

    private MapRegion region;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = new TextView(inflater.getContext());
        label.setGravity(Gravity.CENTER);
        // 12 dp on every side, which is 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRegion();
            }
        });
        // A region set through setRegion before the view existed is kept, not overwritten by the
        // stored one.
        if (region == null) {
            region = MapRegion.getSelected(getDatabase());
        }
        showRegion();
        return label;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference when the view is destroyed; the region stays set for the next
        // onCreateView.
        label = null;
    }

    private DatabaseManager getDatabase() {
        // Uses the application context; every caller reaches this only while getActivity is
        // non-null.
        return DatabaseManager.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Shows this region as the current one.
     */
    public void setRegion(MapRegion region) {
        this.region = region;
        showRegion();
    }

    private void showRegion() {
        // setRegion may be called while there is no view or no activity: the region is still
        // stored, and it is shown once the view is created.
        if (label == null || getActivity() == null) {
            return;
        }
        String name = region == null ? "" : CityCache.getCityName(getDatabase(), region.cityId);
        // An empty city name, including the one used for a null region, falls back to the
        // all-areas text; the appended down-pointing triangle marks the label as a drop-down.
        label.setText((name.length() > 0 ? name : getString(R.string.All_areas)) + " \u25BE");
    }

    private void chooseRegion() {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        final DatabaseManager db = getDatabase();
        // An empty list means there is nothing to choose, so no dialog opens.
        final ArrayList<EditNameDialog.RegionItem> items = MapRegion.listItems(false, db);
        if (items.isEmpty()) {
            return;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            EditNameDialog.RegionItem item = items.get(i);
            // Guide entries get no city name and so show the all-areas text, just like a city
            // whose name is empty.
            String name = item.isGuide ? "" : CityCache.getCityName(db, item.modelId);
            names[i] = name.length() > 0 ? name : getString(R.string.All_areas);
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.Choose_an_area)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is mapped back to a region by its centre point; if no region is
                        // found there, the dialog closes with no change.
                        MapRegion chosen = MapRegion.findAt(items.get(which).center, db);
                        if (chosen != null) {
                            onRegionChosen(chosen);
                        }
                    }
                })
                .show();
    }

    private void onRegionChosen(MapRegion chosen) {
        if (getActivity() == null) {
            return;
        }
        // The bounds are stored first, so the listener told last already sees the new region as
        // the current one.
        AppState.getInstance(getActivity().getApplicationContext()).setBounds(chosen);
        setRegion(chosen);
        // The parent fragment is preferred; the activity is told only when the parent is absent or
        // not a listener, and nobody is told if neither is one.
        if (getParentFragment() instanceof NameEditController.NameEditListener) {
            ((NameEditController.NameEditListener) getParentFragment()).onNameChanged();
        } else if (getActivity() instanceof NameEditController.NameEditListener) {
            ((NameEditController.NameEditListener) getActivity()).onNameChanged();
        }
    }
}
