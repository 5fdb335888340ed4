/*
 * Shows the around-me list as a full-screen dialog. showNearby closes any dialog already shown
 * under the same tag, then shows a new one. Its arguments carry -1 for both the POI and the
 * subject, page 0 and the pager flag, under the keys BaseNearbyFragment reads. On first creation
 * the dialog nests a NearbyListFragment in its container and passes those same arguments on.
 */
package com.velbevik.view.fragment.nearby;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

public class NearbyDialogFragment extends ResultDialogFragment{

	public static NearbyDialogFragment showNearby(final FragmentManager fragmentManager){
		// Removing the old instance by tag first keeps at most one such dialog on screen.
		removeFragmentByTag(fragmentManager, NearbyDialogFragment.class.getName());
		NearbyDialogFragment fragment = new NearbyDialogFragment();
		fragment.setStyle(STYLE_NORMAL,R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle b = new Bundle();
		b.putInt("ID_POI_KEY", -1);
		b.putInt("SUBJECT_ID_MTRIP_1", -1);
		b.putBoolean("KY_HAS_VIEW_PAGER", true);
		b.putInt(CURRENT_POSITION_POI, 0);
		fragment.setArguments(b);
		fragment.show(fragmentManager, NearbyDialogFragment.class.getName());
		return fragment;
	}

	/**
	 * Must hold the same string as the key BaseNearbyFragment reads for the starting page.
	 */
	private static final String CURRENT_POSITION_POI = "CURRENT_POSITION_POI";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poi_dialog, container, false);
	}	
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);	
	}
	
	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child is added only on first creation (a restore brings it back), and receives
		// this dialog's arguments unchanged.
		if (savedInstanceState == null) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction(); 
		NearbyListFragment fragment = new NearbyListFragment(); 
		fragment.setArguments(getArguments());
		ft.add(R.id.fragment_container, fragment); 
		ft.commit();
		}
	}	
	
}
