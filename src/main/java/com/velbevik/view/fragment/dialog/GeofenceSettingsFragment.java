/*
 * Shows a full-screen settings screen for geofence notifications: a list of trips with on/off
 * switches, a tracking-radius slider and a save button that turns geofencing on. A loader reads
 * the list from the database off the main thread. Toggling a row writes the flag back on a
 * background task and then checks again whether any geofence is active. The save button is enabled
 * only when at least one geofence is active and the radius is above zero; this is checked again
 * after each toggle and each slider release. Saving checks the location permission and location
 * services, stores flags, starts LocationService and notifies a GeofenceActivationListener host.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.adapter.sticky.StickyHeaderAdapter;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;

public class GeofenceSettingsFragment extends ResultDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<GeofenceSettingsFragment.GeofenceItem>>
{
    /**
     * These view references are set in onViewCreated and cleared in onDestroy, so background
     * callbacks test them for null before using them.
     */
    private StickyListHeadersRecyclerGridView recyclerView;
    private View saveButton;
    private SeekBar radiusSeekBar;

    @Override
    public void onLoadFinished(Loader<ArrayList<GeofenceItem>> loader, ArrayList<GeofenceItem> items)
    {
        // Loader results can arrive while the activity is closing, and the views are left alone
        // then. loadGeofences always returns a list, which may be empty; a null result clears the
        // list.
        if(isActivityFinishing())
            return;

        if(items == null)
        {
            recyclerView.setAdapter(null);
            return;
        }

        recyclerView.setAdapter (new GeofenceAdapter (items));
    }

    /**
     * Adapter over the loaded items, with one sticky header above all rows. Every row reports the
     * same header id and the same view type, and header positions and item positions map one to
     * one.
     */
    private final class GeofenceAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter
    {
        private final ArrayList<GeofenceItem> items;

        private GeofenceAdapter(ArrayList<GeofenceItem> items)
        {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            return new GeofenceItemViewHolder(inflater.inflate (R.layout.geofence_notification_settings_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            GeofenceItem item = getItem(position);
            if (item == null)
                return;

            ((GeofenceItemViewHolder)holder).bind(item);
        }

        @Override
        public long getItemId(int position)
        {
            GeofenceItem item = getItem(position);
            // The trip id serves as the row id; a position with no item reports NO_ID.
            return item != null ? item.tripId : RecyclerView.NO_ID;
        }

        @Override
        public int getItemCount()
        {
            return items != null ? items.size() : 0;
        }

        private GeofenceItem getItem (int position)
        {
            // Returns null for any position out of range, including RecyclerView.NO_POSITION (-1),
            // and when the list is null.
            if (position < 0 || items == null || position >= items.size())
                return null;
            return items.get (position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
        {
            // The header layout is static, which is why onBindHeaderViewHolder binds nothing.
            return new RecyclerView.ViewHolder(LayoutInflater.from (parent.getContext()).inflate (R.layout.geofence_notification_settings_title, parent, false)) {};
        }

        @Override
        public boolean isHeader(int itemPosition)
        {
            // getItemViewType returns 30 for every position, so this returns false for all rows.
            return getItemViewType(itemPosition) == 0;
        }

        /**
         * Returns the same constant as getItemHeaderId, which places every position under the
         * single header.
         */
        @Override
        public long getHeaderId (int position)
        {
            return -155l;
        }

        @Override
        public void onBindHeaderViewHolder (RecyclerView.ViewHolder viewholder, int position)
        {

        }

        @Override
        public boolean hasStickyHeaders()
        {
            return true;
        }

        @Override
        public int getHeaderCount()
        {
            return 1;
        }

        /**
         * Identity mappings: the header does not shift item indexes, so item 3 stays at position
         * 3.
         */
        @Override
        public int getHeaderPosition(int itemIndex)
        {
            return itemIndex;
        }

        @Override
        public int getItemIndex(int itemPosition)
        {
            return itemPosition;
        }

        @Override
        public long getItemHeaderId(int itemPosition)
        {
            return -155l;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 30;
        }

        /**
         * Row holder. The switch and the whole row share one click handler, so tapping either one
         * toggles the item.
         */
        final class GeofenceItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            /**
             * itemId stays 0 until bind runs, so the itemId check ignores clicks on a holder that
             * has not been bound.
             */
            private int itemId;
            private TextView titleView;
            private final SwitchButtonSmall activeSwitch;
            private int position;

            public GeofenceItemViewHolder (View itemView)
            {
                super (itemView);

                titleView = (TextView) itemView.findViewById (R.id.titleTV);
                activeSwitch = (SwitchButtonSmall) itemView.findViewById (R.id.activeSB);
                activeSwitch.setOnClickListener (this);
                itemView.setOnClickListener(this);
            }

            public void bind(GeofenceItem item)
            {
                getView().setEnabled(true);

                position = item.position;
                titleView.setText (item.subject);
                itemId = item.tripId;
                activeSwitch.setChecked (item.active);
                // The title is dimmed while the geofence is off.
                titleView.setEnabled(item.active);
            }

            @Override
            public void onClick(View view)
            {
                // Non-positive ids, including the unset defaults, mean there is no trip to update.
                if(itemId <= 0)
                    return;
                // The list index comes from the adapter position; it is NO_POSITION while the row is
                // not bound, giving null.
                final GeofenceItem item = getItem(getAdapterPosition());
                if(item == null)
                    return;
                // The item and the switch change at once, before the database write. If the write
                // fails, the item keeps its new state and the save button stays as it was.
                item.active = !item.active;
                activeSwitch.setChecked(item.active);

                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected final Boolean doInBackground(Void... aParams)
                    {
                        return saveActive();
                    }

                    @Override
                    protected final void onPostExecute(Boolean isChecked)
                    {
                        super.onPostExecute(isChecked);

                        // Enables save only when some geofence is still active and the radius is
                        // above zero. A null result means the write failed; a null view means the
                        // fragment was destroyed first.
                        if (!isActivityFinishing() && saveButton != null && isChecked != null && radiusSeekBar != null)
                            saveButton.setEnabled(isChecked && radiusSeekBar.getProgress() > 0);
                    }

                    private Boolean saveActive()
                    {
                        try
                        {
                            // Writes 1 or 0 for the toggled trip, then reads again whether any
                            // geofence is active. For example, switching on tripId 42 runs "update
                            // zsubject set ZAGEOFENCEACTIVE=1 where zidmtrip =42".
                            getDbHelper().executeSql("update zsubject set ZAGEOFENCEACTIVE=" + (item.active ? 1 : 0) + " where zidmtrip =" + item.tripId);
                            return ActivityDateHelper.hasActiveGeofences(getDbHelper());
                        }
                        catch (final Exception anE)
                        {
                            AppUtils.logException(anE, false);
                        }

                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Removes any fragment under this class's tag before showing a new one, applies the
     * full-screen dialog style and shows the fragment with an empty argument bundle.
     */
    public static GeofenceSettingsFragment newInstance(FragmentManager fragmentManager)
    {
        removeFragmentByTag(fragmentManager, GeofenceSettingsFragment.class.toString());
        GeofenceSettingsFragment fragment = new GeofenceSettingsFragment();
        fragment.setStyle (STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, GeofenceSettingsFragment.class.toString());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        AnalyticsEvents.logActivityView ("Geofence setting");
        // This runs after onViewCreated, so saveButton and radiusSeekBar are already assigned when
        // the task returns its result.
        updateSaveButton();

        // initLoader reuses an existing loader with id 1 instead of creating a new one; onDestroy
        // destroys that same id.
        getLoaderManager().initLoader (1, null, GeofenceSettingsFragment.this);
    }

    /**
     * Works out the save button's state off the main thread. A database read decides whether any
     * geofence is active, and the main thread then enables the button only if one is and the
     * radius is above zero. A failed read gives null and leaves the button as it was.
     */
    private void updateSaveButton()
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected final Boolean doInBackground(Void... aParams)
            {
                return loadEnabledState();
            }

            @Override
            protected final void onPostExecute(Boolean isChecked)
            {
                super.onPostExecute(isChecked);

                if (!isActivityFinishing() && saveButton != null && isChecked != null && radiusSeekBar != null)
                    saveButton.setEnabled(isChecked && radiusSeekBar.getProgress() > 0);
            }

            private Boolean loadEnabledState()
            {
                try
                {
                    return ActivityDateHelper.hasActiveGeofences(getDbHelper());
                }
                catch (final Exception anE)
                {
                    AppUtils.logException(anE, false);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.geofence_notification_settings, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        saveButton = view.findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activateGeofence();
            }
        });

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        GridLayoutDecorator.apply (recyclerView, getActivity ().getApplicationContext (), false, 2);
        TextView itemNameView;

        View trackRadiusLayout = view.findViewById(R.id.trackRangeLL);

        trackRadiusLayout.setBackgroundColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyBkgColor));
        radiusSeekBar = (SeekBar) view.findViewById(R.id.itemSB);

        itemNameView = (TextView) view.findViewById(R.id.itemName);

        // The stored radius is a float with a default of 500 and is cut to a whole number, so
        // 750.9 becomes 750; this value also sets the slider's start position.
        int radius = (int) (((BaseMtripActivity) getActivity()).getSettings().getFloat("GEOFENCE_RADIUS_KEY", 500));
        final boolean metric = AppPreferences.isMetricDistance(getActivity().getApplicationContext());
        // The label reads "Tracking radius: <distance>". Metric or imperial units are chosen once,
        // here, for the whole life of the view.
        itemNameView.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), MapUtils.formatDistance(getActivity().getApplicationContext(), radius, metric)));

        // The slider value is the radius itself, capped at 3000; a larger stored value shows as
        // 3000 because the slider clamps it.
        radiusSeekBar.setMax(3000);
        radiusSeekBar.setProgress(radius);

        final TextView finalItemNameView = itemNameView;
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only the label follows the drag; the value is saved when the touch ends.
                finalItemNameView.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), MapUtils.formatDistance(getActivity().getApplicationContext(), seekBar.getProgress(), metric)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Saves the radius and then checks the save button again, since a radius of 0
                // disables saving.
                AppPreferences.getInstance(getActivity().getApplicationContext()).setFloat("GEOFENCE_RADIUS_KEY", seekBar.getProgress());
                finalItemNameView.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), MapUtils.formatDistance(getActivity().getApplicationContext(), seekBar.getProgress(), metric)));
                updateSaveButton();
            }
        });
    }

    /**
     * The result of requestLocationPermission picks the branch: 1140 does nothing, and 1149 asks
     * the user to enable the location permission in settings. Only the default branch, with
     * location services on, switches geofencing on and closes the screen.
     */
    private void activateGeofence()
    {
        // state of the location permission check for request code 51
        switch(requestLocationPermission(51))
        {
            case 1140:
                break;
            case 1149:
                ActivityLauncher.showMessageDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445, null);
                break;
            default:
                if(AppUtils.isLocationEnabled(getActivity().getApplicationContext()))
                {
                    AnalyticsEvents.logUserAction ("Actived geofence");
                    final AppPreferences aSettings = AppPreferences.getInstance(getActivity().getApplicationContext());
                    // Both flags are written before the location service is started.
                    aSettings.setBoolean("IS_GEOFENCE_ACTIVED", true);
                    aSettings.setBoolean("IS_GEOFENCE_AS_ISSUE", false);

                    Intent service = new Intent(getActivity(), LocationService.class);
                    service.putExtra("fbMode", 233342343);
                    service.putExtra("LOCATION_SERVICE_REQUEST_CODE", 399221);
                    getActivity().startService(service);

                    // A parent fragment that implements the listener is notified before the
                    // activity is considered. If neither implements it, activation still goes
                    // ahead and the screen closes.
                    if(getParentFragment() instanceof GeofenceActivationListener)
                        ((GeofenceActivationListener) getParentFragment()).onGeofenceActivated();
                    else if(getActivity() instanceof  GeofenceActivationListener)
                        ((GeofenceActivationListener) getActivity()).onGeofenceActivated();

                    dismiss();
                }
                else
                    ActivityLauncher.showMessageDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 51, the one activateGeofence uses, is handled here; all other codes go
        // to the superclass.
        if (requestCode != 51)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A null or empty result array counts as a denial, just like an explicit refusal.
        if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            ((BaseMtripActivity) getActivity()).showMessageDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445);
            return;
        }

        // Once the permission is granted, activateGeofence runs again, so the permission and
        // location checks are repeated.
        activateGeofence();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Destroys the loader and drops the view references, so save-button tasks that finish
        // later skip their update.
        getLoaderManager().destroyLoader (1);
        saveButton = null;
        radiusSeekBar = null;

        if(recyclerView != null)
            recyclerView = null;
    }

    /**
     * Row model; tripId is -1 until it is loaded. position is the cursor row index, which also
     * counts skipped rows, so it can differ from the list index: if row 0 is skipped, the first
     * list item has position 1.
     */
    public static final class GeofenceItem
    {
        public int position;
        String subject;
        public boolean active;
        public int tripId = -1;
    }

    @Override
    public Loader<ArrayList<GeofenceItem>> onCreateLoader(int id, Bundle args)
    {
        return new AsyncTaskLoader<ArrayList<GeofenceItem>>(getActivity())
        {
            @Override
            public ArrayList<GeofenceItem> loadInBackground()
            {
                return loadGeofences();
            }

            @Override
            protected void onStartLoading()
            {
                super.onStartLoading();
                // forceLoad runs on every start, so the list is read again from the database each
                // time the loader starts instead of reusing a result it already delivered.
                forceLoad();
            }

            // Builds the list from the geofence subject cursor. An error on one row is logged and
            // only that row is skipped. An error around the query is logged and whatever was
            // collected so far is returned. The cursor is always closed, and the method never
            // returns null.
            private ArrayList<GeofenceItem> loadGeofences()
            {
                final ArrayList<GeofenceItem> items = new ArrayList<>();
                Cursor c = null;
                try
                {
                    c = ActivityDateHelper.getGeofenceSubjects(getDbHelper());
                    while(c != null && c.moveToNext())
                    {
                        try
                        {
                            int poiID = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                            // Trips whose ZIDMTRIP is 900000 or more are left out of the list.
                            if (poiID >= 900000)
                                continue;

                            GeofenceItem item = new GeofenceItem();
                            // Only a stored value of exactly 1 counts as active; 0 or any other
                            // value means off.
                            item.active = c.getInt(c.getColumnIndex("ZAGEOFENCEACTIVE")) == 1;
                            item.position = c.getPosition();
                            item.tripId = poiID;
                            item.subject = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));

                            items.add (item);
                        }
                        catch (final Exception anE)
                        {
                            AppUtils.logException(anE, false);
                        }
                    }
                }
                catch (final Exception anE)
                {
                    AppUtils.logException(anE, false);
                }
                finally
                {
                    if (c != null)
                        c.close();
                }

                return items;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<GeofenceItem>> loader)
    {
        // A loader reset clears the list unless the activity is finishing.
        if(isActivityFinishing())
            return;

        recyclerView.setAdapter(null);
    }

    /**
     * The parent fragment or activity implements this to learn that geofencing was switched on; it
     * is called just before this screen dismisses itself.
     */
    public interface GeofenceActivationListener
    {
        void onGeofenceActivated();
    }
}
