/*
 * Shows the user's trips in two pager tabs, upcoming at index 0 and past at index 1, and keeps
 * them in step with the server. When the activity is created, a background check decides whether
 * to download; if no download is needed, the tab saved under LAST_TRAVEL_TAB_SELECTION is
 * reopened. fetchVoyages runs the download and import in an AsyncTask, retries some failures, and
 * then selects the tab the result points to, reloading that page's TravelTripsFragment first. The
 * adapter's pages map is how this class reaches the live tab fragments.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.common.view.SlidingTabLayout;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.VoyageQueries;
import com.velbevik.sync.VoyageApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.setting.SettingsFragment;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Navigateur des voyages : onglets à venir et passés
 */
@SuppressLint("StaticFieldLeak")
public class LoadTravelFragment extends BaseFragment3 implements SettingsFragment.SettingsListener,TravelTripsFragment.LoadListener, TravelTripsFragment.RefreshController{

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private View coordinatorLayout;
    /**
     * Set before each download and cleared only when a result reaches the tab selection step;
     * isRefreshRequired reports it.
     */
    private boolean loading;
    /**
     * Counts retries of the current failing download; it is reset after the third failure is
     * reported.
     */
    private int retryCount = 0;

    public LoadTravelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        viewPager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);

        PagerAdapter mPagerAdapter = new TripsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mPagerAdapter);

        ViewPager.OnPageChangeListener mOnPageChangeListener
                = new ViewPager.OnPageChangeListener() {
            @Override
            public  void onPageSelected(int position) {
                // The adapter only knows fragments it has created and not yet destroyed, so null
                // means that page is not built, and nothing is reloaded or saved.
                PagerAdapter adapter = viewPager.getAdapter();
                if(adapter == null){
                    return;
                }
                TravelTripsFragment f = ((TripsPagerAdapter)adapter).getFragmentAt(position);
                if(f == null){
                    return;
                }
                f.reload();
                BaseMtripActivity myActivity = (BaseMtripActivity) getActivity();
                // Saved so that a later start without a download reopens this tab.
                myActivity.loadPreferences().putInt("LAST_TRAVEL_TAB_SELECTION",position);
            }

            @Override
            public  void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.removeOnPageChangeListener(mOnPageChangeListener);
        viewPager.addOnPageChangeListener(mOnPageChangeListener);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);

    }


    @SuppressLint("StaticFieldLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        new AsyncTask<Void, Void, Boolean[]> (){

            @Override
            protected Boolean[] doInBackground(Void... params) {
                return checkInBackground();
            }

            @Override
            protected void onPostExecute(Boolean[] result) {
                super.onPostExecute(result);

                if (! isDetachedFromActivity()){
                    // result[0] true means a download is needed. Otherwise the saved tab is
                    // reopened, defaulting to past trips (1) when result[1] is false and to
                    // upcoming trips (0) when it is true.
                    if(result[0]){
                        //On lance Fetch
                        fetchVoyages(false);
                    }else{
                        // aucun fetch on garde le meme onglet celui ou on etait avant
                        final BaseMtripActivity myActivity = (BaseMtripActivity) getActivity();
                        int lastSelected = myActivity.loadPreferences().getInt("LAST_TRAVEL_TAB_SELECTION", !result[1] ? 1 : 0);

                        selectPage(lastSelected);
                    }
                }
            }

            // Returns {fetch needed, second date flag}. A fetch is needed when needsRefresh says
            // so or the first date flag is false. When the flags are null or any step throws, the
            // result is {true, false}, so a download is tried.
            private Boolean[] checkInBackground() {

                try{
                    final boolean refresh = needsRefresh();
                    final boolean[] dateFlags = VoyageQueries.getVoyageDateFlags(getDatabase());
                    if(dateFlags != null){
                        return new Boolean[] {refresh || !dateFlags[0], dateFlags[1]};
                    }
                }catch (Exception e){
                    AppUtils.logError(e, false);
                }

                return new Boolean[]{Boolean.TRUE, Boolean.FALSE};
            }

        }.execute();

    }


    @Override
    public void onTripUpdated() {
        // Skipped after detach, or once onDestroy has cleared tabLayout; otherwise the tabs are
        // bound to the pager again before the forced download.
        if (isDetachedFromActivity()){
            return;
        }
        if(tabLayout != null){
            tabLayout.setViewPager(viewPager);
        }else{
            return;
        }

        /* Peu importe le temps passé on force l'actualisation */
        fetchVoyages(true);
    }

    @Override
    protected void onRefreshRequested() {
        fetchVoyages(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        viewPager = null;
        coordinatorLayout = null;
        tabLayout = null;
    }


    private void selectPage(final int currentPage){
        // Reloads the page before showing it; when that page has no live fragment, the method
        // returns without changing the current item.
        PagerAdapter adapter = viewPager.getAdapter();
        if(adapter == null){
            return;
        }
        TravelTripsFragment f = ((TripsPagerAdapter)adapter).getFragmentAt(currentPage);
        if(f == null){
            return;
        }
        f.reload();
        viewPager.setCurrentItem(currentPage);
    }
    /**
     * Needs to refresh the Guide Data only once every 1 hour
     *
     * @return True if Refresh is needed
     */
    public boolean needsRefresh() {
        // Téléchargement forcé demandé par l'intent
        Intent parentIntent = getActivity().getIntent();
        // The FORCE_DL extra on the launching intent takes priority over every other check.
        if (parentIntent != null && parentIntent.getBooleanExtra("FORCE_DL", false)) {
            return true;
        }

        long timeStamp = preferences.getLong("LAST_VOYAGE_FETCH", -1L);

        // The default of -1, or any value under 2, means no fetch was recorded, so a download is
        // requested even without a network.
        if (timeStamp < 2) {
            return true;
        }
        // Offline, no download is requested here. Online, one is requested once secondsBetween
        // reports 3600 or more, so a fetch 3599 s ago gives false and one 3600 s ago gives true.
        if(AppUtils.isNetworkAvailable(getContext())){
            return (StringUtils.secondsBetween(timeStamp, System.currentTimeMillis()) >= 3600);
        }
        return false;
    }

    public final void fetchVoyages(boolean force) {
        // When canFetch refuses, the current page is still reloaded through selectPage.
        if(!canFetch()){
            if(viewPager != null){
                selectPage(viewPager.getCurrentItem());
            }
            return;
        }
        new AsyncTask<Void, Void, Integer[]>(){

            @Override
            protected void onPreExecute() {
                loading = true;
            }

            @Override
            protected Integer[] doInBackground(Void... params) {

                return fetchInBackground();
            }

            @Override
            protected void onPostExecute(Integer[] retValue) {

                if(isDetachedFromActivity()){
                    return;
                }

                // -500 (no response, detach during the call, or an exception), 505 (offline) and
                // -501 are retried. retryCount goes from 0 to 1 and then from 1 to 2, with a new
                // attempt each time. A third failure in a row therefore shows a message, resets
                // the counter and reloads the current page. The force flag is passed on to each
                // retry.
                if(retValue[0] == -500 || retValue[0] == -501 || retValue[0] == 505){
                    if (retryCount < 2){
                        retryCount ++;
                        fetchVoyages(force);
                        return;
                    }
                    // Clear le compteur
                    retryCount = 0;
                    // Affiche une erreur et revient

                    if(retValue[0] == -501){

                        Snackbar.make(coordinatorLayout, getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
                    }else if(retValue[0] == 505){
                        Snackbar.make(coordinatorLayout, getString(R.string.You_are_not_connected_to_the_Internet), Snackbar.LENGTH_SHORT).show();
                    }else{
                        Snackbar.make(coordinatorLayout, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@mail.example"), Snackbar.LENGTH_SHORT).show();
                    }
                    selectPage(viewPager.getCurrentItem());
                    return;
                }
                // -10 and -501 can only come from VoyageImporter.importVoyages, since every other
                // status set here is a fixed value; -10 hands over to ActivityLauncher.openVoyage
                // instead of selecting a tab.
                if(retValue[0] == -10){
                    ActivityLauncher.openVoyage(getActivity());
                    return;
                }

                loading = false;

                // Any other status, including 204 for an empty or failed response, ends the
                // download and opens the tab chosen in fetchInBackground.
                selectPage(retValue[1]);

                super.onPostExecute(retValue);

            }

            private Integer[] fetchInBackground() {
                // ret[0] is a status and ret[1] is the tab to open; -1 in both is returned when
                // the fragment is already detached.
                Integer[] ret = new Integer[2];
                ret[0] = -1;
                ret[1] = -1;

                if(isDetachedFromActivity()){
                    return ret;
                }
                try {
                    HttpResponse response = VoyageApi.sendUserVoyages(getActivity().getApplicationContext());
                    // A detach during the network call is reported as -500, the same as a missing
                    // response.
                    if (response == null || isDetachedFromActivity()) {
                        ret[0] = -500;
                        return ret;
                    }
                    if(response.isOffline()){
                        ret[0] = 505;
                        return ret;
                    }
                    // The flags are read before importVoyages runs, so every outcome below picks
                    // its tab from the data stored before this import: 1 (past) when the flags
                    // exist and the second is false, otherwise 0 (upcoming).
                    boolean[] dateFlags = VoyageQueries.getVoyageDateFlags(getDatabase());

                    if(response.isSuccessful() && response.statusCode == HttpURLConnection.HTTP_NO_CONTENT){
                        ret[0] = HttpURLConnection.HTTP_NO_CONTENT;
                        ret[1] = (dateFlags != null && !dateFlags[1]) ? 1 : 0;
                        return ret;
                    }else if(!response.isSuccessful() || StringUtils.isEmpty((String) response.body) || "[]".equalsIgnoreCase((String) response.body)){
                        ret[0] = HttpURLConnection.HTTP_NO_CONTENT;
                        ret[1] = (dateFlags != null && !dateFlags[1])  ? 1 : 0;
                        return ret;
                    }

                    // The body must be a JSON object; a parse failure falls into the catch,
                    // becomes -500 and is retried.
                    JSONObject json = new JSONObject((String) response.body);
                    int statusImport = VoyageImporter.importVoyages(json, (BaseMtripActivity) getActivity());
                    ret[0] = statusImport;

                    ret[1] = (dateFlags != null && !dateFlags[1])  ? 1 : 0;
                    return ret;
                }catch (Exception e){
                    AppUtils.logError(e, false);
                    ret[0] = -500;
                    return ret;
                }
            }

        }.execute();
    }

    @Override
    public void startRefresh() {
        fetchVoyages(true);
    }

    @Override
    public boolean isRefreshRequired() {
        return loading;
    }

    @Override
    public void onTripsLoaded() {
        // Forwarded to the parent fragment if it listens, otherwise to the activity, otherwise
        // dropped.
        if(getParentFragment() instanceof TravelTripsFragment.LoadListener){
            ((TravelTripsFragment.LoadListener)getParentFragment()).onTripsLoaded();
        }else if(getActivity() instanceof TravelTripsFragment.LoadListener){
            ((TravelTripsFragment.LoadListener)getActivity()).onTripsLoaded();
        }
    }

    @Override
    public void onTripsReset() {
        if(getParentFragment() instanceof TravelTripsFragment.LoadListener){
            ((TravelTripsFragment.LoadListener)getParentFragment()).onTripsReset();
        }else if(getActivity() instanceof TravelTripsFragment.LoadListener){
            ((TravelTripsFragment.LoadListener)getActivity()).onTripsReset();
        }
    }

    private final class TripsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Live tab fragments by position: getItem adds each new one and destroyItem removes it, so
         * getFragmentAt returns null for a page not currently held.
         */
        SparseArray<TravelTripsFragment> pages = new SparseArray<>();
        private final boolean includeFirstTab = false;

        public TripsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The first argument is true only for the upcoming tab; the second is false for every
            // position, because includeFirstTab is false.
            TravelTripsFragment n = TravelTripsFragment.newInstance(position == 0, (position == 0) && includeFirstTab);
            pages.put(position, n);
            return n;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            pages.remove(position);
        }

        public TravelTripsFragment getFragmentAt(int position) {
            return pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return LoadTravelFragment.this.getString(R.string.Coming_trips);
            }

            return LoadTravelFragment.this.getString(R.string.Past_trips);
        }

        @Override public int getCount() {
            return 2;
        }

        /**
         * POSITION_NONE marks every page as changed, so on a data set change the pager destroys
         * and recreates both tab fragments.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
