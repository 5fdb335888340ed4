// Stand-in for the old Google Places API's place (com.google.android.gms.location.places), not
// served in that form; the stand-in lookup never finds one.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    CharSequence getPhoneNumber();

    Uri getWebsiteUri();

    LatLng getLatLng();
}
