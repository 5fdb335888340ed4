/*
 * Lets the user pick an airport from a searchable list and returns the choice to the caller.
 * onCreate loads the airports from the stored "cursus" file or from the built-in defaults, and
 * picks the current airport, preferring one whose identifier matches the shared preference. It
 * then hands getAirports' current-first list to AirportSelectorAdapter. Search text is passed
 * through showResults to the adapter's filter; it comes from the action-bar SearchView, or from an
 * ACTION_SEARCH intent at creation or via onNewIntent. A row tap reaches itemClicked, which saves
 * the airport's location preferences and finishes with RESULT_OK, carrying the identifier and
 * version as extras.
 */
package com.welsanix.sky.grabsdk;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirportSelectorActivity extends CursusActivityBase implements AirportSelectorAdapter.ClickListener {

    private RecyclerView mAllAirportsRecyclerView;
    private AirportSelectorAdapter mAllairportsAdapter;
    /**
     * Set from the "cursusOnlyAirports" bundle entry in onCreate, and stays true when that entry
     * or the whole bundle is absent.
     */
    private boolean mShowOnlyCursusAirports = true;

    //airports shown in the selector
    private List<CursusAirport> mAirports = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ensure that activity has not been finished for any reason while super.onCreate()
        if (isFinishing()) {
            // Returning here skips all view and data setup, so none of the fields below are
            // initialised on a finishing activity.
            return;
        }

        setContentView(R.layout.activity_select_airport);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar becomes the action bar so that onCreateOptionsMenu can place the search view
        // on it.
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.show();
        // The up arrow is turned off and the navigation icon is wired by hand instead; its click
        // just finishes without setting a result, so the caller sees a cancelled result.
        ab.setDisplayHomeAsUpEnabled(false);

        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle = initializeBundle(savedInstanceState);

        if (bundle != null){
            mShowOnlyCursusAirports = bundle.getBoolean("cursusOnlyAirports", true);
            // The alert only appears when the caller sets "showNotAtAirportModal", and it is
            // raised before the airport list is loaded.
            if (bundle.getBoolean("showNotAtAirportModal", false))
                alertMessage("Looks like you're not at an airport right now.  Select which airport you want to browse.");
        }

        JSONArray cursusAirports = null;
        JSONObject currentAirport = null;

        //checking for cursus file to know airports are available or not
        try
        {
            // Without a "cursus" file the built-in default list is used and its first entry is
            // taken as current. Otherwise the file's JSON must hold both "cursusAirports" and
            // "currentAirport", or a JSONException ends this block.
            if (!CursusData.fileExists(this, "cursus")){
                cursusAirports = CursusData.getInitialDefaultCursusAirports();
                currentAirport = cursusAirports.getJSONObject(0);
            }
            else
            {
                JSONObject cursusFileResult = new JSONObject(CursusData.readFromFile(this, "cursus"));
                cursusAirports = cursusFileResult.getJSONArray("cursusAirports");
                currentAirport = cursusFileResult.getJSONObject("currentAirport");
            }

            // The identifier in shared preferences wins when some list entry matches it ignoring
            // case. For example, stored current "ABC" with preference "xyz" and an entry "XYZ"
            // makes that entry current; with no match the stored current airport stays.
            String curIdent = SharedPreferencesKeys.getString(SharedPreferencesKeys.getSharedPreferencesCommon(),
                    SharedPreferencesKeys.currentAirportIdentifierKey);

            //check to make sure we're not meant to be somewhere else
            if (!currentAirport.getString("airportIdent").equalsIgnoreCase(curIdent)){
                for(int i = 0; i < cursusAirports.length(); i++) {
                    try
                    {
                        // A malformed entry is skipped silently so that one bad element does not
                        // stop the search for the preferred airport.
                        if (cursusAirports.getJSONObject(i).getString("airportIdent").equalsIgnoreCase(curIdent)){
                            currentAirport = cursusAirports.getJSONObject(i);
                            break;
                        }
                    }
                    catch(Exception e)
                    {

                    }
                }
            }
        }
        catch(JSONException je)
        {
            // Any JSON failure clears the list, which leaves the RecyclerView without an adapter
            // and makes showResults do nothing.
            cursusAirports = null;
        }

        mAllAirportsRecyclerView = (RecyclerView) findViewById(R.id.airport_selector_recyclerview);
        mAllAirportsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (cursusAirports != null) {
            // get list of airports, used in search screen
            mAirports = getAirports(cursusAirports, currentAirport);
            // create adapter to show airports in recyclerview
            mAllairportsAdapter = new AirportSelectorAdapter(getApplicationContext(), mAirports);
            mAllAirportsRecyclerView.setAdapter(mAllairportsAdapter);
            mAllairportsAdapter.setClickListener(this);
        }

        // get intent, verify the action, and get the query
        Intent intent = getIntent();
        // The launching intent is handled too, so an activity started with ACTION_SEARCH opens
        // already filtered.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-runs the filter for a search intent delivered to this existing instance, without
        // rebuilding the airport list.
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_airport_search, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_airports));
        if (null != searchView) {
            // The search field is shown expanded at all times but starts without focus.
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
            // The searchable configuration of this component is what makes a submitted query come
            // back as an ACTION_SEARCH intent.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke; the adapter's own rules decide whether short
                    // text actually narrows the list.
                    showResults(newText);

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets the SearchView carry out its default submit action.
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents are acted on; any other intent, including a normal launch,
        // leaves the list as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showResults(query);
        }
    }

    /**
     * Builds the display list with the current airport first, then every other entry in array
     * order, dropping any entry whose identifier equals the current one ignoring case. For array
     * [A, B, C] with current B the result is [B, A, C]. The adapter's header layout depends on
     * this current-first order.
     */
    private List<CursusAirport> getAirports(JSONArray data, JSONObject currentAirport) {
        List<CursusAirport> tempList = new ArrayList<CursusAirport>(data.length());


        CursusAirport currentAirportObject = new CursusAirport();
        try {
            currentAirportObject.setAirportIdentification(currentAirport.getString("airportIdent"));
            // A missing "grabAirportVersion" becomes 0 instead of failing, while every other field
            // is required.
            currentAirportObject.setAirportVersion(currentAirport.optInt("grabAirportVersion", 0));
            currentAirportObject.setAirportLatitude(currentAirport.getString("airportLatitude"));
            currentAirportObject.setAirportLongitude(currentAirport.getString("airportLongitude"));
            currentAirportObject.setAirportName(currentAirport.getString("airportName"));
            currentAirportObject.setCity(currentAirport.getString("city"));
            currentAirportObject.setGrabMenuEnabled(currentAirport.getBoolean("grabMenuEnabled"));

        } catch (JSONException e) {
            // On a missing required field the partly filled object is still added as the first
            // item.
            e.printStackTrace();
        }

        tempList.add(currentAirportObject);

        for (int i = 0; i < data.length(); i++) {
            try {

                if (!data.getJSONObject(i).getString("airportIdent").equalsIgnoreCase(currentAirportObject.getAirportIdentification())) {
                    CursusAirport airport = new CursusAirport();
                    airport.setAirportIdentification(data.getJSONObject(i).getString("airportIdent"));
                    airport.setAirportVersion(data.getJSONObject(i).optInt("grabAirportVersion", 0));
                    airport.setAirportLatitude(data.getJSONObject(i).getString("airportLatitude"));
                    airport.setAirportLongitude(data.getJSONObject(i).getString("airportLongitude"));
                    airport.setAirportName(data.getJSONObject(i).getString("airportName"));
                    airport.setCity(data.getJSONObject(i).getString("city"));
                    airport.setGrabMenuEnabled(data.getJSONObject(i).getBoolean("grabMenuEnabled"));

                    tempList.add(airport);
                }
            } catch (JSONException e) {
                // A bad entry is logged and left out, and the remaining entries still load.
                e.printStackTrace();
            }
        }
        return tempList;
    }

    /**
     * Shows the results of a query provided by the SearchView using
     * the RecyclerView adapter
     * @param query Query provided by the SearchView component
     */
    private void showResults(String query) {
        // Before an adapter exists, because no airports could be loaded, queries are ignored.
        if (mAllairportsAdapter != null) {
            mAllairportsAdapter.getFilter().filter(query);
        }
    }

    //Region Click Listener for recycler item

    @Override
    public void itemClicked(View view, int position)
    {
        // update current airport prefs using info from CursusAirport data object
        CursusAirport airport = mAllairportsAdapter.getAirportFromPosition(position);

        // The position counts header rows too; getAirportFromPosition maps it back to a list index
        // before the geo preferences are updated with the chosen airport.
        CursusData.UpdateGeoPrefs(airport.getAirportIdentification(), airport.getAirportLatitude(), airport.getAirportLongitude());

        Intent intent = new Intent();
        // The caller reads the identifier and version under these extra keys; the version is 0
        // when the source JSON had none.
        intent.putExtra("bundle_extra_key_airport_ident", airport.getAirportIdentification());
        intent.putExtra("bundle_extra_key_airport_version", airport.getAirportVersion());
        setResult(RESULT_OK, intent);
        finish();
    }

    //End Region
}
