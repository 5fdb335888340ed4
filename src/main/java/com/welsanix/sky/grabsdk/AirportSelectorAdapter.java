/*
 * Draws the airport list as rows interleaved with section headers, and narrows it through a
 * Filter. mOriginalList keeps the full current-first list from the constructor, and
 * getHeaderPostions turns it into the adapter positions of the headers. There is one header before
 * the current airport, one before the second airport, and one wherever a menu-enabled airport is
 * followed by one without a menu. getItemViewType, getItemCount and getAdjustListPosition all read
 * mHeaderPositions, so it must match list. A filtered result is shown without headers, and
 * publishing mOriginalList again restores them.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class that defines the behavior for the RecyclerView's Adapter. The Adapter
 * is responsible for drawing all items in the RecyclerView UI component, which
 * in this case shows the Airport identifier, name and an icon
 */
public class AirportSelectorAdapter extends RecyclerView.Adapter<AirportSelectorAdapter.NavigationDrawerViewHolder> implements Filterable {
    private Context mContext;
    private LayoutInflater inflanter;
    /**
     * list is what is drawn and may be a filtered subset; mOriginalList is the unfiltered copy
     * that every filter pass searches.
     */
    private List<CursusAirport> list = Collections.emptyList();
    private List<CursusAirport> mOriginalList = Collections.emptyList();
    /**
     * Adapter positions of header rows in ascending order; empty while a filtered list is shown.
     */
    private List<Integer> mHeaderPositions;
    private ClickListener mClickListener;

    /**
     * View types also serve as holderId in the view holder, which onBindViewHolder switches on.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_HEADER_CURRENT = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_ITEM_CURRENT = 3;

    /**
     *
     * @param mContext
     * @param cursusAirports Airports to show, current airport first
     */
    public AirportSelectorAdapter(Context mContext, List<CursusAirport> cursusAirports) {
        this.setList(cursusAirports);
        // The copy must exist before getHeaderPostions runs, since that method reads only
        // mOriginalList.
        mOriginalList = new ArrayList<>(this.getList());
        this.mContext = mContext;
        mHeaderPositions = getHeaderPostions();
        inflanter = LayoutInflater.from(mContext);
    }

