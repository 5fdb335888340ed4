// Stand-in for the old Google Places API's result buffer (com.google.android.gms.location.places),
// not served in that form: the places of a lookup, with its status; the stand-in lookup finds
// none.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer implements Result, Releasable {

    private final Status status;
    private final List<Place> places = new ArrayList<Place>();

    PlaceBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int position) {
        // Nothing fills this list, so get always throws; Play services returns the found place.
        return places.get(position);
    }

    @Override
    public void release() {
        places.clear();
    }
}
