/*
 * Loads a POI in an MtripAsyncTask and fills the page in showPoi, which then starts
 * OpeningStatusTask. That task's progress arrives in onTaskProgress, tagged with the POI id, so
 * results for an earlier POI are ignored. Views are bound once in bindViews: the add button goes
 * through FragmentClickListener, and the other actions go to the inherited onClick. Answers from
 * dialogs opened by the page reach the BaseMtripActivity through onConfirm and onDismissed.
 * postEvent reports the page's own events to a listening parent fragment or activity. Fields such
 * as poi, number, photoView and compassView are inherited.
 */
package com.velbevik.view.fragment.poi.detail;

import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.task.MtripAsyncTask;

import java.util.ArrayList;

/**
 * One page of POI details: loads the POI of its argument and fills the header, photo, compass,
 * description, address, contact and booking views; OpeningStatusTask then adds the opening status
 * and the nearby and related POIs. The add button puts the POI into the trip's displayed day and
 * period (AddToTripCheckTask).
 */
public class PoiDetailFragment2 extends PoiDetailBaseFragment {

    // The screen that opened the page (the POI dialog mode); 151000 lists no related POIs.
    int sourceId;
    // True while an OpeningStatusTask runs.
    boolean mLoadComments;
    // Opened from the map: the page does not offer to locate the POI on the map again.
    private boolean mapMode;

    /**
     * Bound in bindViews and cleared in onDestroy; showPoi and onTaskProgress only reach them
     * after checking isViewInvalid.
     */
    private TextView nameView;
    private TextView subtitleView;
    private TextView openingStatusView;
    private TextView descriptionView;
    private TextView addressView;
    private TextView contactView;
    private TextView infoView;
    private TextView nearbyView;
    private TextView relatedView;
    private View descriptionContainer;
    private View nearbyContainer;
    private View relatedContainer;
    private View locateButton;
    private View routeButton;
    private View bookInfoButton;
    private View bookNowButton;
    private View editButton;

