/*
 * Holds the photo and thumbnail views of a place row and copies the row's ZSYMBOL value into the
 * photo view on bind.
 */
package com.velbevik.view.fragment.browse.holder;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.PositionImageView;

public class PhotoViewHolder {
    public final PositionImageView photoView;
    public final ViewGroup thumbLayout;

    public PhotoViewHolder(View view, boolean fullSize) {

        thumbLayout = (ViewGroup) view.findViewById(R.id.poiThumbRL);
        photoView = (PositionImageView) view.findViewById(R.id.photoIV);
        // In full-size mode the photo and its thumbnail container get the same height,
        // screenHeight divided by AppPreferences.getFour(); otherwise the layout heights stay.
        if (fullSize) {
            int photoSize = AppPreferences.getInstance(view.getContext()).screenHeight / AppPreferences.getFour();
            ViewGroup.LayoutParams params = photoView.getLayoutParams();
            params.height = photoSize;
            thumbLayout.getLayoutParams().height = photoSize;
        }
    }

    public void bind(Cursor cursor) {
        photoView.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
    }
}
