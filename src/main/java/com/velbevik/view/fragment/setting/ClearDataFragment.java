/*
 * Shows a full-screen dialog listing stored guides, each with a button that wipes that guide's
 * data. A background loader reads the guides from the database, and onLoadFinished either installs
 * a new adapter or shows the empty view. A clear press either opens a confirmation dialog, whose
 * onConfirm starts ClearDataTask, or runs the clear in the background through the row's
 * WaitingButton. Both paths call the static clearGuideData and then restart loader 0, so the list
 * reloads.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideCache;
import com.velbevik.sync.GuideLoader;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own LoaderCallbacks for loader 0 and as its own ResultListener; request 955 is the
 * delete confirmation.
 */
public class ClearDataFragment extends ResultDialogFragment implements LoaderManager.LoaderCallbacks, ResultDialogFragment.ResultListener {

    /**
     * The class name is the tag for both removeFragmentByTag and show, so an earlier instance
     * under that tag is handled before this one is shown. The bundle is left empty and is never
     * read.
     */
    public static ClearDataFragment newInstance(FragmentManager ft) {
        removeFragmentByTag(ft, ClearDataFragment.class.toString());
        ClearDataFragment df = new ClearDataFragment();
        df.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        df.setArguments(bundle);
        df.show(ft, ClearDataFragment.class.toString());
        return df;
    }

    /**
     * Null until onViewCreated runs, which the loader callbacks check before touching it.
     */
    private StickyListHeadersRecyclerGridView listView;

