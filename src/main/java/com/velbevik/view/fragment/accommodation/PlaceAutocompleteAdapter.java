/*
 * Feeds Google Places autocomplete predictions into an AutoCompleteTextView. Typing runs the
 * Filter, whose performFiltering calls fetchPredictions off the main thread and blocks on the
 * Places query. publishResults then replaces the results list on the main thread and notifies the
 * view. Rows come from this adapter's own results list rather than ArrayAdapter's storage, which
 * is why getCount and getItem are overridden. Picking a row puts the prediction's full text into
 * the field.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions of Google Places for the text typed in an AutoCompleteTextView, limited by the
 * filter's place type. Each row shows the place's full description, the matched part in bold.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * One span instance is shared by every row; the Places text methods apply it to the matched
     * parts.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private final GoogleApiClient apiClient;
    private final AutocompleteFilter placeFilter;
    /**
     * The list is replaced whole by publishResults and never changed in place, so the filter
     * thread's list is handed over only on the main thread.
     */
    private ArrayList<AutocompletePrediction> results = new ArrayList<>();

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient apiClient, AutocompleteFilter filter) {
        // The built-in two-line layout supplies text1 and text2, which getView fills with the
        // primary text and the full text.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.apiClient = apiClient;
        this.placeFilter = filter;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return results.get(position);
    }

    public AutocompletePrediction getPrediction(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and sets text1 from the item's toString; both
        // texts are then overwritten with styled text.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(STYLE_BOLD));
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getFullText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint or a failed fetch leaves values null and count 0.
                ArrayList<AutocompletePrediction> found = constraint != null ? fetchPredictions(constraint) : null;
                if (found != null) {
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // With no results, results keeps its previous list and the view is only
                // invalidated.
                if (filterResults != null && filterResults.count > 0) {
                    results = (ArrayList<AutocompletePrediction>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Passing null as the style gives text without spans, so the field receives plain
                // text.
                return resultValue instanceof AutocompletePrediction
                        ? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Runs on the filter's thread, so it may wait (at most 60 s) for the Places answer. Null when
     * the client is not connected or the query failed.
     */
    private ArrayList<AutocompletePrediction> fetchPredictions(CharSequence constraint) {
        // Without a connected client no request is made, and the filter reports no results.
        if (apiClient == null || !apiClient.isConnected()) {
            return null;
        }
        PendingResult<AutocompletePredictionBuffer> pending =
                Places.GeoDataApi.getAutocompletePredictions(apiClient, constraint.toString(), null, placeFilter);
        // Blocking is acceptable only because this runs on the filter's worker thread. On timeout
        // the buffer's status is not success, and the method returns null.
        AutocompletePredictionBuffer buffer = pending.await(60, TimeUnit.SECONDS);
        Status status = buffer.getStatus();
        if (!status.isSuccess()) {
            AppUtils.logDebug();
            // The buffer is released on the failure path as well.
            buffer.release();
            return null;
        }
        ArrayList<AutocompletePrediction> found = new ArrayList<>();
        for (AutocompletePrediction prediction : buffer) {
            found.add(prediction);
        }
        buffer.release();
        return found;
    }
}
