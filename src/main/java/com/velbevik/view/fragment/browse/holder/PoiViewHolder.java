/*
 * Binds one place row of the browse list from a cursor and routes its taps to a Callback owned by
 * the list. The constructor looks up the row's views and wires the row click, the add/remove
 * button and, for one layout id, the delete button; bind then reads the row's columns and asks the
 * callback which optional parts to show. Row and add/remove clicks go through onClick, while
 * delete taps go through DeleteClickListener, which reads and clears the pendingId that bind
 * fills.
 */
package com.velbevik.view.fragment.browse.holder;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.types.AddMode;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Defaults;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.holder.CursorViewHolder;

public class PoiViewHolder extends CursorViewHolder
        implements View.OnClickListener {
    public final View featuredView;
    public final TextView titleView;
    public final View yelpView;
    public final TextView reviewView;
    public TextView useInTripView;
    public AddRemoveButtonTextView addToPoiButton;

    public Button deleteButton;
    protected Callback callback;
    /**
     * Id passed to onFavoriteClick by the delete button, with -1 meaning none; set in bind from
     * ZA_ZIDMTRIP and cleared by DeleteClickListener or by a row click.
     */
    protected int pendingId;
    public RatingTextView ratingView;
    public TextView favoriteView;
    private ImageView yelpStar1;
    private ImageView yelpStar2;
    private ImageView yelpStar3;
    private ImageView yelpStar4;
    private ImageView yelpStar5;
    /**
     * Title colors read once from resources; bind picks between them when the callback highlights
     * selection.
     */
    protected int mColorNormal;
    protected int mColorHighlight;
    /**
     * itemId, position and tripId are refreshed on each bind and are what the click handlers pass
     * to the callback.
     */
    public int itemId;
    public int position;
    public int tripId = -1;
    public boolean addedIn;

    public PoiViewHolder(View view, int resId, Callback callback) {
        super(view);

        mColorNormal = AppUtils.getColor(view.getContext(), R.color.TGLightGreyColor);
        mColorHighlight = AppUtils.getColor(view.getContext(), R.color.mainColor);
        this.callback = callback;
        view.setOnClickListener(this);

        deleteButton = (Button) view.findViewById(R.id.deleteBtn);

        addToPoiButton = (AddRemoveButtonTextView) view.findViewById(R.id.addToPoiListTB);
        featuredView = view.findViewById(R.id.featuredIV);

        titleView = (TextView) view.findViewById(R.id.poiTitleTV);
        ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);

        favoriteView = (TextView) view.findViewById(R.id.favoriteIV);
        useInTripView = (TextView) view.findViewById(R.id.useInTripIV);
        // Only the layout with id 900001 gets a delete listener; other layouts leave the delete
        // button without one.
        if (resId == 900001) {
            deleteButton.setOnClickListener(new DeleteClickListener(this, callback));
        }

        // Kept hidden until bind decides from the add mode whether it shows.
        addToPoiButton.setVisibility(View.GONE);
        addToPoiButton.setChecked(true);
        addToPoiButton.setOnClickListener(this);

        yelpView = view.findViewById(R.id.yelpInc);
        reviewView = (TextView) view.findViewById(R.id.reviewTV);

        // The yelp block is optional in the layout, hence the null check; it starts hidden.
        if (yelpView != null)
            yelpView.setVisibility(View.GONE);
        yelpStar1 = (ImageView) view.findViewById(R.id.startYelp1IV);
        yelpStar2 = (ImageView) view.findViewById(R.id.startYelp2IV);
        yelpStar3 = (ImageView) view.findViewById(R.id.startYelp3IV);
        yelpStar4 = (ImageView) view.findViewById(R.id.startYelp4IV);
        yelpStar5 = (ImageView) view.findViewById(R.id.startYelp5IV);
    }

    @Override
    public void bind(Cursor cursor) {
        if (yelpView != null)
            yelpView.setVisibility(View.GONE);

        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // tripId comes from ZA_ZIDMTRIP while itemId comes from _id; the add/remove callback
        // receives both.
        this.tripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
        if (this.callback.isDeleteVisible()) {
            deleteButton.setVisibility(View.VISIBLE);
            // The delete button acts on this row's place, by the id that onFavoriteClick takes.
            pendingId = tripId;
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        position = cursor.getPosition();

        // Show featured flag if poi is featured
        featuredView.setVisibility(View.GONE);
        // getColumnIndex returns -1 for a missing column, so this block runs only when the index
        // of ZA_ZFEATURED is above 0; otherwise the row keeps whatever background it already had.
        if (cursor.getColumnIndex("ZA_ZFEATURED") > 0) {
            boolean isFeatured = cursor.getInt(cursor.getColumnIndex("ZA_ZFEATURED")) == 1;
            if (isFeatured) {
                featuredView.setVisibility(View.VISIBLE);
                itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_featured);
            } else
                itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
        }

        // Highlight selected item
        if (this.callback.isSelectionHighlighted()) {
            // Available places get the highlight color and others the grey; without highlighting
            // the title keeps its current color.
            if (this.callback.isPoiAvailable(id)) titleView.setTextColor(mColorHighlight);
            else titleView.setTextColor(mColorNormal);
        }

        itemId = id;

        String title = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
        titleView.setText(title);

        if (this.callback.isSubjectEnabled()) {
            ratingView.setVisibility(View.VISIBLE);
            float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
            ratingView.setRating(rating);
        } else ratingView.setVisibility(View.GONE);


        // The favorite mark shows only when the callback does not hide favorites and ZA_ZFAVORITE
        // equals 1.
        if (!this.callback.isFavoriteHidden() && cursor.getFloat(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1)
            favoriteView.setVisibility(View.VISIBLE);
        else favoriteView.setVisibility(View.GONE);
        useInTripView.setVisibility(cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1 ? View.VISIBLE : View.GONE);
        switch (this.callback.getAddMode()) {
            case ACCOMODATION_GENIUS:
            case ACCOMODATION:
                addToPoiButton.setVisibility(View.VISIBLE);
                addToPoiButton.setChecked(true);
                break;
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
            case ADD_TO_MY_TRIP:
                addToPoiButton.setVisibility(View.VISIBLE);
                addedIn = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
                // Worked cases: ZA_ZUSEDINTRIP 1 with ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD 1
                // leaves the button unchecked; the same place with that period column 0 or absent,
                // or any place with ZA_ZUSEDINTRIP 0, is checked.
                addToPoiButton.setChecked(!addedIn || cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") == -1 || cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD")) != 1);
                break;
            default:
                addToPoiButton.setVisibility(View.GONE);
        }


        if (Defaults.enabled) {
            if (cursor.getPosition() % 2 == 0)
                itemView.setBackgroundColor(0xFFFF0000);
            else itemView.setBackgroundColor(0xFF00FF00);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.deleteBtn) {
            // the delete button is handled by DeleteClickListener

        } else if (i == R.id.addToPoiListTB) {
            callback.onAddRemoveClick(addToPoiButton, itemId, addedIn, tripId);

        } else {
            // With favorites hidden and delete shown, a row tap discards the pending delete id, so
            // a later delete tap passes -1 until the next bind.
            if (callback.isFavoriteHidden() && callback.isDeleteVisible() && pendingId != -1) {
                pendingId = -1;
            }
            callback.onPoiClick(itemId, position);
        }
    }

    /**
     * Implemented by the list that owns the holder; bind queries its flags for every row, and
     * onClick and DeleteClickListener report taps through it.
     */
    public interface Callback {
        boolean isSelectMode();

        boolean isEventList();

        boolean isDeleteVisible();

        boolean isFavoriteHidden();

        boolean isSelectionHighlighted();

        boolean isPoiAvailable(int id);

        void onPoiClick(int id, int position);

        boolean isSubjectEnabled();

        boolean onFavoriteClick(int id);

        void onAddRemoveClick(AddRemoveButtonTextView addToPoiButton, int itemId, boolean addedIn, int tripId);

        AddMode getAddMode();
    }
}