    @Override
    public Loader<ArrayList<Guide>> onCreateLoader(int id, Bundle args) {
        return new ClearDataLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsEvents.logActivityView("Clean-data");
        // Id 0 is the same id that restartLoader uses after each clear, so those calls reload this
        // list.
        getLoaderManager().initLoader(0, null, this); // => onLoadFinished()
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_voyage_edit_activity, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        listView = (StickyListHeadersRecyclerGridView) v.findViewById(R.id.recyclerViewList);
        listView.setEmptyView(v.findViewById(R.id.emptyView));
        GridLayoutDecorator.apply(listView, getActivity().getApplicationContext(), false, 1);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<Guide> items = (ArrayList<Guide>) data;
        // The result is dropped when listView is not created yet or the activity is finishing.
        if (listView != null && !isActivityFinishing()) {
            // loadGuides returns null when fetching throws, so an error shows the same empty view
            // as having no guides.
            if (items == null || items.isEmpty()) {
                listView.setAdapter(null);
                listView.showEmptyView();
            } else {
                listView.hideEmptyView();
                listView.setAdapter(new ClearDataAdapter(items));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (listView == null || isActivityFinishing()) {
            return;
        }
        listView.setAdapter(null);
    }

    @Override
    public final void onConfirm(int requestId, String text, Object object) {
        // 955 is the request id that runClear passes to showMessageDialog. Here text is used as
        // the guide code, and an empty one is ignored.
        if (requestId == 955) {
            if (text == null || text.length() <= 0) {
                return;
            }
            // The deletion runs off the main thread in ClearDataTask, which also reloads the list
            // when done.
            new ClearDataTask(this, text).execute();
        }
    }

    @Override
    public final void onCancel2(int requestId, String text, Object object) {
    }

    @Override
    public final void onDismissed(int requestId) {
    }

    /**
     * Returns false only for an empty code. Past that check it returns true even if a step throws:
     * the exception goes to handleError and the remaining steps are skipped. It is static so
     * ClearDataTask can call it too.
     */
    static boolean clearGuideData(String guideCode, Context context) {
        if (StringUtils.isEmpty(guideCode)) {
            return false;
        }
        try {
            DatabaseManager databaseHelper = DatabaseManager.getInstance(context);
            GuideCache.deleteGuide(databaseHelper, guideCode);
            AppPreferences preferences = AppPreferences.getInstance(context);
            // Removal matches only a key built exactly like this: the code's hashCode followed by
            // the fixed suffix.
            preferences.removeKey("HAS_DEFAULT_FAVORITE_" + guideCode.hashCode() + "--1");
            AppPaths appPaths = AppPaths.getInstance(context);
            String dbDir = appPaths.getDbDir();
            new File(dbDir + "/").mkdirs();

            File mapInMapFile = new File(appPaths.getMapInMapDir(guideCode));
            // File.delete removes only a file or an empty directory, and its result is ignored;
            // the route path below is removed recursively instead.
            mapInMapFile.delete();
            File file = new File(appPaths.routeFileNamed(guideCode));
            StringUtils.deleteRecursively(file);
            // Resets the per-guide preferences: the wiki check flag is cleared, a picture sync is
            // forced, the last update date is removed and the pop-up time is set to -1.
            preferences.setBooleanCached("KY_DO_NOT_CHECK_WIKI_n" + guideCode, false);
            preferences.setBooleanCached("KY_FORCE_SYNC_PIC" + guideCode, true);
            preferences.clearKey("KY_LAST_UPDATE_DATE_" + guideCode);
            preferences.setLong("KY_LAST_POP_UP_DISPLAY_" + guideCode, -1l);
        } catch (Exception e) {
            AppUtils.handleError(e, false);
        }

        return true;
    }

    /**
     * A non-static inner class, so the button callbacks can reach this fragment's activity, child
     * fragment manager and loader manager.
     */
    private final class ClearDataViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind, so the callbacks below act on whichever guide the holder currently
         * shows.
         */
        public String guideCode;
        public final TextView title;
        public final Button clearButton;

        public ClearDataViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.poiTitleTV);
            clearButton = (Button) itemView.findViewById(R.id.clearDataBtn);

            WaitingButton waitingClearDataBtn = (WaitingButton) itemView.findViewById(R.id.waitingClearDataBtn);
            waitingClearDataBtn.setWaitingTask(new WaitingButton.WaitingTask() {
                @Override
                public void disableButton() {
                    clearButton.setEnabled(false);
                }

                @Override
                public boolean runClear() {
                    Context context = getActivity().getApplicationContext();
                    AppSettings.getInstance(context);
                    // The saved-guide check uses the code as resolved by valueOrEmpty, but the
                    // dialog still carries the raw guideCode as its payload.
                    String newGuideCode = AppSettings.valueOrEmpty(context, guideCode);
                    boolean hasSavedGuide = AppPreferences.hasSavedGuide(newGuideCode, context);
                    // Ask for confirmation first; the deletion then runs from onConfirm()
                    if (hasSavedGuide) {
                        ActivityLauncher.showMessageDialog(getChildFragmentManager(),
                                getString(R.string.Delete),
                                getString(R.string.Cancel),
                                getString(R.string.This_guide_may_not_be_downloaded_again_using_the_same_code___Are_you_sure_you_want_to_delete_it__),
                                955, guideCode);
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean onClearFinished(Object result) {
                    ClearDataFragment fragment = getOuterFragment();
                    // Restarting loader 0 re-reads the guides so the list reflects the deletion.
                    fragment.getLoaderManager().restartLoader(0, null, ClearDataFragment.this);
                    AnalyticsEvents.logUserAction("delete guide");
                    return false;
                }

                @Override
                public Object clearInBackground() {
                    ClearDataFragment fragment = getOuterFragment();
                    clearGuideData(guideCode, fragment.getContext());
                    return Boolean.TRUE;
                }
            });
        }

        private ClearDataFragment getOuterFragment() {
            return ClearDataFragment.this;
        }
    }

    private final class ClearDataAdapter extends RecyclerView.Adapter {
        private final ArrayList<Guide> items;


        public ClearDataAdapter(ArrayList<Guide> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.guide_in_app_items_edit, parent, false);
            return new ClearDataViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            final ClearDataViewHolder holder = (ClearDataViewHolder) viewHolder;
            // A position outside the list yields no guide, and the row is hidden instead of
            // throwing.
            final Guide guide = (position < 0 || items == null || position >= items.size()) ? null : items.get(position);
            if (guide == null) {
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            holder.guideCode = guide.code;
            holder.title.setText(guide.title);
            // Re-enabled because holders are reused and disableButton may have disabled this
            // button for an earlier guide.
            holder.clearButton.setEnabled(true);
        }
    }

    /**
     * Static, so it holds no fragment reference. It keeps no result, so every start, including
     * each restartLoader(0), queries again.
     */
    private static final class ClearDataLoader extends AsyncTaskLoader {
        ClearDataLoader(Context context) {
            super(context);
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not start loadInBackground by itself; forceLoad starts it every
            // time loading starts.
            forceLoad();
        }

        @Override
        public final Object loadInBackground() {
            return loadGuides();
        }

        private ArrayList<Guide> loadGuides() {
            try {
                // Reads all cached guides from the database and passes them, with the app name, to
                // fetchGuides. Any exception is reported and becomes null.
                return GuideLoader.fetchGuides(
                        getContext(), GuideCache.getAllGuides(DatabaseManager.getInstance(getContext())),
                        getContext().getString(R.string.app_name));
            } catch (Exception e) {
                AppUtils.handleError(e, false);
                return null;
            }
        }
    }
}
