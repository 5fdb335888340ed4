/*
 * Shared base of the guide's list screens. startBackgroundServices sets the layout and adds the
 * fragment that createListFragment gives. Back goes through leave, which subclasses may override.
 * Location results are passed on to the fragment in the container when it is a
 * BaseBrowserListFragment, so the subclasses differ only in the two hooks.
 */
package com.velbevik.view.browse;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.browse.BaseBrowserListFragment;

/**
 * Host of a list of places (a BaseBrowserListFragment or the coupon list). The list keeps its state
 * in preferences keyed by the host's class name and the city, which ActivityLauncher sets before
 * opening the host. Location fixes go on to the list (distances, nearby sorting).
 */
abstract class BaseGuideBrowserListActivity extends BaseMtripActivity {

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // The layout must be set before the lookup below, because fragment_container comes from
        // it.
        setContentView(R.layout.guide_browser_list_activity);
        // After a configuration change the fragment manager restores the earlier list into the
        // container, so a new list is added only when the container is empty; otherwise two lists
        // would stack.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createListFragment()).commit();
        }
    }

    /**
     * The list shown by this host.
     */
    abstract Fragment createListFragment();

    /**
     * Where back leads; the guide home unless the host says otherwise.
     */
    void leave() {
        ActivityLauncher.openGuideActivity(this);
    }

    @Override
    public final void onBackRequested() {
        leave();
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        // Every list host asks for location results, and the method is final, so no subclass can
        // opt out.
        return true;
    }

    @Override
    public final void onLocationResult(int requestId, int resultCode, Location location) {
        Fragment list = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A null fix is dropped, as is any fix that arrives while the container holds some other
        // kind of fragment or nothing yet.
        if (list instanceof BaseBrowserListFragment && location != null) {
            ((BaseBrowserListFragment) list).onLocationChanged(requestId, resultCode, location);
        }
    }
}
