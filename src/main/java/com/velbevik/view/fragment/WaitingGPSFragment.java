/*
 * Shows a banner while a location fix is awaited. startWaiting sets the waiting flag, registers
 * for location broadcasts and shows the view. The first broadcast that carries a Location calls
 * stopWaiting, which unregisters and hides the banner. The receiver is registered only while the
 * fragment is resumed and waiting, and the registered flag keeps register and unregister balanced
 * across onResume and onPause. updateViews reapplies both flags whenever a view exists, so a call
 * made before the view exists takes effect in onViewCreated.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;

/**
 * "Waiting for the GPS" banner: shown by startWaiting, hidden when the location service
 * broadcasts a fix. Its settings button asks the host (parent fragment, else activity) to open
 * the location settings.
 */
public class WaitingGPSFragment extends Fragment implements View.OnClickListener {

    public interface Callback {
        void onLocationSettingsRequested();
    }

    /**
     * These flags outlive the view; updateViews applies them again when a new view is created.
     */
    private boolean waiting;
    private boolean showSettings;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Parcelable extra = intent != null ? intent.getParcelableExtra("BRODCAST_INFO_INTENT") : null;
            // A broadcast on this action without a Location extra is ignored, and waiting goes on.
            if (extra instanceof Location) {
                stopWaiting();
            }
        }
    };

    protected int getLayoutId() {
        return R.layout.waiting_gps_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        View settings = view.findViewById(R.id.gpsSettingsBtn);
        if (settings != null) {
            settings.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateViews();
    }

    /**
     * @param showSettings whether the button to the location settings is shown
     * @param requesterId  id of the view that waits for the fix
     */
    public void startWaiting(boolean showSettings, int requesterId) {
        this.waiting = true;
        this.showSettings = showSettings;
        register();
        updateViews();
    }

    public void stopWaiting() {
        this.waiting = false;
        unregister();
        updateViews();
    }

    private void updateViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.setVisibility(waiting ? View.VISIBLE : View.GONE);
        View settings = view.findViewById(R.id.gpsSettingsBtn);
        if (settings != null) {
            settings.setVisibility(showSettings ? View.VISIBLE : View.GONE);
        }
    }

    private void register() {
        // Before the fragment is resumed nothing is registered here; onResume does it later
        // because waiting is already true. The flag prevents a second registration of the same
        // receiver.
        if (!registered && getActivity() != null && isResumed()) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.velbevik.dl3"));
            registered = true;
        }
    }

    private void unregister() {
        if (registered && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
        }
        // The flag is cleared even when there is no activity, so a later register can run again.
        registered = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (waiting) {
            register();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This always unregisters but leaves waiting set, so onResume registers again and the
        // banner stays shown.
        unregister();
    }

    @Override
    public void onClick(View v) {
        // A parent fragment that implements Callback takes precedence over the activity; with
        // neither, the click does nothing.
        if (getParentFragment() instanceof Callback) {
            ((Callback) getParentFragment()).onLocationSettingsRequested();
        } else if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onLocationSettingsRequested();
        }
    }
}
