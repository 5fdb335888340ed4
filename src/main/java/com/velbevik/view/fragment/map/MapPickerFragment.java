/*
 * Shows a map inside a dialog in one of two modes, chosen by a boolean argument. The static show
 * and open methods fill the arguments and display the dialog. onCreateView builds a vertical
 * layout with an empty map container, plus an OK button in pick mode only, and onViewCreated then
 * adds the matching map fragment to that container through the child fragment manager. The
 * container's generated id is saved with the instance state, so a recreated dialog still finds the
 * child map it already holds. Tapping OK reads the child map's center, reports it to whichever
 * host implements MapPickerListener, and closes the dialog.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velbevik.types.MapAction;
import com.velbevik.view.fragment.map.mapview.LocatePoiMapFragment;
import com.velbevik.view.fragment.map.mapview.MapLocateFragment;

/**
 * A map in a dialog, in one of two uses. show: locates a POI, picture or journal entry (the
 * offline LocatePoiMapFragment, given the POI id, the map mode and whether it is a picture).
 * open: picks a place; OK hands the center of the map to the host's MapPickerListener.
 */
public class MapPickerFragment extends DialogFragment {

    /**
     * Told of the place picked on the map.
     */
    public interface MapPickerListener {
        /**
         * Called at most once per OK tap, and only when the child map gave a center; the values
         * are that center's latitude and longitude.
         */
        void onCustomLocationSet(double latitude, double longitude);
    }

    private static final String TAG = "map_picker";
    private static final String KEY_PICK = "map_picker_pick";
    private static final String KEY_REQUEST_CODE = "map_picker_request_code";
    /**
     * Saved-state key for the map container's view id; onCreateView explains why the id must
     * survive recreation.
     */
    private static final String KEY_CONTAINER_ID = "map_picker_container_id";

    /**
     * View id of the map container, set in onCreateView and used both to add the child map and to
     * find it again later.
     */
    private int containerId;

    /**
     * Locates the POI poiId (a picture when isPicture) on the map, in the given mode; centerPoiId
     * is the POI to center on, when there is one.
     */
    public static void show(FragmentManager fm, int poiId, int requestCode, MapAction mode, boolean isPicture,
            int centerPoiId) {
        final Bundle args = new Bundle();
        args.putBoolean(KEY_PICK, false);
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putInt("ID_POI_KEY", poiId);
        // The mode is stored by its key, so mode must not be null. These keys are not read in this
        // class: the whole bundle is copied to the child map in onViewCreated.
        args.putInt("com.velbevik.map.mode", mode.key);
        args.putBoolean("is_picture", isPicture);
        args.putInt("ID_POI_KEY_TO_CENTER", centerPoiId);
        final MapPickerFragment fragment = new MapPickerFragment();
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    /**
     * Opens the map to pick a place.
     */
    public static void open(FragmentManager fm) {
        final Bundle args = new Bundle();
        // Only the pick flag is set, so no request code or place id goes with a pick.
        args.putBoolean(KEY_PICK, true);
        final MapPickerFragment fragment = new MapPickerFragment();
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    private boolean isPicking() {
        // Missing arguments, or a missing flag, count as locate mode.
        return getArguments() != null && getArguments().getBoolean(KEY_PICK, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout mapContainer = new FrameLayout(inflater.getContext());
        // A restored child fragment still points at the old container id. After recreation the
        // saved id is therefore reused, because a newly generated id would match no restored
        // child.
        containerId = savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTAINER_ID)
                ? savedInstanceState.getInt(KEY_CONTAINER_ID) : View.generateViewId();
        mapContainer.setId(containerId);
        // Height 0 with weight 1 lets the map fill all the space left by the OK button, which pick
        // mode adds below it.
        root.addView(mapContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (isPicking()) {
            final Button ok = new Button(inflater.getContext());
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPicked();
                }
            });
            root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, containerId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager has already restored the map into this
        // container, so adding another would stack two maps.
        if (getChildFragmentManager().findFragmentById(containerId) != null) {
            return;
        }
        final Fragment map;
        if (isPicking()) {
            map = new MapLocateFragment();
        } else {
            map = new LocatePoiMapFragment();
            // The child gets a copy of this dialog's arguments, so the place id, mode, picture
            // flag and centering id reach it unchanged, along with the pick flag and request code.
            map.setArguments(new Bundle(getArguments()));
        }
        getChildFragmentManager().beginTransaction().add(containerId, map).commit();
    }

    /**
     * Hands the center of the map to the host (the activity, or else the parent fragment), then
     * closes.
     */
    private void onPicked() {
        final Fragment map = getChildFragmentManager().findFragmentById(containerId);
        // The center stays null when the child is missing, is not a MapFragment2, or reports no
        // center; in that case no listener is told.
        final org.mapsforge.a.a.a center = map instanceof MapFragment2 ? ((MapFragment2) map).getCenter() : null;
        if (center != null) {
            // The activity wins: when both the activity and the parent fragment listen, only the
            // activity is told, and when neither listens the pick is dropped.
            if (getActivity() instanceof MapPickerListener) {
                ((MapPickerListener) getActivity()).onCustomLocationSet(center.getLatitude(), center.getLongitude());
            } else if (getParentFragment() instanceof MapPickerListener) {
                ((MapPickerListener) getParentFragment()).onCustomLocationSet(center.getLatitude(),
                        center.getLongitude());
            }
        }
        // Closes whether or not a place was reported.
        dismiss();
    }
}
