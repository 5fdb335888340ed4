/*
 * Hosts trip mode: it inflates the trip layout, opens a route map from route-start results and
 * handles the trip options dialog. Back is resolved through an AsyncTask whose background step
 * yields an action code, which onPostExecute maps to a destination screen. resolveAction returns
 * 5, so back opens the suggested itinerary. Accommodation deletions reported by the search
 * fragment refresh the data, while additions and updates do nothing here.
 */
package com.velbevik.view.trip;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.accommodation.AccommodationSearchFragment;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.fragment.dialogs.SaveItineraryDialogFragment;

import org.mapsforge.a.a.a;

public class TripActivity extends com.velbevik.view.BaseMtripActivity
        implements AccommodationSearchFragment.AccommodationListener, SingleChoiceListDialog.ItemChoiceListener {
    @Override
    public final void onBackRequested() {
        // The code computed in the background is switched on in onPostExecute; codes that are not
        // listed do nothing.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected final Integer doInBackground(Void... params) {
                return resolveAction();
            }
            @Override
            protected final void onPostExecute(Integer result) {
                super.onPostExecute(result);
                switch (result){
                    case 1 : {
                        ActivityLauncher.openExplorationMap(TripActivity.this);
                    } break ;
                    case 2: {
                        // Code 2 finishes this activity instead of opening another screen.
                        TripActivity.this.finish();
                    } return ;
                    case 3:
                        ActivityLauncher.openTravelLogin(TripActivity.this);
                        break;
                    case 4 :
                        ActivityLauncher.openVoyage(TripActivity.this);
                        break;
                    case 7:
                        ActivityLauncher.openGuideActivity(TripActivity.this);
                        break;
                    case 5: {
                        ActivityLauncher.openSuggestedItinerary(TripActivity.this);
                    } break;
                    case 6 : {
                        ActivityLauncher.openMapBrowser(TripActivity.this);
                    } break;
                    case 8: {
                        ActivityLauncher.openDataSetup(TripActivity.this,DatabaseManager.getInstance(getApplicationContext()));
                    } break;
                }
            }
            private Integer resolveAction() {
                try {
                    return 5;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return 8;
                }
            }
        }.execute();
    }
    @Override
    protected void onActivityResult(final int rq,final  int rs,final Intent d) {
        // Only successful results are considered, and the base class is called afterwards in every
        // case.
        if (rs == RESULT_OK) {
            switch (rq) {
                case 645 :
                case 923 :{
                    if (d != null) {
                        // The route ends at the stored end POI and starts from the start_lat and
                        // start_lon extras; a missing extra yields -500.
                        ActivityLauncher.openRouteMapFor(AppPreferences.getEndPoiId(getApplicationContext()), new a(d.getDoubleExtra("start_lat", -500D), d.getDoubleExtra("start_lon", -500D)), MapAction.ROUTAGE, TripActivity.this);
                    }
                } break ;
            }
        }
        super.onActivityResult(rq,rs,d);
    }

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        try {
            // If inflating the layout throws, the error is logged and the guide activity opens
            // instead.
            setContentView(R.layout.trip_activity);
            GuideUtils.doNothing() ;
        } catch (final Exception ex) {
            AppUtils.logException(ex, false);
            ActivityLauncher.openGuideActivity(TripActivity.this);
        }
    }

    /** The trip options (view.trip.dialog.ItineraryOptionsDialog, request 90): load a trip, save this one, share its link. */
    @Override
    public final void onItemChosen(int requestCode, int choice) {
        // Choices under any other request code are ignored.
        if (requestCode == 90 && choice == 12111111) {
            ActivityLauncher.openLoadTrip(this);
        } else if (requestCode == 90 && choice == 12111112) {
            SaveItineraryDialogFragment.show2(getSupportFragmentManager());
        } else if (requestCode == 90 && choice == 12111113) {
            ActivityLauncher.openShareItineraryLink(this, false);
        }
    }

    @Override public final void onLocationResult(int requestCode, int resultCode, final Location currenPosition) {}
    @Override public final void onAccommodationAdded() {}
    @Override public final void onAccommodationUpdated(){}
    /**
     * Only a deletion refreshes the data shown.
     */
    @Override public final void onAccommodationDeleted() { refreshData(); }
}
