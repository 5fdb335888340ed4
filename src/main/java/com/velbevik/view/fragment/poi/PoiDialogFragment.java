/*
 * Shows a point-of-interest screen as a full-screen dialog. Each public show method fills the
 * thirteen parameters of createArguments with its own values and defaults. showDialog then passes
 * the class-name tag to removeFragmentByTag before showing a new instance under that same tag.
 * When the activity is created, the dialog adds one child to its container: a CouponListFragment
 * for the coupon modes and PoiDetailFragment2 otherwise, passing on the dialog's arguments bundle.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.poi.detail.ItineraryFragment;
import com.velbevik.view.fragment.poi.detail.PoiDetailFragment2;

public class PoiDialogFragment extends ResultDialogFragment implements ItineraryFragment {

    /**
     * Both createArguments and onActivityCreated use this field as the mode key, and it is public
     * and not final, so its value must match between showing the dialog and creating its child.
     */
    public static String modePoiDialogKey = "mode_poi_dialog";
    public static String IS_FROM_SUGGESTION_KEY = "IS_FROM_SUGGES";
            
    /**
     * Lets the caller choose isWithViewPager and idNotifiedPoi; the remaining slots get the
     * defaults null, false, -1 and -500.
     */
    public static PoiDialogFragment showPoiWithViewPager(FragmentManager fm, int modePoiDialog,
                                                         int poiId, int subjectId, boolean isWithViewPager, int currentPos, int idNotifiedPoi) {
        Bundle bundle = createArguments(
                modePoiDialog, poiId, subjectId, isWithViewPager, currentPos, idNotifiedPoi, null, false, -1, null, false, -500, -500
        );

        return showDialog(fm, bundle);
    }

    /**
     * The class name serves both as the removal tag and as the show tag, so a dialog shown earlier
     * by these methods is looked up under the tag being reused.
     */
    private static PoiDialogFragment showDialog(final FragmentManager fm, Bundle bundle) {

        removeFragmentByTag(fm, PoiDialogFragment.class.getName());
        PoiDialogFragment frg = new PoiDialogFragment();
        frg.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        frg.setArguments(bundle);
        frg.show(fm, PoiDialogFragment.class.getName());

        return frg;
    }

    /**
     * Coordinates of -500 and an idMPoi of -1 are what the show methods pass when they have no
     * value; the string keys must match the ones the child fragments read.
     */
    private static Bundle createArguments(int modePoiDialog, int poiId, int subjectId, boolean isWithViewPager, int currentPos, int idNotifiedPoi, String mess, boolean isMapMode, int idMPoi, String keyFilter, boolean isFromSuggestion, double latitude, double longitude) {
        Bundle b = new Bundle();
        b.putInt(modePoiDialogKey, modePoiDialog);
        b.putInt("ID_M_POI_KEY", idMPoi);
        b.putInt("ID_POI_KEY", poiId);
        b.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        b.putBoolean("KY_HAS_VIEW_PAGER", isWithViewPager);
        b.putInt("CURRENT_POSITION_POI", currentPos);
        b.putInt("ID_SHARE_POI", idNotifiedPoi);
        b.putBoolean("KY_MAP_MODE", isMapMode);
        b.putString("mess", mess);
        b.putString("KEY_FILTER", keyFilter);
        b.putBoolean(IS_FROM_SUGGESTION_KEY, isFromSuggestion);

        b.putDouble("com.velbevik.osm.views.latitude", latitude);
        b.putDouble("com.velbevik.osm.views.longitude", longitude);
        return b;
    }

    public static PoiDialogFragment showPoiWithFilter(FragmentManager fm, int modePoiDialog,
                                                         int poiId, int subjectId, int currentPos, String message, String keyFilter) {

        Bundle bundle = createArguments(
                modePoiDialog, poiId, subjectId, true, currentPos, -1, message, false, -1, keyFilter, false, -500, -500
        );

        return showDialog(fm, bundle);
    }

    /**
     * Fixes the mode to 9100 with the view pager on, and leaves the key filter null.
     */
    public static PoiDialogFragment showDefaultPoi(FragmentManager fm, int poiId, int subjectId, int currentPos, String message) {

        Bundle bundle = createArguments(
                9100, poiId, subjectId, true, currentPos, -1, message, false, -1, null, false, -500, -500
        );

        return showDialog(fm, bundle);
    }

    /**
     * The only show method that can set KY_MAP_MODE to true.
     */
    public static PoiDialogFragment showPoiWithMapMode(FragmentManager fm, int modePoiDialog,
                                                         int poiId, int subjectId, int currentPos, boolean mapMode, String keyFilter) {

        Bundle bundle = createArguments(
                modePoiDialog, poiId, subjectId, true, currentPos, -1, null, mapMode, -1, keyFilter, false, -500, -500
        );

        return showDialog(fm, bundle);
    }

    public static PoiDialogFragment showPoiWithPosition(FragmentManager fm, int modePoiDialog,
                                                        int poiId, int subjectId, boolean isWithViewPager, int currentPos) {

        Bundle bundle = createArguments(
                modePoiDialog, poiId, subjectId, isWithViewPager, currentPos, -1, null, false, -1, null, false, -500, -500
        );

        return showDialog(fm, bundle);
    }

    /**
     * The only show method that passes real coordinates; all the others send -500 for both.
     */
    public static PoiDialogFragment showPoiAtLocation(FragmentManager fm, int modePoiDialog,
                                                      int poiId, int subjectId, int currentPos, double latitude, double longitude) {
        Bundle bundle = createArguments(
                modePoiDialog, poiId, subjectId, true, currentPos, -1, null, false, -1, null, false, latitude, longitude
        );

        return showDialog(fm, bundle);
    }

    /**
     * Fixes the mode to 21000 and is the only show method that can set isFromSuggestion to true.
     */
    public static PoiDialogFragment showPoiForSubject(FragmentManager fm,
                                                      int poiId, int subjectId, int currentPos, boolean isFromSuggestion) {
        Bundle bundle = createArguments(
                21000, poiId, subjectId, true, currentPos, -1, null, false, -1, null, isFromSuggestion, -500, -500
        );

        return showDialog(fm, bundle);
    }

    /**
     * idShare goes into ID_SHARE_POI and idMPoi into ID_M_POI_KEY; no other show method sets
     * idMPoi to anything but -1.
     */
    public static PoiDialogFragment showPoiWithShare(FragmentManager fm, int modePoiDialog,
                                                     int poiId, int subjectId, int currentPos, int idMPoi, int idShare) {

        Bundle bundle = createArguments(
                modePoiDialog, poiId, subjectId, true, currentPos, idShare, null, false, idMPoi, null, false, -500, -500
        );

        return showDialog(fm, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A child that the child fragment manager has restored, for example after rotation, is
        // kept as it is, with the arguments it was saved with.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            return;
        }

        FragmentTransaction tr = getChildFragmentManager().beginTransaction();
        final Fragment frg;
        // args is null only for a dialog not built by the show methods; in that case the mode
        // check is skipped and PoiDetailFragment2 is added with null arguments.
        Bundle args = getArguments();

        // coupon list modes get their own list fragment
        if (args != null &&
                (args.getInt(modePoiDialogKey)
                        == 1520040 ||
                        args.getInt(modePoiDialogKey)
                                == 15200405 ||
                        args.getInt(modePoiDialogKey)
                                == 15200430)
        ) {
            // The three modes 1520040, 15200405 and 15200430 select this list; CouponListFragment
            // then chooses its query from the same mode.
            frg = new CouponListFragment();
        } else {
            frg = new PoiDetailFragment2();
        }
        // The child reads the same keys, such as mode_poi_dialog and ID_POI_KEY, from the dialog's
        // arguments bundle passed here.
        frg.setArguments(args);

        tr.add(R.id.fragment_container, frg);
        // Runs on every activity creation, but the child is only added when the container holds none yet.
        tr.commit();
    }

    @Override
    public void notifyParentChanged() {
        if (getParentFragment() instanceof ItineraryFragment) {
            ((ItineraryFragment)getParentFragment()).notifyParentChanged();
        }
    }

}
