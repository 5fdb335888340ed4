/*
 * Shows a list of routing subjects loaded from the database, plus a favourites switch, and reports
 * changes to the callback listener. A loader fetches the items in the background, and
 * onLoadFinished wraps them in a RoutingItemAdapter. Tapping a row flips its selected flag, saves
 * it through ActivityDateHelper and calls onOptionsReset. Toggling the switch stores SHOW_FAVORITE
 * and disables the switch; after a 200 ms debounce, the posted runnable re-enables it and calls
 * onOptionChanged with the stored value. Rows are clickable only while the switch is off, and
 * onDestroyView clears the view fields, handler and runnable.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.list.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment used to select the subjects displayed on the map.
 */
public class RoutingOptionsDialog extends PermissionAwareFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
    private ListView listView;
    private RoutingItemAdapter adapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results are dropped when the view is gone or the activity is finishing; otherwise a
        // fresh adapter replaces any previous one.
        ArrayList<ListItem> resultList = (ArrayList) data;
        if (listView == null || isActivityFinishing()) return;
        adapter = new RoutingItemAdapter(resultList, getActivity().getApplicationContext());
        listView.setAdapter(adapter);
    }

    /**
     * The adapter reads this to decide whether rows are enabled. Once onDestroyView sets it to
     * null, every row reports disabled.
     */
    SwitchButton switchButton;

    /**
     * onOptionChanged receives the stored SHOW_FAVORITE value after a switch toggle;
     * onOptionsReset follows each row toggle.
     */
    public interface OptionChangeListener {
        void onOptionChanged(boolean showFavorites);

        void onOptionsReset();
    }

    /**
     * Runs 200 ms after the last toggle and returns early once onDestroyView has set switchButton
     * to null, so a post still pending after teardown does nothing.
     */
    Runnable checkChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActivityFinishing() || switchButton == null) return;
            switchButton.setEnabled(true);
            OptionChangeListener listener = getCallbackListener();
            listener.onOptionChanged(((BaseMtripActivity) getActivity()).loadPreferences().getBoolean("SHOW_FAVORITE", false));
        }
    };
    private Handler handler = new Handler();

    /**
     * Create and show a {@link RoutingOptionsDialog}
     * @param manager The fragment manager used to create and show the dialog
     * @return Return the fragment instance
     */
    public static RoutingOptionsDialog show(FragmentManager manager) {
        // The tag uses getName(), where the other dialogs use toString(); removal and show must
        // use the same form.
        BaseDialogFragment.removeExisting(manager, RoutingOptionsDialog.class.getName());
        RoutingOptionsDialog fragment = new RoutingOptionsDialog();
        fragment.show(manager, RoutingOptionsDialog.class.getName());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_view_activity_routing_options, container);
    }

    /**
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        switchButton = (SwitchButton) view.findViewById(R.id.favoriteSB);
        AppPreferences prefs = AppPreferences.getInstance(getActivity().getApplicationContext());
        // The initial switch state comes from the stored SHOW_FAVORITE value, which defaults to
        // false.
        switchButton.setChecked(prefs.getBoolean("SHOW_FAVORITE", false));
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch stays disabled until checkChangeRunnable re-enables it, which blocks
                // further toggles while a change is pending.
                switchButton.setEnabled(false);
                AppUtils.logDebug();
                ((BaseMtripActivity) getActivity()).loadPreferences().putBoolean("SHOW_FAVORITE", isChecked);
                // Redraws the rows so their colours follow the new switch state at once.
                refreshList();
                // Removing the earlier post before posting again debounces toggles: two toggles
                // 100 ms apart produce one callback, 200 ms after the second. The null checks
                // cover a toggle after onDestroyView.
                if (handler != null && checkChangeRunnable != null) {
                    handler.removeCallbacks(checkChangeRunnable);
                    handler.postDelayed(checkChangeRunnable, 200);
                }
            }
        });
    }

    public final void refreshList() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0 with this fragment as callbacks; an existing loader with that id is
        // reused rather than recreated.
        getLoaderManager().initLoader(0, null, this);
        AnalyticsEvents.logActivityView("Show map subject");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        switchButton = null;
        adapter = null;
        // Setting the handler and runnable to null stops the switch listener from posting again. A
        // runnable already posted still runs but returns, because switchButton is null.
        handler = null;
        checkChangeRunnable = null;
        listView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Flips the item's selected flag in memory, redraws, then saves it using the row id that
        // getItemId takes from itemId.
        boolean selected = !adapter.getItem(i).selected;
        adapter.getItem(i).selected = selected;
        refreshList();
        ActivityDateHelper.setSelected(getDbHelper(), (int) id, selected);
        getCallbackListener().onOptionsReset();
    }

    /**
     * Each row's look depends on both the switch state and the item's selected flag.
     */
    public final class RoutingItemAdapter extends ArrayAdapter<ListItem> {
        private final int darkGreyColor;
        private final int pressedBackgroundColor;

        public RoutingItemAdapter(List<ListItem> routingsList, Context context) {
            super(context, 0, 0, routingsList);
            darkGreyColor = AppUtils.getColor(context, R.color.TGDarkGreyColor);
            pressedBackgroundColor = AppUtils.getColor(context, R.color.MainBackGroundcolor_pressed);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are clickable only when the switch exists and is unchecked.
            return switchButton != null && !switchButton.isChecked();
        }

        @Override
        public long getItemId(int position) {
            // This corresponds to the activityId
            return getItem(position).itemId;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports type 1, so only the subject layout is inflated, and recycled views
            // always match it.
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(R.layout.list_view_v3_item, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.list_view_v3_item_subject, parent, false);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.list_view_v3_item_navigation, parent, false);
                        break;
                    default:
                        break;
                }

                // The holder is stored as the view's tag so recycled rows skip findViewById.
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ListItem item = getItem(position);
            holder.iconText.setText(item.icon);
            holder.nameText.setText(item.title);
            holder.iconText.setTextColor(item.iconColor);
            if (isEnabled(position)) {
                // On an enabled row, a selected item shows its colour behind the icon and a dark
                // grey name. An unselected item uses the pressed colour for both, the same as a
                // disabled row.
                holder.iconText.setBackgroundColor(item.selected ? item.color : pressedBackgroundColor);
                holder.nameText.setTextColor(item.selected ? darkGreyColor : pressedBackgroundColor);
            } else {
                holder.iconText.setBackgroundColor(pressedBackgroundColor);
                holder.nameText.setTextColor(pressedBackgroundColor);
            }
            return convertView;
        }

        private final class ViewHolder {
            public TextView iconText;
            public TextView nameText;

            public ViewHolder(View itemView) {
                this.iconText = (TextView) itemView.findViewById(R.id.iconITV);
                this.nameText = (TextView) itemView.findViewById(R.id.itemBtn1);
            }
        }
    }

    @Override
    public Loader<ArrayList<ListItem>> onCreateLoader(int id, Bundle args) {
        // Calling forceLoad in onStartLoading starts a background load on every start, since
        // AsyncTaskLoader does not load on its own.
        return new AsyncTaskLoader<ArrayList<ListItem>>(getActivity()) {
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            @Override
            public ArrayList<ListItem> loadInBackground() {
                return ActivityDateHelper.loadListItems(getDbHelper());
            }
        };
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset, the list is detached from the old data and the adapter dropped, unless the
        // view is already gone.
        if (listView == null || isActivityFinishing()) return;
        listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public final void onLocationReceived(int request, int result, Location location) {
    }

    /**
     * Location plays no part here: results are ignored and this reports false.
     */
    @Override
    public final boolean isLocationEnabled() {
        return false;
    }
}
