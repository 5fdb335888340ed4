// Stand-in for the old Google Places API's autocomplete result (com.google.android.gms.location.places),
// not served in that form: the suggestions of a query, with its status; the stand-in finds none.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Releasable, Iterable<AutocompletePrediction> {

    private final Status status;
    private final List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();

    AutocompletePredictionBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    @Override
    public void release() {
        predictions.clear();
    }
}
