// Stand-in for the old Google Places API's autocomplete suggestion (com.google.android.gms.location.places),
// not served in that form: the stand-in service suggests nothing, so none is ever made.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);
}
