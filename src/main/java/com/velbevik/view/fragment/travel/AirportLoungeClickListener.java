/*
 * Opens the airport-lounge offer for a flight in an in-app web view when its layout is tapped. The
 * URL comes from the lounge PoiInfo through AffiliateLinks, using the app language, the departure
 * city and the cached currency. Three placeholders are then filled with the departure airport
 * code, the flight label and the departure day. All flight data is read at click time from the
 * AirportServicesTask that created the listener.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.Currency2;
import com.velbevik.model.PoiInfo;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class AirportLoungeClickListener implements View.OnClickListener {
    private final PoiInfo carBookingInfo;
    private final AirportServicesTask parent;
    private final String iata;

    AirportLoungeClickListener(AirportServicesTask parent, PoiInfo carBookingInfo, String iata) {
        this.parent = parent;
        this.carBookingInfo = carBookingInfo;
        this.iata = iata;
    }

    @Override
    public final void onClick(View view) {
        String fDate = null;
        try {
            String flightDate = "";
            // A scheduled departure overrides the estimated one when both exist. The day is only
            // formatted when a scheduled departure is set, so an estimate alone never yields a
            // date.
            if (!StringUtils.isEmpty(parent.estimatedDeparture))
                flightDate = parent.estimatedDeparture;
            if (!StringUtils.isEmpty(parent.departure))
                flightDate = parent.departure;
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            if (!StringUtils.isEmpty(parent.departure))
                fDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parser.parse(flightDate));
        } catch (ParseException e) {
            AppUtils.logException(e, false);
        }
        BaseMtripActivity act = (BaseMtripActivity) parent.fragment.getActivity();
        String url = AffiliateLinks.buildAncillaryUrl(carBookingInfo, AppPreferences.get(parent.fragment.getActivity().getApplicationContext()).locale.getLanguage(), parent.departureCity, Currency2.loadCached(parent.fragment.getDbHelper(), false));
        // Each placeholder is replaced with plain text. A missing flight label or date leaves an
        // empty value in the URL.
        url = url.replace("---dep_air_iata---", iata);
        url = url.replace("---flight_num---", !StringUtils.isEmpty(parent.flightLabel) ? parent.flightLabel : "");
        url = url.replace("---dep_date---", StringUtils.isEmpty(fDate) ? "" : fDate);
        ActivityLauncher.openWebView(act, false, "", url, false, null, false);
    }
}
