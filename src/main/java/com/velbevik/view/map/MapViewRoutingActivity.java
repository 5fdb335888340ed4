/*
 * Routing map screen that forwards a chosen subject to an accommodation dialog and a private-place
 * request to an ad dialog. Back is handled in steps: first the routing fragment, then the fragment
 * back stack, and only after that does the stored map mode choose between the guide screen and
 * home.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;

public class MapViewRoutingActivity extends BaseMtripActivity implements AccommodationDialog.AccommodationListener, SubjectListDialog.OnSubjectSelectedListener {

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onSubjectSelected(int subjectId) {
        AccommodationDialog.show(getSupportFragmentManager(), subjectId);
    }

    @Override
    public final void onPrivatePlaceRequested(int requestCode, int resultCode) {
        ActivityLauncher.showAdDialog(-1, requestCode, resultCode, -1, getSupportFragmentManager());
    }

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // The layout is set here, after the base services have started, rather than in onCreate.
        setContentView(R.layout.map_view_routing_activity);
        isFinishing();
    }

    @Override
    public final void onBackRequested() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        // Stops here when the routing fragment handles back itself.
        if(f !=  null && ((BaseFragment3.Collapsible)f).handleBack()) {
            return;
        }
        getApplicationContext();
        // Goes on only when popBackStackOrExit returns true.
        if(!ActivityLauncher.popBackStackOrExit(this, getSupportFragmentManager())) {
            return;
        }

        // Unlike MapViewActivity, this reads the mode from preferences on each back press,
        // defaulting to exploration. Streets mode resets the stored mode with 2 and -1 and then
        // goes home.
        String modeExtra = AppPreferences.getMapMode(this.getApplicationContext(), MapAction.EXPLORATION.key);
        MapAction mode = MapAction.fromKey(modeExtra);
        switch(mode) {
            case STREETS:
                Context context = this.getApplicationContext();
                AppPreferences.setMapMode(2, -1, context);
                break;
            case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
                ActivityLauncher.openGuideActivity(this);
                return;
            default:
                break;
        }

        DatabaseManager db = DatabaseManager.getInstance(this.getApplicationContext());
        ActivityLauncher.openHome(this, db);
    }
}