    /**
     * Stores the POI id under "num", the opening screen under the POI dialog mode key and the map
     * flag under "KY_MAP_MODE", which onCreate reads back.
     */
    public static PoiDetailFragment2 newInstance(int poiId, int sourceId, boolean mapMode) {
        PoiDetailFragment2 fragment = new PoiDetailFragment2();
        Bundle args = new Bundle();
        args.putInt("num", poiId);
        args.putInt(PoiDialogFragment.modePoiDialogKey, sourceId);
        args.putBoolean("KY_MAP_MODE", mapMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ID_POI_KEY is consulted only when "num" is absent, so arguments from newInstance are not
        // overridden.
        Bundle args = getArguments();
        // The POI dialogs hand over their own arguments, which name the POI under ID_POI_KEY.
        if (args != null && !args.containsKey("num") && args.containsKey("ID_POI_KEY"))
            number = args.getInt("ID_POI_KEY");
        sourceId = defaultId;
        // Without an arguments bundle mapMode stays false, so the locate button shows whenever the
        // POI has valid coordinates.
        mapMode = args != null && args.getBoolean("KY_MAP_MODE");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.poi_detail_fragment;
    }

    @Override
    protected void bindViews(View view) {
        photoView = (ImageViewWithCallBack) view.findViewById(R.id.pictureAttractionDescription);
        // componentCallback is also the path showPoi takes when the POI has no picture.
        photoView.setImageCallBack(componentCallback);
        headerView = view.findViewById(R.id.poiHeaderLL);
        nameView = (TextView) view.findViewById(R.id.poiNameTV);
        subtitleView = (TextView) view.findViewById(R.id.poiSubtitleTV);
        primaryActionText = (TextView) view.findViewById(R.id.rateItPoiDetailBtn);
        secondaryActionText = (TextView) view.findViewById(R.id.numberOfVotesTV);
        suggestPhotoButton = view.findViewById(R.id.suggestedBtn);
        compassContainer = (RoundedBkgLinearLayout) view.findViewById(R.id.compassLL);
        compassView = (CompassView) view.findViewById(R.id.compassView);
        distanceView = (TextView) view.findViewById(R.id.distanceTV);
        openingStatusView = (TextView) view.findViewById(R.id.openingStatusTV);
        descriptionContainer = view.findViewById(R.id.descriptionInc);
        descriptionView = (TextView) view.findViewById(R.id.descriptionTV);
        addressView = (TextView) view.findViewById(R.id.addressTV);
        contactView = (TextView) view.findViewById(R.id.contactInfo);
        infoView = (TextView) view.findViewById(R.id.infoTV);
        bookInfoButton = view.findViewById(R.id.bookInfoBtn);
        bookNowButton = view.findViewById(R.id.bookNowBarBtn);
        nearbyContainer = view.findViewById(R.id.nearByInc);
        nearbyView = (TextView) view.findViewById(R.id.nearByTV);
        relatedContainer = view.findViewById(R.id.relatedLL);
        relatedView = (TextView) view.findViewById(R.id.relatedTV);
        editButton = view.findViewById(R.id.editPoiBtn);
        locateButton = view.findViewById(R.id.locateOnMapBtn);
        routeButton = view.findViewById(R.id.routeBtn);

        // the add button goes through handleClick; the other actions through the base onClick
        view.findViewById(R.id.addToTripBtn).setOnClickListener(new FragmentClickListener(this));
        // Every id here must exist in poi_detail_fragment: findViewById returns null for a missing
        // one, and setOnClickListener would then throw. chevronTV and reportErrorBtn are wired
        // here but kept in no field.
        int[] clickable = {R.id.pictureAttractionDescription, R.id.suggestedBtn, R.id.rateItPoiDetailBtn,
                R.id.numberOfVotesTV, R.id.locateOnMapBtn, R.id.routeBtn, R.id.descriptionInc, R.id.chevronTV,
                R.id.contactInfo, R.id.bookInfoBtn, R.id.bookNowBarBtn, R.id.nearByInc, R.id.editPoiBtn,
                R.id.reportErrorBtn};
        for (int id : clickable)
            view.findViewById(id).setOnClickListener(this);
    }

    @Override
    protected void loadContent(final int poiId) {
        new MtripAsyncTask() {
            @Override
            protected Object doInBackground() {
                try {
                    // When isUnavailable already holds, no query runs and the result is null.
                    if (isUnavailable())
                        return null;
                    return Poi.loadDetails(getDatabase(), poiId, getActivity());
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                }
                return null;
            }

            @Override
            protected void onPostResult(Object result) {
                // An unknown id leaves the page as it is.
                if (isUnavailable() || isViewInvalid() || result == null)
                    return;
                // The cast relies on Poi.loadDetails returning a Poi.
                showPoi((Poi) result);
            }
        }.execute();
    }

    private void showPoi(Poi loaded) {
        // poi and number are set first, because onTaskProgress compares poi.id with the id its
        // task was started for.
        poi = loaded;
        number = loaded.id;
        // the page now takes location updates and shows the description
        requestHeaderShow = false;
        showDescription = true;
        // hasLocation decides both the route and the locate buttons below.
        hasLocation = MapUtils.isValidCoordinate(poi.getLatitude(), poi.getLongitude());

        nameView.setText(poi.name);
        // For example, an empty subtitle shows categoryName instead.
        subtitleView.setText(!StringUtils.isEmpty(poi.subtitle) ? poi.subtitle : poi.categoryName);

        setHtml(descriptionView, descriptionContainer, buildDescriptionHtml());
        setHtml(addressView, addressView, buildAddressHtml());
        setHtml(infoView, infoView, buildInfoHtml());

        // The phone is set even when empty; the view is then hidden.
        contactView.setText(poi.phone);
        contactView.setVisibility(StringUtils.isEmpty(poi.phone) ? View.GONE : View.VISIBLE);
        // Shown when either bookingInfo or bookingContact has text; only both empty hides it.
        bookInfoButton.setVisibility(StringUtils.isEmpty(poi.bookingInfo) && StringUtils.isEmpty(poi.bookingContact)
                ? View.GONE : View.VISIBLE);
        // A hotelId of 0 or below hides the booking button.
        bookNowButton.setVisibility(poi.hotelId > 0 ? View.VISIBLE : View.GONE);
        editButton.setVisibility(poi.isPrivate ? View.VISIBLE : View.GONE);
        routeButton.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
        // In map mode the locate button stays hidden even with coordinates.
        locateButton.setVisibility(hasLocation && !mapMode ? View.VISIBLE : View.GONE);
        // Runs after poi and hasLocation are set, so it sees the new POI.
        onLocationChanged();

        // The callback sizes the photo and asks for the matching colours; without a picture the
        // failure path shows the default background.
        if (StringUtils.isEmpty(poi.picture))
            componentCallback.onLoadFailed();
        else if (isOnlineMode())
            ImageLoader.loadGraphic(poi.picture, null, photoView);
        else
            ImageLoader.loadLocalImage(poi.picture, photoView, false);

        // While a task runs no second one starts; if the POI changed in the meantime,
        // onTaskProgress drops that task's progress because the id no longer matches.
        if (!mLoadComments)
            new OpeningStatusTask(this, poi.id).execute();
    }

    /**
     * The device heading turns the compass: it goes through the page handler (message 4), which
     * drops it while the page is hidden or has no POI.
     */
    @Override
    public void onHeadingChanged(float heading) {
        onProgressChanged(heading);
    }

    /**
     * The text view and the view whose visibility changes can differ: the description hides its
     * whole include, while address and info hide themselves.
     */
    private static void setHtml(TextView view, View container, Spanned html) {
        if (html == null) {
            container.setVisibility(View.GONE);
        } else {
            view.setText(html);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * What OpeningStatusTask publishes for the POI of the given id: 1119 the closed label (shown,
     * colour, text), 1117 the nearby POIs, 121212 the related POIs and their label.
     */
    @SuppressWarnings("unchecked")
    void onTaskProgress(Object[] progress, int index) {
        // Progress of a task started for another POI is dropped.
        if (isUnavailable() || isViewInvalid() || poi == null || poi.id != index || progress == null
                || progress.length < 2)
            return;

        try {
            // progress[0] is the message code as an Integer; any cast or index error is caught and
            // logged, and the views stay as they were.
            switch ((Integer) progress[0]) {
                case 1119:
                    // The colour and text entries are read only when the flag is true, so hiding
                    // the label needs only the flag.
                    if ((Boolean) progress[1]) {
                        openingStatusView.setTextColor((Integer) progress[2]);
                        openingStatusView.setText((String) progress[3]);
                        openingStatusView.setVisibility(View.VISIBLE);
                    } else
                        openingStatusView.setVisibility(View.GONE);
                    break;
                case 1117:
                    // Names are joined with ", ", e.g. POIs A, B and C give "A, B, C"; an empty
                    // list clears the text and hides the container.
                    ArrayList<Poi> linked = (ArrayList<Poi>) progress[1];
                    StringBuilder names = new StringBuilder();
                    for (Poi p : linked) {
                        if (names.length() > 0)
                            names.append(", ");
                        names.append(p.name);
                    }
                    nearbyView.setText(names.toString());
                    nearbyContainer.setVisibility(linked.isEmpty() ? View.GONE : View.VISIBLE);
                    break;
                case 121212:
                    // progress[1], the POI list, is not read here; only the label in progress[2]
                    // is shown.
                    relatedView.setText((String) progress[2]);
                    relatedContainer.setVisibility(View.VISIBLE);
                    break;
                // Unknown codes are ignored.
                default:
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
    }

    /**
     * The add button: the POI goes into the day and period that the current trip shows.
     */
    void handleClick() {
        if (isUnavailable() || poi == null)
            return;
        try {
            // A null itinerary makes the tap do nothing.
            Itinerary itinerary = Itinerary.getCurrent(getDatabase());
            // displayDay and periodType are read at tap time, so the POI goes to whatever the trip
            // shows at that moment.
            if (itinerary != null)
                new AddToTripCheckTask(this, itinerary.displayDay, itinerary.periodType).execute();
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
    }

    /**
     * Tells the host about an event of this page, the way dialogs hand back their results: the
     * parent fragment when it listens, else the activity.
     */
    void postEvent(int code, String data, Object customData) {
        if (isUnavailable())
            return;
        // The parent fragment is tried before the activity; when neither is a ResultListener the
        // event is dropped.
        if (getParentFragment() instanceof ResultDialogFragment.ResultListener)
            ((ResultDialogFragment.ResultListener) getParentFragment()).onConfirm(code, data, customData);
        else if (getActivity() instanceof ResultDialogFragment.ResultListener)
            ((ResultDialogFragment.ResultListener) getActivity()).onConfirm(code, data, customData);
    }

    @Override
    public void onConfirm(int requestCode, String data, Object customData) {
        // The host activity must be a BaseMtripActivity; here and in onDismissed the cast throws
        // otherwise.
        if (isUnavailable())
            return;
        // The map question's first button is Cancel; the answers of the other dialogs go on to the
        // activity.
        if (requestCode == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__)
            return;
        ((BaseMtripActivity) getActivity()).onDialogConfirm(requestCode, data, customData);
    }

    @Override
    public void onDismissed(int requestCode) {
        if (!isUnavailable())
            ((BaseMtripActivity) getActivity()).onDismissed(requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the views declared in this class are cleared; inherited view fields are not touched
        // here.
        nameView = null;
        subtitleView = null;
        openingStatusView = null;
        descriptionView = null;
        addressView = null;
        contactView = null;
        infoView = null;
        nearbyView = null;
        relatedView = null;
        descriptionContainer = null;
        nearbyContainer = null;
        relatedContainer = null;
        locateButton = null;
        routeButton = null;
        bookInfoButton = null;
        bookNowButton = null;
        editButton = null;
    }
}
