/*
 * Browse list for pass tours. Its rows come from SearchQuery and are drawn by PassTourAdapter as
 * cards with an optional photo, rating, favorite and in-trip marks, and a price shown in the
 * chosen currency. The header is made invisible and the footer gone. The display and sort buttons
 * open the tag filter and the tour sort dialog, and other clicks go to the base class. Back calls
 * saveState(false), drops the selection, then either closes an open search (handled) or clears the
 * description and title keys and returns false.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.SearchQuery;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.fragment.browse.options.SortDialog;
import com.velbevik.view.fragment.browse.filter.TagSelectFragment;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

public final class PassTourListFragment extends BaseBrowserListFragment implements AccommodationDialog.AccommodationListener {


    @Override
    public final String getFragmentKey() {
        return GuideBrowserListPassTourActivity.class.getName();
    }

    @Override
    public final boolean handleBackPressed() {
        saveState(false);
        preferences.remove(getSelectionKey());
        skipSavePosition = true;
        if (searchOpen) {
            resetSearch(true);
            return true;
        } else {
            preferences.removeAll(new String[]{getDescriptionText(), getTitle()});
        }
        // Unlike the other lists, this returns false when no search is open, so back is not
        // consumed here.
        return false;
    }

    protected final boolean isPassTourType() {
        return true;
    }

    @Override
    final void setupHeader(final View view) {
        // INVISIBLE keeps the header's space in the layout, while GONE removes the footer
        // entirely.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    final void setupFooter(final View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    final ListAdapterBase createAdapter() {
        return new PassTourAdapter();
    }

    @Override
    final void openPoi(final int id, final int cityAreaId, final String sortKey) {
        // Uses the activity's fragment manager rather than the child one the other lists use. When
        // a search is open, it reloads the whole activity instead of hiding the keyboard.
        PoiDialogFragment.showPoiWithMapMode(getActivity().getSupportFragmentManager(), 121000, id, this.subject, cityAreaId, true, sortKey);
        if (searchOpen) {
            AppUtils.reloadActivity(getActivity());
        }
    }

    @Override
    public final CursorQuery getQueryBuilder() {
        return new SearchQuery();
    }

    @Override
    public final void onCancel2(int requestCode, String name, Object extra) {
        // A cancel with request code 45 opens the login screen; any other code goes to the base
        // handling.
        if (requestCode == 45) {
            ActivityLauncher.openMtripLogin(getActivity(), getDbHelper());
        } else {
            super.onCancel2(requestCode, name, extra);
        }
    }

    @Override
    public final void onClick(View view) {
        // Null views are ignored. Any exception from opening a dialog or from the base handler is
        // logged rather than passed on.
        if (view == null) {
            return;
        }
        try {
            if (view.getId() == R.id.displayBtnLL) {
                TagSelectFragment.newInstance(getChildFragmentManager(), subject, true, selectedTag);
            } else if (view.getId() == R.id.sortBtn) {
                SortDialog.showForType(getChildFragmentManager(), "tour");
            } else {
                super.onClick(view);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public final void addNewPoi() {
    }

    /**
     * Replaces the base row with a tour card. Binding reads column index fields, colors and
     * currencies inherited from PoiAdapter, so those must match the cursor being bound.
     */
    private final class PassTourAdapter extends PoiAdapter {

        public PassTourAdapter() {
            super(1);
        }

        @Override
        public final void onBindCursorViewHolder(final RecyclerView.ViewHolder holder, final Cursor cursor, final int position) {
            // Only tour holders are bound here; holders of any other type are skipped.
            if (holder instanceof PassTourAdapter.PassTourViewHolder) {
                ((PassTourAdapter.PassTourViewHolder) holder).bind(cursor);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            // Every view type gets the tour row layout, inflated without being attached to the
            // parent.
            return new PassTourAdapter.PassTourViewHolder(getInflater().inflate(R.layout.guide_browser_list_activity_tour_item_row_new, null, false));
        }

        final class PassTourViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Row id read from idIndex at bind time and passed to onPoiClick when the row is
             * clicked.
             */
            public int itemId;
            public RatingTextView ratingView;

            public View useInTripView;

            public TextView priceView, favoriteView;

            /**
             * Cursor position of the bound row; onClick uses getLayoutPosition() instead.
             */
            public int position;

            public final View featuredView;

            public final TextView titleView;

            public final ViewGroup thumbContainer;

            public final PositionImageView photoView;

            public PassTourViewHolder(View rowView) {
                super(rowView);
                rowView.setOnClickListener(this);
                featuredView = rowView.findViewById(R.id.featuredIV);
                titleView = (TextView) rowView.findViewById(R.id.poiTitleTV);
                ratingView = (RatingTextView) rowView.findViewById(R.id.poiRatingBarRB);
                priceView = (TextView) rowView.findViewById(R.id.priceRangeIV);
                thumbContainer = (ViewGroup) rowView.findViewById(R.id.poiThumbRL);
                favoriteView = (TextView) rowView.findViewById(R.id.favoriteIV);
                useInTripView = rowView.findViewById(R.id.useInTripIV);
                photoView = (PositionImageView) rowView.findViewById(R.id.photoIV);
                // The photo and its container get a fixed height of the screen height divided by
                // getFour(), using integer division; for example, a height of 1000 and a divisor
                // of 3 gives 333.
                final int photoHeight = AppPreferences.getInstance(rowView.getContext()).screenHeight / AppPreferences.getFour();
                photoView.getLayoutParams().height = photoHeight;
                thumbContainer.getLayoutParams().height = photoHeight;
            }

            public final void bind(final Cursor cursor) {
                position = cursor.getPosition();

                // Hidden first so that a recycled row never keeps an earlier row's featured mark.
                // The background is set only when featuredIndex is above 0, so a column at index 0
                // or a missing one (-1) keeps whatever background the row had.
                featuredView.setVisibility(View.GONE);
                if (featuredIndex > 0) {
                    if (cursor.getInt(featuredIndex) == 1) {
                        featuredView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_featured);
                    } else {
                        itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
                    }
                }
                final int itemId = cursor.getInt(idIndex);
                // When highlighting is off, the title keeps its existing color, including one set
                // by an earlier bind of this holder.
                if (isSelectionHighlighted()) {
                    if (isPoiAvailable(itemId)) {
                        titleView.setTextColor(mainColor);
                    } else {
                        titleView.setTextColor(lightGreyColor);
                    }
                }

                this.itemId = itemId;
                final String title = cursor.getString(nameIndex);

                final boolean photoVisible;
                // Photos depend only on subjectSettings.showPictures; null settings hide them.
                if (subjectSettings != null && subjectSettings.showPictures) {
                    photoVisible = true;
                } else {
                    photoVisible = false;
                }
                if (photoVisible) {
                    thumbContainer.setVisibility(View.VISIBLE);
                    // Looked up by name on every bind; when the cursor lacks this column, the
                    // offset is cleared to null.
                    final int positionColumn = cursor.getColumnIndex("ZPICTURE_ZPOSITION");
                    photoView.imageOffset = positionColumn < 0 ? null : cursor.getString(positionColumn);
                    final String photoUrl = cursor.getString(pictureIndex);
                    // A blank picture URL hides both the container and the image, so the row shows
                    // no empty frame.
                    if (StringUtils.isBlank(photoUrl)) {
                        thumbContainer.setVisibility(View.GONE);
                        photoView.setVisibility(View.GONE);
                    } else {
                        photoView.setVisibility(View.VISIBLE);
                        final int typeColIdx = cursor.getInt(pictureIdIndex);
                        ImageLoader.loadResource(photoView, photoUrl, typeColIdx);

                    }
                } else {
                    thumbContainer.setVisibility(View.GONE);
                }

                titleView.setText((title));

                // INVISIBLE rather than GONE keeps the rating's space in the row.
                if (isSubjectEnabled()) {
                    ratingView.setVisibility(View.VISIBLE);
                    ratingView.setRating(cursor.getFloat(ratingIndex));
                } else {
                    ratingView.setVisibility(View.INVISIBLE);
                }

                final float favorite = cursor.getFloat(favoriteIndex);
                // Only an exact 1.0 shows the favorite mark; any other value hides it but keeps
                // its space.
                if (favorite == 1.0f) {
                    favoriteView.setVisibility(View.VISIBLE);
                } else {
                    favoriteView.setVisibility(View.INVISIBLE);
                }
                final int use = cursor.getInt(usedInTripIndex);
                useInTripView.setVisibility(use == 1 ? View.VISIBLE : View.INVISIBLE);
                // The price is handled only when both the price and booking-id columns exist;
                // otherwise priceView keeps whatever an earlier bind left there.
                if ((priceCatIndex != -1) && (bookingIdIndex != -1)) {
                    priceView.setVisibility(View.VISIBLE);
                    // cellPrice stays -1 for a null price, which the > 0 check turns into empty
                    // text. Booked rows (booking id > 0) are multiplied by the default currency's
                    // rate when the fragment's useBookingRate is set; other rows use the stored
                    // price as is.
                    double cellPrice = -1;
                    if (cursor.getString(priceCatIndex) != null) {
                        if (cursor.getInt(bookingIdIndex) > 0) {
                            if (getOuterFragment().useBookingRate) {
                                cellPrice = cursor.getDouble(priceCatIndex) * defaultCurrency.rate;
                            } else {
                                cellPrice = cursor.getDouble(priceCatIndex);
                            }
                        } else {
                            cellPrice = cursor.getDouble(priceCatIndex);
                        }
                    }
                    if (cellPrice > 0) {
                        try {
                            // A chosen currency other than the default is converted through both
                            // rates and truncated to int before formatting; for example, 100 with
                            // a chosen rate of 2 and a default rate of 4 gives 100 * 2 / 4 = 50.
                            if (!currency.equals(defaultCurrency)) {
                                priceView.setText((priceFormat.format((int) (cellPrice * currency.rate / defaultCurrency.rate))));
                            } else {
                                String str = String.valueOf(cellPrice);
                                // Drops a trailing ".0" from whole prices
                                if (str.charAt(str.length() - 2) == '.' && str.charAt(str.length() - 1) == '0') {
                                    str = str.substring(0, str.length() - 2);
                                }
                                // The default currency's name follows the number, unless it is a
                                // decimal currency, which uses its symbol instead.
                                String extention = defaultCurrency.name;
                                if (GuideUtils.isDecimalCurrency(defaultCurrency)) {
                                    extention = defaultCurrency.symbol;
                                }
                                priceView.setText((str + " " + extention));
                            }
                        } catch (Exception e) {
                            // Any failure while converting or formatting leaves the price text
                            // empty.
                            priceView.setText((""));
                        }
                    } else {
                        priceView.setText((""));
                    }
                }
            }

            @Override
            public final void onClick(final View view) {
                // Passes the stored row id and the adapter's item id at the current layout
                // position to the fragment's onPoiClick.
                PassTourListFragment.PassTourAdapter.this.getOuterFragment().onPoiClick(itemId, (int) PassTourAdapter.this.getItemId(getLayoutPosition()));
            }
        }

        /**
         * Gives the nested holder access to the enclosing fragment, for useBookingRate and
         * onPoiClick.
         */
        final PassTourListFragment getOuterFragment() {
            return PassTourListFragment.this;
        }
    }
}