    //region ViewHolder
    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are special only while headers exist, as the current-location header
        // and the current airport row. In a filtered list every row is TYPE_ITEM, including the
        // first.
        if (mHeaderPositions.size() > 0 && position == 0) return TYPE_HEADER_CURRENT;
        if (mHeaderPositions.size() > 0 && position == 1) return TYPE_ITEM_CURRENT;
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else
            return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return mHeaderPositions.contains(position);
    }

    // Set click listener for airport rows
    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    // Inflate custom view for every item
    @Override
    public NavigationDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each view type has its own layout; any value other than the three named types gets the
        // plain header layout.
        if (viewType == TYPE_ITEM_CURRENT)
            view = inflanter.inflate(R.layout.airport_available_current_item, parent, false);
        else if (viewType == TYPE_ITEM)
            view = inflanter.inflate(R.layout.airport_available_item, parent, false);
        else if (viewType == TYPE_HEADER_CURRENT) {
            view = inflanter.inflate(R.layout.airport_header_current_item, parent, false);
        } else
            view = inflanter.inflate(R.layout.airport_header_item, parent, false);
        NavigationDrawerViewHolder holder = new NavigationDrawerViewHolder(view, viewType);
        return holder;

    }

    // Bind data to every item on list view
    @Override
    public void onBindViewHolder(NavigationDrawerViewHolder holder, int position) {
        switch(holder.holderId) {
            case TYPE_ITEM:
            case TYPE_ITEM_CURRENT:
                // Item rows map their adapter position to a list index by skipping the headers
                // before it.
                CursusAirport airport = getList().get(getAdjustListPosition(position));
                holder.airportIdent.setText(airport.getAirportIdentification());
                holder.airportName.setText(airport.getAirportName());
                holder.imgMenuAvailableIndicator.setVisibility((airport.isGrabMenuEnabled()) ? View.VISIBLE : View.GONE);
                holder.imgMenuAvailableIndicator.setColorFilter(Grab.getGrabStyles().getGrabHighlightedTextColor(), PorterDuff.Mode.SRC_IN);
                break;
            default:
                // A header's label comes from the airport in the row right after it. With headers
                // [0, 2, 5], header 5 reads list index getAdjustListPosition(6) = 3; a
                // menu-enabled airport gives the ordering-available label, any other the directory
                // label.
                CursusAirport prevAirport = getList().get(getAdjustListPosition(position + 1));
                if (position == 0) {
                    holder.headerText.setText(mContext.getString(R.string.airport_search_current_location));
                    // A highlighted colour of 0 keeps the layout's own text colour.
                    if(Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
                        holder.headerText.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                    }
                }

                else if (prevAirport.isGrabMenuEnabled()) {
                    holder.headerText.setText(mContext.getString(R.string.airport_search_ordering_available));
                } else {
                    holder.headerText.setText(mContext.getString(R.string.airport_search_directory));
                }
        }

    }

    @Override
    public int getItemCount() {
        // Rows are the airports plus one per header, so [current, A, B, C] with headers [0, 2, 5]
        // gives 7.
        return getList().size() + mHeaderPositions.size();
    }

    /**
     * Subtracts one for each header position smaller than dataPos, stopping at the first that is
     * not, which needs mHeaderPositions in ascending order. With headers [0, 2, 5], position 3
     * gives 1 and position 6 gives 3. With no headers the position comes back unchanged, and a
     * header's own position gives the index of the airport after it.
     */
    public int getAdjustListPosition(int dataPos) {
        int adjPos = dataPos;
        for (Integer headerPos : mHeaderPositions) {
            if (dataPos > headerPos) {
                adjPos--;
            } else {
                break;
            }
        }
        return adjPos;
    }

    class NavigationDrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        StyledTextView airportIdent;
        StyledTextView airportName;
        StyledTextView headerText;
        ImageView imgMenuAvailableIndicator;
        int holderId;


        public NavigationDrawerViewHolder(View itemView, int viewType) {
            super(itemView);

            // Only item rows get a click listener, so tapping a header does nothing.
            if (viewType == TYPE_ITEM || viewType == TYPE_ITEM_CURRENT) {
                airportIdent = (StyledTextView) itemView.findViewById(R.id.airport_ident);
                airportName = (StyledTextView) itemView.findViewById(R.id.airport_name);
                airportName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                airportName.setSingleLine(true);
                airportName.setMarqueeRepeatLimit(-1);
                airportName.setFreezesText(true);
                // The marquee scrolls only while the view is selected, and a repeat limit of -1
                // repeats it without end.
                airportName.setSelected(true);

                imgMenuAvailableIndicator = (ImageView) itemView.findViewById(R.id.airport_row_menu_enabled_indicator);

                itemView.setOnClickListener(this);
            } else {
                headerText = (StyledTextView) itemView.findViewById(R.id.airport_header_text);
            }
            holderId = viewType;
        }


        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // Passes the adapter position with headers included; the listener must translate
                // it, as getAirportFromPosition does.
                mClickListener.itemClicked(view, getAdapterPosition());
            }
        }
    }

    public List<CursusAirport> getList() {
        return list;
    }

    public void setList(List<CursusAirport> list) {
        this.list = list;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased once so that name and city can be matched with contains.
                final String text = constraint.toString().toLowerCase();
                final FilterResults results = new FilterResults();
                // short queries filter only while the list is already filtered
                if (text == null || text.equalsIgnoreCase("") || (text.length() < 3 && list.size() == mOriginalList.size())) {
                    // Returning the very mOriginalList instance, not a copy, is what
                    // publishResults checks to restore the headers.
                    results.count = mOriginalList.size();
                    results.values = mOriginalList;
                } else {
                    final List<CursusAirport> nlist = new ArrayList<>();
                    int count = mOriginalList.size();
                    for (int i = 0; i < count; i++) {
                        final CursusAirport airport = mOriginalList.get(i);
                        // The ident must match exactly (ignoring case), while name and city match
                        // by lowercase substring. Each pass searches mOriginalList.
                        if (airport.getAirportIdentification().equalsIgnoreCase(text) || airport.getAirportName().toLowerCase().contains(text) || airport.getCity().toLowerCase().contains(text)) {
                            nlist.add(airport);
                        }
                    }

                    results.count = nlist.size();
                    results.values = nlist;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                final List<CursusAirport> list = (List<CursusAirport>) results.values;
                // The check compares references, so only the original instance brings headers
                // back. A filtered list holding every airport is still shown without them.
                if (list == mOriginalList) {
                    mHeaderPositions = getHeaderPostions();
                } else {
                    mHeaderPositions = new ArrayList<>();
                }
                // mHeaderPositions is replaced before setList and the redraw, so positions and
                // list agree when the rows are bound.
                setList(list);
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Walks mOriginalList, counting one position per header and one per airport. For [current,
     * A(menu), B(menu), C(no menu)] this gives headers at 0, 2 and 5, with A at 3 and C at 6.
     */
    private List<Integer> getHeaderPostions() {
        List<Integer> headerPositions = new ArrayList<>();
        int headerCount = 0;
        CursusAirport prevAirport = null;

        for (CursusAirport airport : mOriginalList) {
            // The test against mOriginalList.get(0) compares references, so the second header
            // depends on the first element object, not on its identifier.
            if (prevAirport == null || prevAirport == mOriginalList.get(0) || (prevAirport.isGrabMenuEnabled() && !airport.isGrabMenuEnabled())) {
                // The increment here moves past the header row, and the one below moves past the
                // airport row.
                headerPositions.add(headerCount++);
            }
            headerCount++;
            prevAirport = airport;
        }

        return headerPositions;
    }

    /**
     * itemPos should be an item row's adapter position; a header position would return the airport
     * after that header.
     */
    public CursusAirport getAirportFromPosition(int itemPos) {
        return getList().get(getAdjustListPosition(itemPos));
    }

    public interface ClickListener {
        void itemClicked(View view, int position);
    }
}
