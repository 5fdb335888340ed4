/*
 * Shows a list of share choices and acts on the one the user taps. loadData builds the ShareItem
 * list, and createAdapter expects exactly that list, since it casts its argument back to
 * ArrayList<ShareItem> before wrapping it in ItemAdapter. A location entry is offered first, and
 * an itinerary entry follows only when a main voyage with a non-empty time zone exists. Tapping
 * the location entry shares the last known position as an HTML map link. If no position is known
 * yet, it asks for location updates under code 4930, and onLocationReceived shares the first
 * matching fix.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.Voyage;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareOptionsDialog extends RecyclerLoaderDialog {

    /**
     * The cast only holds for the object returned by loadData below; any other data type would
     * throw ClassCastException here.
     */
    @Override
    protected final RecyclerView.Adapter createAdapter(Object data) {
        ArrayList<ShareItem> items = (ArrayList<ShareItem>) data;
        return new ItemAdapter(items);
    }

    @Override
    protected final Object loadData() {
        return buildItems();
    }

    /**
     * Any fragment already under this class-name tag is removed before the new one is shown.
     * mailOnly is kept in the arguments and read back when the itinerary entry is tapped.
     */
    public static void newInstance(FragmentManager manager, boolean mailOnly) {
        ResultDialogFragment.removeFragmentByTag(manager, ShareOptionsDialog.class.toString());
        ShareOptionsDialog dialog = new ShareOptionsDialog();
        Bundle args = new Bundle();
        args.putBoolean("mailOnly", mailOnly);
        dialog.setArguments(args);
        dialog.show(manager, ShareOptionsDialog.class.toString());
    }

    /**
     * Items are added in display order: location, then itinerary. An exception while loading the
     * voyage is logged, and the entries gathered so far are still returned, so the location entry
     * survives a failed voyage query.
     */
    private ArrayList<ShareItem> buildItems() {
        final ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        Cursor c = null;
        try {
            items.add(new ShareItem("LOC_TYPE", getString(R.string.Share_your_location)));
            Voyage voyage = VoyageQueries.loadMainVoyage(getDbHelper(), null);
            // Both a main voyage and a non-empty timeZone are needed; a voyage without a time zone
            // gets only the location entry.
            if (voyage != null && !StringUtils.isEmpty(voyage.timeZone)) {
                items.add(new ShareItem("SHARE_TYPE", getString(R.string.Share_your_itinerary_page)));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return items;
    }

    /**
     * Clears the adapter when the loader's data is reset, so the list stops showing old items. It
     * does nothing if the view is gone or the activity is finishing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (recyclerView == null || isActivityFinishing()) {
            return;
        }
        recyclerView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * type is the action key matched in ItemViewHolder.onClick ("LOC_TYPE" or "SHARE_TYPE"); label
     * is the text shown in the row.
     */
    public static final class ShareItem {

        String type;
        String label;

        public ShareItem(String type, String label) {
            this.type = type;
            this.label = label;
        }
    }

    /**
     * The text color is resolved once in the constructor and applied by every holder. For that
     * reason the adapter must be built while the fragment still has an activity.
     */
    protected final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<ShareItem> items;
        private final int textColor;

        private ItemAdapter(List<ShareItem> items) {
            this.items = items;
            textColor = AppUtils.resolveColor(getActivity().getApplicationContext(), R.color.darkGreyColor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            return new ItemViewHolder(inflater.inflate(R.layout.list_view_v3_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            if (viewType == 1) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                ShareItem item = null;
                // A null list or a position past its end leaves the holder with whatever type and
                // title it had before.
                if (items != null && position < items.size()) {
                    item = items.get(position);
                }
                if (item != null) {
                    itemHolder.type = item.type;
                    itemHolder.titleView.setText(item.label);
                }
            }
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Every row reports view type 1, the only type onBindViewHolder binds.
         */
        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Each holder hides the icon and centers its title. The type written during binding
         * decides what a tap does.
         */
        private final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public String type;
            public TextView titleView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.findViewById(R.id.iconITV).setVisibility(View.GONE);
                titleView = itemView.findViewById(R.id.itemBtn1);
                titleView.setTextColor(textColor);
                titleView.setGravity(Gravity.CENTER);
            }

            @Override
            public void onClick(View v) {
                // The location path does not dismiss here. shareLocation dismisses only after a
                // share intent was sent, so the dialog stays open while waiting for a fix.
                if ("LOC_TYPE".equals(type)) {
                    AnalyticsEvents.logActivityView("ShareTravelInfo-loc");
                    shareLocation(LocationProvider.getInstance().getLastLocation());
                } else if ("SHARE_TYPE".equals(type)) {
                    AnalyticsEvents.logActivityView("ShareTravelInfo-trip");
                    // The cast assumes the host activity is a BaseMtripActivity; mailOnly comes
                    // from the arguments set in newInstance.
                    PictureShareHelper.shareTrip((BaseMtripActivity) getActivity(), getArguments().getBoolean("mailOnly"));
                    dismiss();
                }
            }
        }
    }

    @Override
    public final boolean isLocationEnabled() {
        return true;
    }

    @Override
    public final void onLocationReceived(int questParamId, int locationStatus, Location location) {
        super.onLocationReceived(questParamId, locationStatus, location);
        // Only a callback with the same code 4930 that shareLocation requested, and with a
        // non-null location, starts the share.
        if (locationStatus == 4930 && location != null) {
            shareLocation(location);
        }
    }

    /**
     * With a location, builds and sends the share and then dismisses; with null, requests updates
     * under code 4930 instead. Any failure is logged and the dialog stays up.
     */
    @SuppressLint("DefaultLocale")
    private void shareLocation(Location location) {
        try {
            if (location != null) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/html");
                // The coordinates go through %f with Locale.US, so the decimal separator
                // in the map link is always a dot.
                String val = getActivity().getApplicationContext().getString(R.string.My_current_location_tow_points_) + "<br>" + OpeningHoursFormatter.plainLink(String.format(Locale.US, "https://maps.google.com/maps?q=loc:%f+%f", location.getLatitude(), location.getLongitude()));
                // The HTML is the localized label, a <br>, then the link. For example, latitude
                // 59.9 and longitude 10.75 give q=loc:59.900000+10.750000, because %f prints six
                // decimals.
                Spanned signature = AppUtils.toHtml(val);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, signature);
                PictureShareHelper.shareIntent(getActivity(), shareIntent);
                dismiss();
            } else {
                // No location yet: ask for a location update for this dialog
                setLocationServiceEnabled(4930, true);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
