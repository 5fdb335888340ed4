// Stand-in for the old Google Places API's place details lookup (com.google.android.gms.location.places),
// not served in that form: there is no Places service here, so every lookup fails with an empty
// buffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoDataApi {

    GeoDataApi() {
    }

    /**
     * Both lookups ignore their arguments and fail at once, whereas the real API sends them to the
     * Places service through the client.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return PendingResults.immediateFailedResult(new PlaceBuffer(new Status(CommonStatusCodes.API_NOT_CONNECTED)), client);
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        return PendingResults.immediateFailedResult(new AutocompletePredictionBuffer(new Status(CommonStatusCodes.API_NOT_CONNECTED)), client);
    }
}
