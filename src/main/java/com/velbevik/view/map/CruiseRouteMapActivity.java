/*
 * Shows the route-to-ship map layout. A back press goes first to the routing fragment, then to the
 * back stack, and only then finishes the activity.
 */
package com.velbevik.view.map;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;

public class CruiseRouteMapActivity extends BaseMtripActivity {

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);

		setContentView(R.layout.map_view_route_to_ship_activity);

		this.isFinishing();

	}

	
	
	@Override
	public final void onBackRequested() {
		final FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.map_ex_routing_fragment);
		
		// Whatever occupies map_ex_routing_fragment must implement BaseFragment3.BackHandler for
		// this cast; if it handles back, nothing more happens.
		if( (fragment == null ) || !(((BaseFragment3.BackHandler) fragment).handleBack()) ) {
			
			// The activity finishes only when popBackStackOrExit returns true.
			if ( !ActivityLauncher.popBackStackOrExit(this, getSupportFragmentManager()) ){
				return;
			}
		
		finish();
		}
	}
	

	@Override
	public final void onLocationResult(int requestCode, int resultCode, Location location) {
	}

}
