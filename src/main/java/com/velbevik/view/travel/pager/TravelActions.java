/*
 * Lays out rows by arithmetic on three counts: headerCount (0 or 1), menuCount and rowCount, in
 * that order. getItemViewType and onBindViewHolder move the shared cursor to the row's line, and
 * the private getString, getInt and getLong helpers then read that current line, so they are only
 * valid right after such a move. Row holders send their clicks back through the ActionListener
 * methods, which turn them into Listener calls. The adapter owns the cursor: swapCursor, clear and
 * release close the one they let go.
 */
package com.velbevik.view.travel.pager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.PoiInfo;
import com.velbevik.model.travel.Voyage;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.loader.CursorDataLoader;
import com.velbevik.view.travel.holder.AbstractDownloadHolder;
import com.velbevik.view.travel.holder.SurveyViewHolder;

import java.util.HashMap;

/**
 * Adapter of the trip dashboard (GuideVoyageActivity). Position 0 is the trip header (title, dates,
 * menu and close buttons), then come the trip's menu items, then one row per line of
 * DestinationQueries.queryDestinationList: a city stay, a day of an organised trip, a transport leg
 * (flight, car, cruise...) or the satisfaction survey. Rows with guides show their download state
 * (AbstractDownloadHolder) and are tagged with their holder, so that the activity can forward the
 * download broadcasts to the visible ones.
 */
public final class TravelActions extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AbstractDownloadHolder.ActionListener {

    static final int TYPE_HEADER = 0;
    static final int TYPE_DESTINATION = 1;
    static final int TYPE_TRANSPORT = 2;
    static final int TYPE_MENU = 3;
    static final int TYPE_SURVEY = 4;
    static final int TYPE_DAY = 5;
    /** A city that the trip only passes through (a transport leg that stops in a guide's city). */
    static final int TYPE_TRANSIT = 148;

    /** Mode given to the download holders of rows without any guide: no progress is shown. */
    private static final int MODE_NO_DOWNLOAD = 144;

    /**
     * Owned by the adapter; every read must follow a moveToPosition on it.
     */
    private Cursor cursor;
    /**
     * Null before a trip is loaded, and then there is neither a header nor any menu row.
     */
    private Voyage voyage;
    private final Context context;
    /**
     * Set to null by release, after which clicks are dropped.
     */
    private Listener listener;
    private final LayoutInflater inflater;
    /** Names of the places known for the trip (e.g. "accommodation"), handed to the click handlers. */
    private final HashMap<String, PoiInfo> knownNames = new HashMap<>();

