/*
 * Shows a searchable list of countries and returns the picked country's code to the caller as the
 * activity result. onCreate loads every country from CursusCountry.getAllCountries and chooses the
 * preselected one from the launching intent. It then hands both to a CountrySelectorAdapter, whose
 * selection callback sets RESULT_OK and finishes. onCreateOptionsMenu connects the toolbar
 * SearchView so that each query change re-filters that same adapter. The toolbar's back icon
 * finishes without setting a result.
 */
package com.welsanix.sky.grabsdk.countryselector;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.CursusActivityBase;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.Utils;

import java.util.List;

public class CountrySelectorActivity extends CursusActivityBase {

    /**
     * One key serves both ways: the launching intent may carry a country code under it to
     * preselect, and the result intent carries the picked code under it.
     */
    public final static String COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY = "COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY";

    RecyclerView recyclerView = null;
    /**
     * Kept as a field because the search listener created in onCreateOptionsMenu filters it, and
     * that menu is built after onCreate has assigned it.
     */
    CountrySelectorAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_country);

        // toolbar is not declared here, so it is a field of CursusActivityBase that this
        // assignment fills.
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The default up arrow is turned off and replaced by a tinted back icon that just
        // finishes, so a caller sees the platform default RESULT_CANCELED when the user leaves
        // this way.
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountrySelectorActivity.this.finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.country_selector_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<CursusCountry> countries = CursusCountry.getAllCountries();
        // The returned object is an element of the same list given to the adapter, which matters
        // because the adapter marks the selected row by reference equality.
        CursusCountry currentCountry = getDefaultCountry(countries, getIntent());
        adapter = new CountrySelectorAdapter(getApplicationContext(), countries, currentCountry);
        adapter.setOnCountrySelectedListener(new CountrySelectorAdapter.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(CursusCountry country) {
                Intent returnIntent = new Intent();
                // A null country still yields RESULT_OK but with no extra, so callers must check
                // for the extra rather than trust the result code alone.
                if (country != null) {
                    returnIntent.putExtra(COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY, country.countryCode);
                }
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_airport_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_airports));
        if (searchView != null) {
            searchView.setQueryHint(getResources().getString(R.string.country_selector_search_hint));
            // Expanding the view and making it stay expanded keeps the query field always visible;
            // clearFocus afterwards removes the input focus that expanding gives to the field.
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
            changeSearchViewTextColor(searchView);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens on every text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filter runs performFiltering off the UI thread and publishResults on it, so
                    // rapid typing can queue several rebuilds; the last published one wins.
                    adapter.getFilter().filter(newText);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Walks the SearchView's view tree recursively and recolours every text field, label and icon
     * with the navigation text colour. EditText must be tested before TextView because it is a
     * subclass and would otherwise skip the hint colour. A colour of 0 leaves the defaults
     * untouched. Only ViewGroups recurse, so other leaf views are ignored.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof EditText) {
                if (Grab.getGrabStyles().getNavigationControllerTextColor() != 0) {
                    ((EditText) view).setTextColor(Grab.getGrabStyles().getNavigationControllerTextColor());
                    ((EditText) view).setHintTextColor(Utils.getHintColor(Grab.getGrabStyles().getNavigationControllerTextColor()));
                }
                return;
            } else if (view instanceof TextView) {
                if (Grab.getGrabStyles().getNavigationControllerTextColor() != 0) {
                    ((TextView) view).setTextColor(Grab.getGrabStyles().getNavigationControllerTextColor());
                }
                return;
            } else if (view instanceof ImageView) {
                if (Grab.getGrabStyles().getNavigationControllerTextColor() != 0) {
                    ((ImageView) view).setColorFilter(Grab.getGrabStyles().getNavigationControllerTextColor(), PorterDuff.Mode.SRC_ATOP);
                }
                return;
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    changeSearchViewTextColor(child);
                }
            }
        }
    }

    /**
     * Resolution order, traced: an extra of "de" matches the code "DE" because the comparison
     * ignores case; an extra with no match, or no extra at all, falls to "us"; if that is also
     * absent, the first country in the name-sorted list is used.
     */
    private CursusCountry getDefaultCountry(List<CursusCountry> countries, Intent intent) {
        // if an argument is passed in, use it as a default country
        if (intent != null && intent.getStringExtra(COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY) != null) {
            String defaultCountryCode = intent.getStringExtra(COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY);
            for (CursusCountry country : countries) {
                if (country.countryCode.equalsIgnoreCase(defaultCountryCode)) {
                    return country;
                }
            }
        }

        // otherwise return "us" as default
        for (CursusCountry country : countries) {
            if (country.countryCode.equalsIgnoreCase("us")) {
                return country;
            }
        }

        // if "us" doesn't exist in the list, return the first one
        return countries.get(0);
    }

}
