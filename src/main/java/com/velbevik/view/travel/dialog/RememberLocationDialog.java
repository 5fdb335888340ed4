package com.velbevik.view.travel.dialog;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.PermissionAwareFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

/**
 * Dialog that asks for location permission when tapped; it takes no location updates and reports
 * location as disabled.
 */
public class RememberLocationDialog extends PermissionAwareFragment {

    public static RememberLocationDialog show(@NonNull FragmentManager fm) {
        // Removes any earlier instance under the same tag first, so only one of these dialogs is
        // shown.
        ResultDialogFragment.removeFragmentByTag(fm, RememberLocationDialog.class.getName());

        RememberLocationDialog dialog = new RememberLocationDialog();

        dialog.show(fm, RememberLocationDialog.class.getName());
        return dialog;
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The whole inflated layout is the click target set in onViewCreated.
        return inflater.inflate(R.layout.remenber_ship_location_dialog, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tap anywhere on the view runs the permission flow in DialogClickHandler.
        view.setOnClickListener(new DialogClickHandler(this));
    }

    /**
     * Location results are ignored; this dialog only prompts for the permission.
     */
    @Override
    public final void onLocationReceived(int resultCode, int receiptCode, @Nullable final Location location) {
        /** NO OP */
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

}
