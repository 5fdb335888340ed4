/*
 * Builds the custom balloon shown for a tapped marker, filling it from the marker's title and its
 * comma-separated snippet.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.component.RatingTextView;

final class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
    /**
     * Inflated once and reused for every marker, so each call overwrites every field the balloon
     * shows.
     */
    View balloonView;
    final BaseGoogleMapFragment fragment;

    InfoWindowAdapter(BaseGoogleMapFragment mapFragment)
    {
        this.fragment = mapFragment;
    }

    @Override
    public View getInfoWindow(final Marker m)
    {
        try
        {
            // Snippet fields used here are 1 as a float rating, 3 as an integer background colour
            // and 4 as the type label text.
            String[] dat = m.getSnippet().split(",");
            if (balloonView == null)
            {
                 balloonView = fragment.getActivity().getLayoutInflater().inflate(R.layout.custom_balloon_overlay_osm, null);
            }
            balloonView.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(Integer.valueOf(dat[3]));
            TextView typeITV = (TextView) balloonView.findViewById(R.id.iconSubject1ITV);
            typeITV.setTypeface(FontUtils.getTypeface(fragment.getActivity().getApplicationContext()));
            typeITV.setText(dat[4]);
            ((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(m.getTitle());
            RatingTextView ratingBar = (RatingTextView) balloonView.findViewById(R.id.poiRatingBarRB);
            ratingBar.setRating(Float.valueOf(dat[1]));

            return balloonView;
        }
        catch(Exception e)
        {

        }
        // Any parse or lookup failure ends here; when both methods return null, GoogleMap falls
        // back to its default info window.
        return null;
    }

    @Override
    public View getInfoContents(Marker m)
    {
        return null;
    }
}
