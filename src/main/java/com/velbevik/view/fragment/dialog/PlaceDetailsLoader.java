package com.velbevik.view.fragment.dialog;

import android.os.AsyncTask;

import com.velbevik.model.PlaceInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Place details loader.
 */
final class PlaceDetailsLoader extends AsyncTask<String, Void, Poi> {

    final PlaceResultCallback callback;
    final PlaceInfo placeInfo;

    PlaceDetailsLoader(PlaceResultCallback callback, PlaceInfo place) {
        super();
        this.callback = callback;
        placeInfo = place;
    }

    @Override
    protected Poi doInBackground(String... params) {
        try {
            // notes is poi
            placeInfo.notes = "poi";
            // set the temp code
            placeInfo.subtitle = StringUtils.generateUniqueId();
            // create the poi from place info
            return new Poi(placeInfo);
        } catch (Exception ex) {
            // log the error
            AppUtils.logError(ex, false);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Poi result) {
        super.onPostExecute(result);
        if (result != null && callback.fragment.addressText != null) {
            // The address field is filled from placeAddress rather than the address field. Skipped
            // once the dialog was destroyed, which nulls these views.
            callback.fragment.addressText.setText(result.address);
            callback.fragment.phoneText.setText(result.phone);
            callback.fragment.emailText.setText(result.email);
            callback.fragment.descriptionText.setText(result.description);
        }
    }

}
