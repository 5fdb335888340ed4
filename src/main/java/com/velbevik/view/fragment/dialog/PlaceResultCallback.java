package com.velbevik.view.fragment.dialog;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.model.PlaceInfo;

/**
 * Places result callback.
 */
final class PlaceResultCallback implements ResultCallback<PlaceBuffer> {

    final AddPoiDialogFragment fragment;

    PlaceResultCallback(AddPoiDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(PlaceBuffer result) {
        // The buffer is released on both paths; after release the place data can no longer be
        // read.
        if (!result.getStatus().isSuccess()) {
            // Request did not complete successfully
            result.release();
            return;
        } else {
            // Get the Place object from the buffer.
            final Place place = result.get(0);
            final PlaceInfo placeInfo = new PlaceInfo(place);
            // set lat/long
            final LatLng latlng = place.getLatLng();
            // Picking a suggestion sets the location directly, so a new place can skip the
            // locate-on-map step.
            fragment.latitude = latlng.latitude;
            fragment.longitude = latlng.longitude;
            // assign
            fragment.nameText.setTag(latlng);
            // now retrieve place details
            new PlaceDetailsLoader(this, placeInfo).execute(place.getId());
        }
        // release the buffer
        result.release();
    }

}
