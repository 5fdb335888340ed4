/*
 * Hosts a LocatePoiMapFragment under the tag TC_MAP, next to a back button. The destination id
 * from the launching intent is passed on as the fragment's argument. A fragment already registered
 * under that tag is reused, and it is shown rather than added again.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleIconTextView;
import com.velbevik.view.fragment.map.cruise.LocatePoiMapFragment;

public class CruiseItineraryMapActivity extends BaseMtripActivity {

	public CruiseItineraryMapActivity() {
		super();

	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);

		setContentView(R.layout.cruise_itinerary_map_activity);

		final CircleIconTextView backBtn = (CircleIconTextView) this.findViewById(R.id.backBtn);
		backBtn.setBackgroundColor(AppUtils.getColor(getApplicationContext(), R.color.shadow_light_light3));
		backBtn.setOnClickListener(new BackButtonListener(this));

		final FragmentManager fm = getSupportFragmentManager();
		// Looking up by tag first keeps a second map fragment from being added.
		Fragment fragment = fm.findFragmentByTag("TC_MAP");

		if (fragment == null) {
			fragment = new LocatePoiMapFragment();
		}

		final Intent data = getIntent();
		if (data != null) {
			final String desinationId = data.getStringExtra("ZDS_ZTRIPGEOPOINT");

			// Arguments are set only when the id is non-empty and the fragment is not yet added,
			// so an attached fragment keeps the arguments it already has.
			if (!(StringUtils.isEmpty(desinationId)) && !fragment.isAdded()) {

				Bundle args = new Bundle();
				args.putString("ZDS_ZTRIPGEOPOINT", desinationId);

				fragment.setArguments(args);
			}
		}

		final FragmentTransaction fragmentTransaction = fm.beginTransaction();
		if (!fragment.isAdded()) {
			fragmentTransaction.add(R.id.map_fragment_container, fragment, "TC_MAP");
		} else
			fragmentTransaction.show(fragment);
		fragmentTransaction.commit();

		// Runs the commit at once, so the fragment is attached before this method returns.
		fm.executePendingTransactions();

	}

	@Override
	public final void onBackRequested() {
		// Back opens the voyage screen instead of popping the back stack.
		ActivityLauncher.openVoyage(this);
	}

	@Override
	public final void onLocationResult(int requestCode, int resultCode, Location location) {
	}

}
