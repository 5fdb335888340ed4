/*
 * Supplies a coupon list inside the point-of-interest screens. It picks a cursor query according
 * to modePoiDialog and builds the string keys that BaseCouponFragment asks for. Each key joins a
 * fixed prefix with modePoiDialog and the current city from AppSettings, and most keys also
 * include subjectId. Parent notifications are forwarded to an enclosing ItineraryFragment.
 */
package com.velbevik.view.fragment.poi;

import com.velbevik.ActivityLauncher;
import com.velbevik.handler.CategoryIdQuery;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.SingleIdCursorProvider;
import com.velbevik.handler.VisitedQuery;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.poi.detail.BaseCouponFragment;
import com.velbevik.view.fragment.poi.detail.ItineraryFragment;

public final class CouponListFragment extends BaseCouponFragment implements ItineraryFragment
{

    @Override
    public CursorQuery createDataSource()
    {
        // Mode 15200405 lists the single item poiId, and 15200430 lists by categoryActivityKey.
        // Every other mode, including 1520040 from PoiDialogFragment, falls back to VisitedQuery.
        if (modePoiDialog == 15200405) {
            return new SingleIdCursorProvider(poiId);
        }
        else if(modePoiDialog == 15200430 ) {
            return new CategoryIdQuery(categoryActivityKey);
        }
        return new VisitedQuery();
    }

    @Override
    protected Class<?> getActivityClass()
    {
        return GuideBrowserCouponListActivity.class;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        listData = null;
    }
    
    @Override
    public String getSearchOpenKey() {
        // getActivity() is dereferenced here and in the other key methods, so each of them needs
        // the fragment to be attached.
        return "is_search_open" + modePoiDialog +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getMessKey() {
        return "mess" + modePoiDialog +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getStartDateKey() {

        // With no subject (subjectId of -1), this key is the empty string. Otherwise, for example,
        // mode 15200430, subject 7 and city X give optComp_new_startdate_15200430_7_X.
        if (subjectId == -1) return "";

        return "optComp_new_startdate_" + modePoiDialog + "_" + subjectId +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getEndDateKey()
    {
        if (subjectId == -1) return "";

        return "optComp_new_enddate_" + modePoiDialog + "_" + subjectId +"_"+  AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getCompKey() {

        if (subjectId == -1) return "";
        return "optComp_new_" + modePoiDialog + "_" + subjectId +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getCategoryKey() {

        if (subjectId == -1) return "";

        return "current_category_key_" + modePoiDialog + "_" + subjectId +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getSelectionKey() {

        if (subjectId == -1) return "";

        return "current_selection_" + modePoiDialog + "_" + subjectId +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getPoiKey() {

        // Unlike the subject keys, the POI and position keys put the activity class name where
        // subjectId would go, so they are shared by all subjects within one mode and city.
        return "id_poi_key_of_br_" + modePoiDialog + "_" + GuideBrowserCouponListActivity.class.getName() +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();

    }

    @Override
    public String getCurrentPositionKey() {
        return "CURRENT_POSITION_POI_" + modePoiDialog + "_" + GuideBrowserCouponListActivity.class.getName() +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public String getMunicipalityKey() {

        if (subjectId == -1) return "";

        return "current_municipality_key_" + modePoiDialog + "_" + subjectId +"_"+ AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
    }

    @Override
    public boolean handleAction() {
        // Starts the coupon list for subjectId with no third argument and reports false to the
        // caller.
        ActivityLauncher.openCouponList(getActivity(), subjectId , null);
        return false;
    }

    @Override
    public void notifyParentChanged() {
        // Only a parent fragment is notified; when this fragment is hosted directly by an
        // activity, the call does nothing.
        if (getParentFragment() instanceof ItineraryFragment) {
            ((ItineraryFragment) getParentFragment()).notifyParentChanged();
        }
    }

    @Override
    public boolean allowsEmpty() {
        return false;
    }
}
