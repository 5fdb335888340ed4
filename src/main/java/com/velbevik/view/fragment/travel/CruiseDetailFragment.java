/*
 * Shows one cruise as a full-screen dialog built from a JSON string kept in the fragment
 * arguments. newInstance replaces any dialog already shown for the same voyage. onCreateView
 * parses the JSON once and fills each field through setText, which hides fields that have no
 * value. place builds the embarkation and disembarkation lines from a city and an optional
 * timestamp. The share button passes the same raw JSON on to TransportActionDialog, so sharing
 * still works when parsing failed.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.dialog.TransportActionDialog;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A cruise of the trip (transport type "cruise_type"): its name and company, embarkation and
 * disembarkation with their dates, comments and tags, and a button to share it.
 */
public class CruiseDetailFragment extends ResultDialogFragment {

    public static CruiseDetailFragment newInstance(FragmentManager fm, String json, int voyageId) {
        // The tag joins the class string and voyageId, so voyage 42 gets a different tag from
        // voyage 7. The fragment already under this tag is passed to removeFragmentByTag before
        // the new one is shown under it.
        String tag = CruiseDetailFragment.class.toString() + voyageId;
        removeFragmentByTag(fm, tag);
        CruiseDetailFragment fragment = new CruiseDetailFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // The JSON goes into the arguments Bundle, which the framework restores when the fragment
        // is recreated; onCreateView reads it back under the same "mess" key.
        args.putString("mess", json);
        fragment.setArguments(args);
        fragment.show(fm, tag);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cruise_detail_fragment, container, false);
        final String json = getArguments().getString("mess");
        // A parse failure is only logged: the text views keep their layout defaults, and both
        // buttons below are still wired.
        try {
            JSONObject cruise = new JSONObject(json);
            setText(view, R.id.cruiseNameTV, StringUtils.capitalize(cruise.optString("name")));
            // The company sits under "airline_company" for cruises too, the same key
            // TagFormatter.getProviderName reads.
            setText(view, R.id.cruiseCompanyTV, cruise.optString("airline_company"));
            setText(view, R.id.cruiseEmbarkationTV, place(cruise.optString("departure_city"), cruise.optString("departure")));
            setText(view, R.id.cruiseDisembarkationTV, place(cruise.optString("arrival_city"), cruise.optString("arrival")));
            setText(view, R.id.cruiseCommentsTV, cruise.optString("comments"));
            // TagFormatter gives one tag name per line, translated when a translation is stored,
            // and "" when the array is missing or empty, which hides the view.
            setText(view, R.id.cruiseTagsTV, TagFormatter.formatTags(getActivity().getApplicationContext(), cruise.optJSONArray("tags")));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        view.findViewById(R.id.cruiseShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransportActionDialog.showTransportDialog(getChildFragmentManager(), json);
            }
        });
        view.findViewById(R.id.cruiseCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw when the tap comes after the host's
                // state was saved.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    /**
     * "CITY, date at time"; a date that is missing or not "yyyy-MM-dd'T'HH:mm:ss" is left out.
     */
    private String place(String city, String date) {
        // A null city becomes "", so the result is never null. The city is upper-cased, e.g.
        // "bergen" becomes "BERGEN".
        String text = StringUtils.nullToEmpty(city).toUpperCase();
        if (!StringUtils.isEmpty(date)) {
            try {
                // The pattern has no zone, so the timestamp is read in the device's default time
                // zone. A new SimpleDateFormat is made on each call.
                long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date).getTime();
                // The date goes on a second line as the long date, the translated "at" word and
                // the short time, all in the device locale. On a parse failure the error is logged
                // and only the city line is returned.
                text += "\n" + DateFormat.getDateInstance(DateFormat.LONG).format(time) + " " + getString(R.string.at) + " "
                        + DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        return text;
    }

    private static void setText(View root, int id, String text) {
        TextView tv = root.findViewById(id);
        // Blank text and the literal text "null" count as empty. The literal can reach here
        // through optString for a field that holds JSON null.
        boolean empty = StringUtils.isBlank(text) || "null".equalsIgnoreCase(text);
        tv.setText(empty ? "" : text);
        // GONE, not INVISIBLE, so an empty field takes no room in the layout.
        tv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
