/*
 * Shows the help list layout, returns to the more panel on back and ignores location results.
 */
package com.velbevik.view.more;

import android.location.Location;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.BaseMtripActivity;

public class HelpListActivity extends BaseMtripActivity {

    @Override
    public final void onBackRequested() {
        ActivityLauncher.openMorePanel(this);
    }

    @Override
    protected final void initialize(Bundle savedInstanceState) {
        // Base initialization runs before the layout is set, keeping the parent's setup ahead of
        // view inflation.
        super.initialize(savedInstanceState);
        setContentView(R.layout.more_panel_help_list_activity);
    }

    @Override
    public final void onLocationResult(int errorType, int updateStatus, Location location) {
    }
}