    public TravelActions(Cursor cursor, Voyage voyage, Context context, Listener listener) {
        this.cursor = cursor;
        this.voyage = voyage;
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows; the previous cursor is closed. Null empties the list (the header stays when
     * a trip is known).
     */
    public final void swapCursor(Cursor newCursor) {
        // Taking the same cursor again would otherwise close the one just kept.
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        // Closed here because the adapter owns it; callers must not close it again.
        if (old != null && !old.isClosed()) {
            old.close();
        }
        // Every position is redrawn, since swapData and clear change the header and menu counts
        // before calling this.
        notifyDataSetChanged();
    }

    /**
     * Takes the trip and the rows of a new load.
     */
    public final void swapData(CursorDataLoader.Result<Voyage> result) {
        // result must not be null; the names collected for the previous trip are dropped before
        // its rows arrive.
        voyage = result.voyage;
        knownNames.clear();
        swapCursor(result.cursor);
    }

    /**
     * The trip shown, or null.
     */
    public final Voyage getVoyage() {
        return voyage;
    }

    /**
     * Whether the trip header is one of the rows (a trip is loaded).
     */
    public final boolean isHeaderVisible() {
        return voyage != null;
    }

    /**
     * Empties the list, trip included.
     */
    public final void clear() {
        voyage = null;
        knownNames.clear();
        swapCursor(null);
    }

    /**
     * Closes the rows and drops the listener; the adapter is not used afterwards.
     */
    public final void release() {
        // No notifyDataSetChanged follows, so a list still attached keeps its current views.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        listener = null;
        knownNames.clear();
    }

    private int headerCount() {
        // The header exists exactly when a trip is loaded, so every later position is offset by
        // this 0 or 1.
        return voyage == null ? 0 : 1;
    }

    private int menuCount() {
        // No trip, or a trip without menu items, gives 0 menu rows.
        return voyage == null || !voyage.hasMenuItems() ? 0 : voyage.getMenuItems().size();
    }

    private int rowCount() {
        // A cursor closed elsewhere counts as empty, so getItemCount never touches it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public final int getItemCount() {
        // Example: a trip with 2 menu items and 5 cursor lines gives 1 + 2 + 5 = 8 items.
        return headerCount() + menuCount() + rowCount();
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        position -= headerCount();
        if (position < menuCount()) {
            return TYPE_MENU;
        }
        position -= menuCount();
        // A line the cursor cannot reach falls back to the destination type.
        if (!cursor.moveToPosition(position)) {
            return TYPE_DESTINATION;
        }
        String transportType = getString("ZDS_TRANSPORT_TYPE");
        if ("survey".equalsIgnoreCase(transportType)) {
            return TYPE_SURVEY;
        }
        // The literal string null counts as no transport type, as does an empty value.
        if (!StringUtils.isEmpty(transportType) && !"null".equalsIgnoreCase(transportType)) {
            // A transport leg whose stop lies in a guide's city is a transit city.
            return StringUtils.isEmpty(getString("ZGUIDE_SKU")) ? TYPE_TRANSPORT : TYPE_TRANSIT;
        }
        // getInt gives -1 for a missing or NULL column, so a day row needs both values present and
        // positive.
        if (getInt("ZDS_ZDAY") > 0 && getInt("ZDS_ZMAINTRIP") > 0) {
            return TYPE_DAY;
        }
        return TYPE_DESTINATION;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Transport and transit lines share one layout and holder, the day type gets
        // MenuItemHolder, and every other type gets a destination row.
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderHolder(inflater.inflate(R.layout.voyage_header_item, parent, false));
            case TYPE_MENU:
                return new MenuHolder(inflater.inflate(R.layout.voyage_menu_item_layout, parent, false));
            case TYPE_SURVEY:
                // The survey row gets the dashboard listener itself, not the adapter, so its
                // clicks do not pass through onItemAction.
                return new SurveyViewHolder(inflater.inflate(R.layout.voyage_survey_item, parent, false), listener);
            case TYPE_TRANSPORT:
            case TYPE_TRANSIT:
                // The adapter itself is passed to the row holders as their listener.
                return new ItemHolder(inflater.inflate(R.layout.voyage_transport_item, parent, false), this);
            case TYPE_DAY:
                return new MenuItemHolder(inflater.inflate(R.layout.voyage_day_item, parent, false), this);
            default:
                return new VoyageHolder(inflater.inflate(R.layout.voyage_destination_item, parent, false), this);
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            // Header and menu rows do not use the cursor, so they return before it is moved.
            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).bind(voyage);
                return;
            }
            // The menu index is the position minus the header; for example, position 1 with a
            // header is menu item 0.
            if (holder instanceof MenuHolder) {
                ((MenuHolder) holder).bind(voyage.getMenuItems().get(position - headerCount()));
                return;
            }
            // The cursor must be on this row's line before bindRow, which reads it through the
            // adapter's helpers.
            if (!cursor.moveToPosition(position - headerCount() - menuCount())) {
                return;
            }
            if (holder instanceof SurveyViewHolder) {
                ((SurveyViewHolder) holder).bindCursor(cursor);
            } else if (holder instanceof RowDestination) {
                ((RowDestination) holder).bindRow(this, position);
            }
        } catch (Exception e) {
            // A failing row is logged and keeps whatever it showed before, so one bad line does
            // not break the list.
            AppUtils.logException(e, false);
        }
    }

    private String getString(String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column or SQL NULL gives null here, -1 from getInt and -1L from getLong; the
        // callers test for those.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private int getInt(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? -1 : cursor.getInt(index);
    }

    private long getLong(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? -1L : cursor.getLong(index);
    }

    private String formatDates(long start, long end) {
        // Also covers a missing start, since getLong returns -1 for it.
        if (start <= 0) {
            return "";
        }
        // Example: a start equal to the end, or an end of -1, is not after the start, so one date
        // is shown; an end a day later gives a range.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        // the range's end is exclusive: a last day that starts at midnight stays in it
        return end > start ? DateUtils.formatDateRange(context, start, end + 1, flags) : DateUtils.formatDateTime(context, start, flags);
    }

    // ---- clicks coming from the download holders

    /**
     * A tap on the progress of a row that is downloading: the user may abort the download.
     */
    @Override
    public final void onRefresh() {
        if (listener != null) {
            listener.onAbortDownload();
        }
    }

    @Override
    public final void onItemAction(int action, View view, Item item) {
        if (listener == null) {
            return;
        }
        // The three holder kinds sit on separate branches below RowDestination, so at most one
        // test matches; a bare RowVoyage or RowTransport matches none, and the click is dropped.
        if (item instanceof ItemHolder) {
            // Transport and transit rows also get the names known for the trip.
            listener.onItemClick(view, (ItemHolder) item, knownNames);
        } else if (item instanceof MenuItemHolder) {
            listener.onVoyageItemClick(view, (MenuItemHolder) item);
        } else if (item instanceof VoyageHolder) {
            VoyageHolder holder = (VoyageHolder) item;
            // the guide and map buttons open the destination's guide or map; a tap on the row, its guide's lists
            if (action == R.id.guideRL || action == R.id.mapRL) {
                listener.onVoyageClick(view, holder);
            } else {
                listener.onVoyageClickAt(holder.position, view, holder);
            }
        }
    }

    @Override
    public final void onFavoriteAction(View view, Favorite favorite, HashMap<String, PoiInfo> pois) {
        // Only ItemHolder favorites go on; the map of places comes from the caller, which for the
        // hotel button is the adapter's knownNames.
        if (listener != null && favorite instanceof ItemHolder) {
            listener.onItemClick(view, (ItemHolder) favorite, pois);
        }
    }

    @Override
    public final void onDetailAction(View view, Item item) {
        if (listener != null && item instanceof RowDestination) {
            RowDestination row = (RowDestination) item;
            // The leg is identified by its local key and destination id, as read when the row was
            // last bound.
            listener.onTransportDetailsRequested(row.localKey, row.destId);
        }
    }

    // ---- row types

    /** A row that a click handler can act on. */
    public interface Item {
    }

    /** A row that can book or open the trip's places (its hotel, ...). */
    public interface Favorite {
    }

    /**
     * What the dashboard does with the rows' clicks.
     */
    public interface Listener extends SurveyViewHolder.OnSurveyClickListener {
        void onTripClosed();

        void onItemClick(View v, ItemHolder item, HashMap<String, PoiInfo> knownNames);

        void onVoyageClick(View v, VoyageHolder voyage);

        void onVoyageClickAt(int position, View v, VoyageHolder voyage);

        void onReservationClick(long adultCount, long childCount, String roomType, String amount, String checkinDate, String checkoutDate);

        void onGuideClick(int menuId, int itemId, int w, int h, int iconId, boolean isOffline, int voyageId, String comment);

        void onGuideFragmentRequested(int fragmentId);

        void onVoyageItemClick(View v, MenuItemHolder item);

        void onInfoTextRequested(String locationName, PoiInfo poi);

        int getHeaderHeight();

        void onHeaderColorChanged(ColorStateList colorState);

        void onMenuItemClick(VoyageMenuItem menuItem);

        void onAbortDownload();

        void onDetailPageRequested(String langCode, String pageType, int excursionId);

        void showMenuItems(int itemId);

        void onTransportDetailsRequested(String locationName, int destinationId);
    }

    /**
     * The list's footer, which the host hides while nothing is loaded.
     */
    public interface FooterCallback {
        void hide();
    }

    /**
     * Base of the rows made from a line of the destination list: the ids and keys that the click
     * handlers need, and the download state of the row's guides.
     */
    public abstract static class RowDestination extends AbstractDownloadHolder<TravelActions> implements Item, Favorite {

        /** Destination id (ZDESTINATIONS.zidmtrip). */
        public int destId;
        /** Trip id (ZVOYAGE.zidmtrip). */
        public int voyId;
        /** Day of the trip, or -1. */
        public int dayIndex;
        /** The tour subject of the destination's guide, or -1. */
        public int categoryId;
        /** Guide code (sku) of the destination. */
        public String cityKey;
        /** The guides of the row, "sku---###---name---###---id---###---iata" records joined by "_#_". */
        public String guideKey;
        /** The same records for the maps. */
        public String mapKey;
        /** The kind of trip handed to the guide screens (the transport type, or "organized_trip_2"). */
        public String flightKey;
        /** Query of the hotel search of the destination (its name). */
        public String searchQuery;
        /** Local key of the destination (ZIDENTIFIER). */
        public String localKey;
        /** The guide codes of the row. */
        public String[] placeNames;
        /** Several guides are attached to the row (an organised trip). */
        public boolean isGuided;
        /** The trip only passes through the city. */
        public boolean isTransit;

        /**
         * Both are derived in bindRow from the trip and the row's guide codes.
         */
        private boolean locked;
        private boolean selectable;

        RowDestination(@NonNull View itemView, TravelActions adapter) {
            super(itemView, adapter);
            // Tagged with itself so that the holder can be found from the row's view alone.
            itemView.setTag(this);
            itemView.setOnClickListener(this);
        }

        /**
         * The trip is locked (not paid or archived): its guides do not open directly.
         */
        public final boolean isLocked() {
            return locked;
        }

        /**
         * The row opens its guide or map directly when tapped.
         */
        public final boolean isSelectable() {
            return selectable;
        }

        void bindRow(TravelActions adapter, int position) {
            // Reads the cursor's current line, so onBindViewHolder must have moved it to this row
            // first.
            destId = adapter.getInt("ZDS_ZIDM");
            voyId = adapter.getInt("ZVOYAGE_ZIDMTRIP");
            dayIndex = adapter.getInt("ZDS_ZDAY");
            categoryId = adapter.getInt("ZDS_ZSUBJECT_TOUR");
            cityKey = adapter.getString("ZGUIDE_SKU");
            guideKey = adapter.getString("ZDS_GUIDE_LIST");
            mapKey = adapter.getString("ZDS_GUIDE_MAP_LIST");
            localKey = adapter.getString("ZDESTINATIONS_ZIDENTIFIER");
            searchQuery = adapter.getString("ZDS_ZNAME");
            String transportType = adapter.getString("ZDS_TRANSPORT_TYPE");
            // True for every line whose transport type is neither empty nor the literal null, and
            // flightKey then carries that type.
            isTransit = !StringUtils.isEmpty(transportType) && !"null".equalsIgnoreCase(transportType);
            flightKey = isTransit ? transportType : "organized_trip_2";
            String skus = adapter.getString("ZDS_GUIDE_SKU_LIST");
            // Example: A_#_B gives two codes, so isGuided is true; an empty list gives no codes,
            // MODE_NO_DOWNLOAD and a row that is not selectable.
            placeNames = StringUtils.isEmpty(skus) ? new String[0] : skus.split("_#_");
            isGuided = placeNames.length > 1;
            // A row of a locked trip is never selectable, whatever guides it has.
            locked = adapter.voyage != null && adapter.voyage.isLocked;
            selectable = !locked && placeNames.length > 0;

            // Set to the row's guide records before bind is called.
            packedEntries = guideKey;
            bind(placeNames, placeNames.length == 0 ? MODE_NO_DOWNLOAD : getItemViewType(), position, null);
            bindViews(adapter);
        }

        abstract void bindViews(TravelActions adapter);

        @Override
        public void onClick(View v) {
            // The download progress keeps the base class's handling; any other view id becomes the
            // action passed to onItemAction.
            if (v.getId() == R.id.circularDownloadProgressview) {
                super.onClick(v);
            } else if (listener != null) {
                // listener is typed as TravelActions, which routes the action by holder kind.
                listener.onItemAction(v.getId(), v, this);
            }
        }

        /**
         * A tap on the idle progress starts the row's guide like a tap on the row.
         */
        @Override
        protected void onProgressClick(View v) {
            if (listener != null) {
                listener.onItemAction(v.getId(), v, this);
            }
        }
    }

    /** A city stay of the trip. */
    public static class VoyageHolder extends RowDestination {

        private final TextView nameView;
        private final TextView datesView;

        VoyageHolder(@NonNull View itemView, TravelActions adapter) {
            super(itemView, adapter);
            nameView = itemView.findViewById(R.id.destinationNameTV);
            datesView = itemView.findViewById(R.id.destinationDatesTV);
            // Both buttons use the row's onClick, which passes their ids so that onItemAction can
            // tell them from a tap on the row.
            itemView.findViewById(R.id.guideRL).setOnClickListener(this);
            itemView.findViewById(R.id.mapRL).setOnClickListener(this);
        }

        @Override
        void bindViews(TravelActions adapter) {
            // Falls back from the guide name to ZDS_ZNAME, and to ZDS_ZNAME2 only when ZDS_ZNAME
            // is empty.
            String name = adapter.getString("ZDS_GUIDENAME");
            // a stay of the trip has no guide: its own name (ZDESTINATIONS.ZNAME)
            nameView.setText(!StringUtils.isEmpty(name) ? name : StringUtils.isEmpty(adapter.getString("ZDS_ZNAME")) ? adapter.getString("ZDS_ZNAME2") : adapter.getString("ZDS_ZNAME"));
            datesView.setText(adapter.formatDates(adapter.getLong("zdestinations_zstartdate"), adapter.getLong("ZDESTINATIONS_zenddate")));
        }
    }

    /** A row of the trip's destinations as seen by the trip-wide handlers. */
    public static class RowVoyage extends RowDestination {

        RowVoyage(@NonNull View itemView, TravelActions adapter) {
            super(itemView, adapter);
        }

        @Override
        void bindViews(TravelActions adapter) {
        }
    }

    /** A day of an organised trip: its city, with buttons for the guide, the map and the day. */
    public static class MenuItemHolder extends RowVoyage {

        private final TextView dayView;
        private final TextView nameView;

        MenuItemHolder(@NonNull View itemView, TravelActions adapter) {
            super(itemView, adapter);
            dayView = itemView.findViewById(R.id.dayTV);
            nameView = itemView.findViewById(R.id.destinationNameTV);
            // The guide, map and day buttons all go through onClick, each reporting its own view
            // id.
            itemView.findViewById(R.id.guideIcon).setOnClickListener(this);
            itemView.findViewById(R.id.mapIcon).setOnClickListener(this);
            itemView.findViewById(R.id.myTripRL).setOnClickListener(this);
        }

        @Override
        void bindViews(TravelActions adapter) {
            // dayIndex is positive here, since only lines with ZDS_ZDAY above 0 get this holder.
            dayView.setText(adapter.context.getString(R.string.Day_STRING_, String.valueOf(dayIndex)));
            nameView.setText(adapter.getString("ZDS_ZNAME"));
        }
    }

    /** A row of the trip's transport legs as seen by the trip-wide handlers. */
    public static class RowTransport extends RowDestination {

        RowTransport(@NonNull View itemView, TravelActions adapter) {
            super(itemView, adapter);
        }

        @Override
        void bindViews(TravelActions adapter) {
        }
    }

    /**
     * A transport leg (flight, car, train, cruise...): its name and time; the hotel button books a
     * hotel at the arrival, the info button shows the leg's details.
     */
    public static class ItemHolder extends RowTransport {

        private final TextView nameView;
        private final TextView typeView;
        private final TextView datesView;

        ItemHolder(@NonNull View itemView, TravelActions adapter) {
            super(itemView, adapter);
            nameView = itemView.findViewById(R.id.transportNameTV);
            typeView = itemView.findViewById(R.id.transportTypeTV);
            datesView = itemView.findViewById(R.id.transportDatesTV);
            itemView.findViewById(R.id.bookYourHotelBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Hands the adapter's knownNames, reached through the listener field, to
                        // onFavoriteAction.
                        listener.onFavoriteAction(v, ItemHolder.this, listener.knownNames);
                    }
                }
            });
            itemView.findViewById(R.id.infoTV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDetailAction(v, ItemHolder.this);
                    }
                }
            });
        }

        @Override
        void bindViews(TravelActions adapter) {
            // A missing departure or arrival city prints as empty text instead of null.
            nameView.setText(adapter.context.getString(R.string.label_from_to, StringUtils.nullToEmpty(adapter.getString("ZDEPARTURE_CITY")),
                    StringUtils.nullToEmpty(adapter.getString("ZARRIVAL_CITY"))));
            // Shows the transport type that bindRow kept in flightKey.
            typeView.setText(flightKey);
            // Dates are formatted as for a stay; a missing ZHAS_BOOK_ACCO reads as -1 and hides
            // the hotel button.
            datesView.setText(adapter.formatDates(adapter.getLong("zdestinations_zstartdate"), adapter.getLong("ZDESTINATIONS_zenddate")));
            // Hotels are offered where the trip stops and has no accommodation booked yet.
            itemView.findViewById(R.id.bookYourHotelBtn).setVisibility(adapter.getInt("ZHAS_BOOK_ACCO") > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** One of the trip's menu items (documents, agency, chat...). */
    final class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView titleView;
        /**
         * Null until bind, so a click before binding does nothing.
         */
        private VoyageMenuItem item;

        MenuHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.menuItemTitleTV);
            itemView.setOnClickListener(this);
        }

        void bind(VoyageMenuItem menuItem) {
            item = menuItem;
            // The title is chosen for the language of the locale that AppPreferences returns.
            titleView.setText(menuItem.localize(AppPreferences.getLocale(context).getLanguage()));
        }

        @Override
        public void onClick(View v) {
            if (listener != null && item != null) {
                listener.onMenuItemClick(item);
            }
        }
    }

    /** The trip's title, subtitle and dates, with its menu and close buttons. */
    final class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView datesView;

        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.voyageTitleTV);
            subtitleView = itemView.findViewById(R.id.voyageSubtitleTV);
            datesView = itemView.findViewById(R.id.voyageDatesTV);
            // The menu button passes its own view id to showMenuItems.
            itemView.findViewById(R.id.voyageMenuBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.showMenuItems(v.getId());
                    }
                }
            });
            itemView.findViewById(R.id.closeTripBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTripClosed();
                    }
                }
            });
        }

        void bind(Voyage trip) {
            // the voyage's name: VoyageQueries keeps ZVOYAGE.ZNAME in coverImageUrl (title holds voyage_type)
            titleView.setText(trip.coverImageUrl);
            subtitleView.setText(trip.subtitle);
            // An empty subtitle is hidden instead of leaving a blank line.
            subtitleView.setVisibility(StringUtils.isEmpty(trip.subtitle) ? View.GONE : View.VISIBLE);
            // dates[0] is the start and dates[1] the end; each missing one becomes -1, so no start
            // gives empty dates, and a start alone gives one date.
            long start = trip.dates != null && trip.dates.length > 0 && trip.dates[0] != null ? trip.dates[0].getTime() : -1;
            datesView.setText(formatDates(start, trip.dates != null && trip.dates.length > 1 && trip.dates[1] != null ? trip.dates[1].getTime() : -1));
        }
    }
}
