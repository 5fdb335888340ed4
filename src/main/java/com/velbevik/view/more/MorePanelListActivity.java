/*
 * Hosts the more panel fragment in a container, returns to the general info screen on back and
 * ignores location results. Results for request code 54 reload the content.
 */
package com.velbevik.view.more;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.fragment.setting.MorePanelFragment;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.view.BaseMtripActivity;

public class MorePanelListActivity extends BaseMtripActivity {

    @Override
    public final void onBackRequested() {
        ActivityLauncher.openGeneralInfo(this, "", "1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the base handling only.
        if (requestCode == 54) {
            reloadContent();
        }
    }

    @Override
    protected final void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        // The analytics view event is sent on every initialize call, before the layout exists.
        AnalyticsEvents.logActivityView("More");
        setContentView(R.layout.more_panel_list_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when the container is empty, so a restored copy is kept.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragment_container, new MorePanelFragment());
            // commit is asynchronous, so the fragment is attached on a later pass of the main
            // thread, not by the time initialize returns.
            ft.commit();
        }
    }

    @Override
    public final void onLocationResult(int errorType, int updateStatus, Location location) {
    }
}
