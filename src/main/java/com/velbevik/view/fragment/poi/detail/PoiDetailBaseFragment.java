/*
 * Drives the compass, distance label, photo-suggestion button and action texts of a POI detail
 * page, and handles clicks on its buttons. onMessage switches on msg.what either to change
 * visibility and colours for the photo state or to update the compass from a heading sent in
 * msg.obj. onLocationChanged and onDataLoaded update the distance and the photo. onClick
 * dispatches by view id to dialogs and other screens, and some actions first run an anonymous
 * AsyncTask that queries the database in the background and then acts on the UI thread. The view
 * fields are nulled in onDestroy.
 */
package com.velbevik.view.fragment.poi.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.types.RouteOrigin;
import com.velbevik.handler.BackgroundLoader;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.model.Currency2;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ReportPoiErrorFragment;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.fragment.nearby.PoiDialogFragment;
import com.velbevik.view.fragment.review.RatingDialogFragment;
import com.velbevik.view.fragment.review.VotesDialogFragment;

public abstract class PoiDetailBaseFragment extends PoiDetailFragment {
    protected View suggestPhotoButton;
    protected TextView secondaryActionText;
    protected TextView primaryActionText;
    protected CompassView compassView;
    protected TextView distanceView;
    protected RoundedBkgLinearLayout compassContainer;
    /**
     * When false, the distance label stays invisible and clicks on the locate-on-map and route
     * buttons do nothing.
     */
    protected boolean hasLocation;

