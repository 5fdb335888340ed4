package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;

/**
 * Dialog fragment used to rate the application and not to display it anymore.
 */
public class RateAppDialog extends PermissionAwareFragment {
    /**
     * Create and show a {@link RateAppDialog}
     * @param manager The fragment manager used to create and open the dialog
     * @return return the fragment instance
     */
    public static RateAppDialog show(FragmentManager manager) {
        // Removes an earlier dialog found under the same tag in its own transaction before the new
        // dialog is shown with that tag.
        FragmentTransaction ft = manager.beginTransaction();
        final Fragment prev = manager.findFragmentByTag(RateAppDialog.class.toString());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        // Create and show the dialog.
        RateAppDialog fragment = new RateAppDialog();
        fragment.show(manager, RateAppDialog.class.toString());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated into the container, and all three buttons get their listeners here.
        View view = inflater.inflate(R.layout.rate_mtrip_guide_activity, container);
        // Rate now
        view.findViewById(R.id.yesRateItBtn).setOnClickListener(new RateYesClickListener(this));

        // Remind later
        view.findViewById(R.id.remindMeLaterBtn).setOnClickListener(new RemindLaterClickListener(this));

        // Never
        view.findViewById(R.id.dontAskAgainBtn).setOnClickListener(new DontAskClickListener(this));

        return view;
    }

    @Override
    public final void onLocationReceived(int request, int result, Location location) {
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }
}
