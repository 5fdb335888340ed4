/*
 * Shows the details of one POI in a full-screen dialog. showPoiDialog closes any dialog already
 * shown under the same tag. It then packs the POI id, subject id, the pager flag and page 0 under
 * the keys BaseNearbyFragment reads, and shows the dialog. onActivityCreated nests the detail
 * fragment in the container and gives it the same argument bundle.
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
import com.velbevik.view.fragment.poi.detail.PoiDetailFragment2;

/**
 * Full-screen dialog that hosts a PoiDetailFragment2 for the given POI and subject.
 */
public class PoiDialogFragment extends ResultDialogFragment{

	public static PoiDialogFragment showPoiDialog(final FragmentManager fragmentManager, final int poiId, final int subjectId){
		// Removing the old instance by tag first keeps at most one POI dialog on screen.
		removeFragmentByTag(fragmentManager, PoiDialogFragment.class.getName());
		PoiDialogFragment fragment = new PoiDialogFragment();
		fragment.setStyle(STYLE_NORMAL,R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle b = new Bundle();
		b.putInt("ID_POI_KEY", poiId);
		b.putInt("SUBJECT_ID_MTRIP_1", subjectId);
		b.putBoolean("KY_HAS_VIEW_PAGER", true);
		b.putInt(CURRENT_POSITION_POI, 0);
		fragment.setArguments(b);
		fragment.show(fragmentManager, PoiDialogFragment.class.getName());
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
		// The detail child is added when the container holds none yet and shares this dialog's argument
		// bundle.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction(); 
			PoiDetailFragment2 fragment = new PoiDetailFragment2(); 
			fragment.setArguments(getArguments());
			ft.add(R.id.fragment_container, fragment); 
			ft.commit();
		}
	}	
	
}