    /**
     * Handles the UI update messages
     */
    @Override
    public final void onMessage(Message msg) {
        try {
            if(isUnavailable())
                return;

            // A null message is ignored, as is any what value without a case.
            if(msg != null)
                switch (msg.what) {
                // Codes 0 and 1 only show or hide the suggest-photo button.
                case 0:
                    if(suggestPhotoButton != null)
                        suggestPhotoButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    if(suggestPhotoButton != null)
                        suggestPhotoButton.setVisibility(View.GONE);
                    break;
                // Code 2 sets the look without a photo. The photo is hidden but keeps its layout
                // space, the compass area takes the placeholder colour with dark compass and
                // distance text, the suggest button gets the suggested background and the action
                // texts turn light grey.
                case 2:
                    if(photoView != null)
                        photoView.setVisibility(View.INVISIBLE);

                    if(compassContainer != null) {
                        compassContainer.setBackgroundColor(placeholderColor);
                    }
                    compassView.setTextColor(darkColor);
                    distanceView.setTextColor(darkColor);

                    if(suggestPhotoButton != null)
                        suggestPhotoButton.setBackgroundResource(R.drawable._bkg_button_suggested);

                    if(primaryActionText != null)
                        primaryActionText.setTextColor(lightGreyColor);
                    if(secondaryActionText != null)
                        secondaryActionText.setTextColor(lightGreyColor);
                    break;
                // Code 3 shows the photo again and sets the compass area to the circle colour,
                // with currentIndex used as the compass and distance text colour. The action texts
                // and the suggest button are left as they were.
                case 3:
                    if(photoView != null)
                        photoView.setVisibility(View.VISIBLE);

                    if (compassContainer != null) {
                        compassContainer.setBackgroundColor(circleColor);
                    }
                    compassView.setTextColor(currentIndex);
                    distanceView.setTextColor(currentIndex);
                    break;
                // Unlike code 3, code 5 also clears the suggest button's background and gives both
                // action texts the white colour-state list.
                case 5:
                    //picture
                    if(photoView != null)
                        photoView.setVisibility(View.VISIBLE);

                    if(suggestPhotoButton != null)
                        suggestPhotoButton.setBackgroundResource(0);

                    if(compassContainer != null) {
                        compassContainer.setBackgroundColor(circleColor);
                    }

                    ColorStateList stateList = AppUtils.getColorStateList(getContext(),
                            R.drawable._txt_icon_white_color);
                    if(primaryActionText != null)
                        primaryActionText.setTextColor(stateList);
                    if(secondaryActionText != null)
                        secondaryActionText.setTextColor(stateList);

                    compassView.setTextColor(currentIndex);
                    distanceView.setTextColor(currentIndex);
                    break;
                // Code 4 expects msg.obj to be a Float heading. The cast unboxes it, and any other
                // object throws an exception that the catch below logs.
                case 4:
                    if(poi != null) {
                        this.updateCompass(poi.getLatitude(), poi.getLongitude(),
                                (float) msg.obj);
                    }
                    break;
                default:
                    
                }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
    }


    /**
     * Update the compass
     */
    protected final void updateCompass(double lat, double lon, float heading) {
        try {
            // Skips when the fragment is gone or a compass view is missing; isViewInvalid also
            // covers the parent's conditions.
            if(isUnavailable() || compassContainer == null || compassView == null || isViewInvalid())
                return;

            // The POI position and the device heading go through computeNorthOrientation to give
            // the orientation set on the compass view.
            float ovrHeading = computeNorthOrientation(lat, lon, heading);
            // The container is shown only for valid coordinates and a distance that is neither
            // empty nor the "..." text. The compass view inside is always made visible, so the
            // container alone decides whether it appears.
            compassContainer.setVisibility(MapUtils.isValidCoordinate(lat, lon) && !StringUtils.isEmpty(poi.formattedDistance) && !poi.formattedDistance
                    .equalsIgnoreCase("...") ? View.VISIBLE : View.GONE);
            compassView.setVisibility(View.VISIBLE);
            compassView.setNorthOrientation(ovrHeading);
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views are dropped after super.onDestroy; with compassView null, isViewInvalid
        // reports true and updateCompass stops early.
        this.secondaryActionText = null;
        this.suggestPhotoButton = null;
        this.primaryActionText = null;
        this.compassView = null;
        this.distanceView = null;
        this.compassContainer = null;
    }

    /**
     * Show the distance text when it is known
     */
    @Override
    protected final void onLocationChanged() {
        if(distanceView == null || isUnavailable())
            return;

        // Both a formatted distance and hasLocation are needed; otherwise the label turns
        // INVISIBLE and keeps its layout space.
        if (poi.formattedDistance != null && hasLocation) {
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(poi.formattedDistance);
        } else
            distanceView.setVisibility(View.INVISIBLE);
    }

    /**
     * Set the POI gallery image (first photo)
     */
    @Override
    public void onDataLoaded(Integer what, Integer err, String newPic) {
        if(isUnavailable())
            return;

        // Only a what other than 248 is handled. Error -110 makes the suggest button replace the
        // photo. Any other result loads newPic over the network in online mode or from local
        // storage, and stores it as poi.picture.
        if (what != 248) {
            //there was an error downloading the image - suggest a photo
            if(err == -110) {
                suggestPhotoButton.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.INVISIBLE);

                //set other image path
            } else {
                suggestPhotoButton.setVisibility(View.GONE);
                if (isOnlineMode())
                    ImageLoader.loadGraphic(newPic, null, photoView);
                else
                    // local
                    ImageLoader.loadLocalImage(newPic, photoView, false);

                poi.picture = newPic;
            }

            //Notify the rest of the app the pic is loaded
            BaseMtripActivity activity = (BaseMtripActivity)getActivity();
            activity.notifyAction(93);
        }
    }

    @Override
    public boolean isViewInvalid() {
        // Adds a missing compass view to the parent's invalid conditions.
        return (compassView == null || super.isViewInvalid());
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onClick(View v) {
        if(v == null)
            return;

        // An exception from any action is logged instead of propagating.
        try {
            switch(v.getId()) {
            case R.id.reportErrorBtn:
                ReportPoiErrorFragment.showReportDialog(getChildFragmentManager());
                break;
            case R.id.rateItPoiDetailBtn:
                // show the rating fragment
                RatingDialogFragment.show(getChildFragmentManager(), poi.id, true);
                break;
            case R.id.nearByInc:
                PoiDialogFragment.showPoiDialog(getChildFragmentManager(),
                            poi.id, poi.subjectId);
                break;
            case R.id.numberOfVotesTV:
                VotesDialogFragment.show(getChildFragmentManager(),
                        poi.id);
                break;
            case R.id.contactInfo:
                // open the dialer
                v.getContext().startActivity(new Intent(Intent.ACTION_DIAL, GuideUtils.toTelUri(poi.phone)));
                break;
            case R.id.bookInfoBtn:
                NavigationHelper.openContactOptions(this, poi.idMtrip,
                        poi.bookingInfo, poi.bookingContact);
                break;
            case R.id.editPoiBtn:
                ActivityLauncher.showAdDialog(poi.id, poi.categoryId, poi.subjectId,
                        R.string.Public_Place, getChildFragmentManager());
                break;
            case R.id.locateOnMapBtn:
                if(!hasLocation)
                    return;

                // Online mode opens the map view directly. Offline mode first checks in the
                // background that the POI lies inside the selected map area.
                if(isOnlineMode())
                    ActivityLauncher.openMapView(getActivity(), true, null);
                else
                    new AsyncTask(){
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return checkInsideMap();
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            Boolean insideArea = (Boolean)result;
                            super.onPostExecute(insideArea);
                            // A gone fragment or a null result ends the callback.
                            if(isUnavailable() || insideArea == null)
                                return;

                            try {
                                // Inside the area the POI is located on the built-in map. Outside
                                // it the same question dialog is shown, on the child fragment
                                // manager when the parent is a PoiPagerFragment and on the
                                // activity's manager otherwise.
                                if (insideArea) {
                                    FragmentActivity activity = getActivity();
                                    Poi poiToShow = poi;
                                    BaseMtripActivity mtripActivity = (BaseMtripActivity)getActivity();

                                    Context ctx = activity.getApplicationContext();
                                    // The POI's coordinates are saved to preferences before the
                                    // map fragment opens in LOCATE_POI mode for this POI id.
                                    AppPreferences.saveLatitude(poiToShow.getLatitude(),
                                            1, ctx);
                                    AppPreferences.saveLongitude(poiToShow.getLongitude(), 1, ctx);
                                    ActivityLauncher.showMapFragment(activity,
                                            poiToShow.id,
                                            -1,
                                            MapAction.LOCATE_POI, false, -1);
                                } else if(getParentFragment() instanceof PoiPagerFragment)
                                    ActivityLauncher.showLocalizedDialog(
                                            getChildFragmentManager(),
                                        getString(R.string.This_location_is_outside_the_map_boundaries),
                                        getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                            R.string.Do_you_want_to_show_this_location_in_the_Maps_application__,
                                        getActivity().getApplicationContext()
                                    );
                                else {
                                    FragmentActivity context = getActivity();
                                    ActivityLauncher.showLocalizedDialog(
                                            context.getSupportFragmentManager(),
                                        getString(R.string.This_location_is_outside_the_map_boundaries),
                                        getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                            R.string.Do_you_want_to_show_this_location_in_the_Maps_application__,
                                        context.getApplicationContext());
                                }
                            } catch (Exception ex) {
                                AppUtils.logException(ex, false);
                            }
                        }

                        private Boolean checkInsideMap() {
                            try {
                                AppSettings.init(getActivity().getApplicationContext());
                                // every location counts as inside the map for the ghost city
                                if ("ghost_city".equalsIgnoreCase(AppSettings.getCity()))
                                    return Boolean.TRUE;

                                // Otherwise the answer is whether the selected map area loaded
                                // from the database contains the POI. Any exception gives FALSE,
                                // which leads to the outside-the-map dialog.
                                MapRegion r = MapRegion.loadSelectedArea(getDatabase());
                                return r.contains(poi);
                            } catch (Exception ex) {
                                AppUtils.logException(ex, false);
                            }
                            return Boolean.FALSE;
                        }
                    }.execute();
                break;
            case R.id.routeBtn:
                if(!hasLocation)
                    return;

                Context ctx = ((BaseMtripActivity)getActivity()).getApplicationContext();

                new AsyncTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // The background step only tests whether the itinerary has a start POI id
                        // above zero; a lookup error counts as FALSE.
                        return hasRoutes();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        Boolean hasRestaurants = (Boolean)result;
                        super.onPostExecute(hasRestaurants);
                        if(isUnavailable() || poi == null)
                            return;

                        // The background result is passed to showBookingOptions, with
                        // RouteOrigin.POI_DETAIL as the origin.
                        ActivityLauncher.showBookingOptions(
                            poi.id,
                            -1,
                            poi.subjectId,
                            getActivity(), hasRestaurants,
                                    false, RouteOrigin.POI_DETAIL, getChildFragmentManager());
                    }

                    private Boolean hasRoutes() {
                        try {
                            return Itinerary.getStartPoiId(getDatabase()) > 0;
                        } catch (Exception ex) {
                            AppUtils.logException(ex, false);
                        }
                        return Boolean.FALSE;
                    }
                }.execute();
                break;
            case R.id.suggestedBtn:
            case R.id.pictureAttractionDescription:
                //save current poi id in prefs
                preferences.put(
                        "HK_CURRENT_POI_ID_FOR_SUGGESSTED", poi.id);
                // The POI id is stored under a preference key first. BackgroundLoader.executeLoad
                // then runs with this fragment, the current picture and both POI ids.
                BackgroundLoader.executeLoad(this, poi.picture, poi.id,
                        poi.idMtrip,
                        getDatabase());
                break;
            case R.id.chevronTV:
            case R.id.descriptionInc:
                // Newlines in the description become <br/> breaks for the web view, and a missing
                // description is sent as empty text.
                ActivityLauncher.openWebViewDescription(getActivity(),
                        poi.description != null ? poi.description.replaceAll("\n", "<br/>") : "",
                                poi.name, poi.id);
                break;
            case R.id.bookNowBarBtn:
            case R.id.bookNowBarBtn2:
                // use the mobile booking site
                Currency2 c = getCurrency();
                String bookingUrl = String.format(
                        "%s?aid=%s&hotel_id=%d&stage=0&hostname=www.booking.com&test=0&lang=%s&selected_currency=%s",
                    poi.bookingPageUrl != null ?
                            poi.bookingPageUrl.replaceFirst("www", "m") :
                                "m.booking.com", "", poi.hotelId,
                            AppPreferences.normalizeLanguage(AppPreferences.getLocale(
                                    getActivity().getApplicationContext()).getLanguage()),
                        c != null && c.name != null ? c.name : "");
                // The page opens only if AppUtils.isUrlValid accepts the built address; otherwise
                // the click does nothing.
                if(AppUtils.isUrlValid(bookingUrl))
                    ActivityLauncher.openBookingDate(getActivity(),
                            poi.name, bookingUrl);
                break;
            default:
            
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
    }
}
