/*
 * Turns a list of countries into the flat, position-indexed rows of a sectioned RecyclerView. Each
 * build fills filteredRows with a header string or a CursusCountry per position, and headerIndexes
 * records which positions are headers; view-type choice, binding and clicks all read these two
 * shared structures. The layout is: a current-selection header and the selected country, a
 * top-countries header and the top countries, then one header per initial letter followed by the
 * matching countries. Filtering rebuilds both structures from the full list with the new text and
 * then redraws everything. Clicks on non-header rows go to the registered listener.
 */
package com.welsanix.sky.grabsdk.countryselector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.StyledTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class CountrySelectorAdapter extends RecyclerView.Adapter<CountrySelectorAdapter.CountrySelectorViewHolder> implements Filterable {

    /**
     * These two values are the only view types getViewType returns, and onCreateViewHolder uses
     * them to choose between the section and row layouts.
     */
    private static int VIEW_TYPE_SECTION = 1;
    private static int VIEW_TYPE_ROW = 2;
    /**
     * The full, unfiltered list, which each rebuild starts from; it is never narrowed itself.
     */
    private List<CursusCountry> countries = Collections.emptyList();

    /**
     * Compared by reference when binding, so only the very object from this list gets the check
     * mark.
     */
    private CursusCountry selectedCountry = null;

    private Context mContext = null;

    private LayoutInflater inflater = null;

    /**
     * Array order is the order of the top section; a code with no matching country adds no row.
     */
    private String[] topCountryCodes = {"us", "gb"};

    private HashSet<Integer> headerIndexes = new HashSet<>();

    /**
     * Keys run contiguously from 0, so size() equals the item count and each adapter position maps
     * directly to one entry.
     */
    private TreeMap<Integer, Object> filteredRows = new TreeMap<>();

    private OnCountrySelectedListener mCountrySelectedListener;

    public CountrySelectorAdapter(Context context, List<CursusCountry> countries, CursusCountry currentCountry) {
        mContext = context;
        this.countries = countries;
        this.selectedCountry = currentCountry;
        // Builds the initial rows before the first layout, because getItemCount reads
        // filteredRows.
        buildCountriesDictionary(this.countries,"");
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    @Override
    public CountrySelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutResource = viewType == VIEW_TYPE_SECTION ? R.layout.country_selector_section : R.layout.country_selector_row;
        View view = inflater.inflate(layoutResource, parent, false);
        CountrySelectorViewHolder viewHolder = new CountrySelectorViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CountrySelectorViewHolder holder, int position) {

        if (getViewType(position) == VIEW_TYPE_SECTION) {
            // The cast holds because every header position stores a section title string.
            String section = (String) filteredRows.get(position);
            holder.textView.setText(section);
            return;
        }

        CursusCountry country = (CursusCountry) filteredRows.get(position);

        // Hides the check mark on all but the selected country; the explicit GONE is needed
        // because holders are recycled from other rows.
        holder.accessoryView.setVisibility(country == selectedCountry ? View.VISIBLE : View.GONE);

        if (StringHelpers.isNullOrEmpty(country.countryCallCode)) {
            holder.textView.setText(country.countryName);
        } else {
            // For example a name of "Germany" with call code "49" shows as "Germany (+49)".
            holder.textView.setText(country.countryName + " (+" + country.countryCallCode + ")");
        }
        // getDrawable returns null when no flag resource exists, which leaves the image empty.
        holder.imageView.setImageDrawable(country.getDrawable(mContext));
    }

    @Override
    public int getItemCount() {
        return filteredRows.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filterString) {
                // The results object only carries the trimmed filter text. publishResults rebuilds
                // the shared filteredRows and headerIndexes on the UI thread and refreshes the list.
                FilterResults results = new FilterResults();
                // For example a query of " ger " becomes "ger", so surrounding spaces never block
                // a match.
                results.values = filterString.toString().trim();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values instanceof String) {
                    buildCountriesDictionary(countries, (String) results.values);
                }
                // A full refresh is used because every position after the top section can shift
                // when the filter changes.
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    private void onItemClicked(CursusCountry country) {
        if (mCountrySelectedListener != null) {
            mCountrySelectedListener.onCountrySelected(country);
        }
    }

    // Header rows use the section view type, all others the row view type
    private int getViewType(int row) {
        if (headerIndexes.contains(row)) {
            return VIEW_TYPE_SECTION;
        } else {
            return VIEW_TYPE_ROW;
        }
    }

    /**
     * Clears and refills both row structures. With the filter "ger" and the default selection,
     * positions run: 0 current-selection header, 1 selected country, 2 top-countries header, 3 and
     * 4 the top countries, then a "G" header at 5 and the countries whose names contain "ger". The
     * selection and top rows ignore the filter, and those countries also reappear in their letter
     * sections.
     */
    private void buildCountriesDictionary(List<CursusCountry> countries, String filter){
        headerIndexes.clear();
        filteredRows.clear();

        int row = 0;

        // Add current selection at top
        headerIndexes.add(row);
        filteredRows.put(row, mContext.getResources().getString(R.string.country_selector_current_selection));
        ++row;
        // Post-increment stores the selection at position 1 and leaves row at 2 for the next
        // header.
        filteredRows.put(row++, selectedCountry);

        // Add static top countries
        headerIndexes.add(row);
        filteredRows.put(row, mContext.getResources().getString(R.string.country_selector_top_countries));
        ++row;
        for (String topCountryCode : topCountryCodes) {
            // break takes only the first country with a matching code, so each top code adds at
            // most one row.
            for (CursusCountry country: this.countries){
                if (country.countryCode.equalsIgnoreCase(topCountryCode)) {
                    filteredRows.put(row,country);
                    ++row;
                    break;
                }
            }
        }

        // The rest of the countries are ordered alphabetically
        ArrayList<String> sectionTitles = new ArrayList<>();
        HashMap<String, ArrayList<CursusCountry>> sections = new HashMap<>();
        for (CursusCountry country: countries){

            if(!StringHelpers.isNullOrEmpty(filter)) {
                // If filter is provided, filter country name
                if (!country.countryName.toLowerCase().contains(filter.toLowerCase())) {
                    continue;
                }
            }

            // The title is the uppercased first character of the name. Titles sort by char value,
            // so an initial such as "Å" lands after "Z".
            String sectionTitle = country.countryName.substring(0,1).toUpperCase();
            // sectionTitles keeps the titles for sorting, while the map holds each section's
            // members.
            if(sectionTitles.contains(sectionTitle)){
                ArrayList<CursusCountry> countriesInSection = sections.get(sectionTitle);
                countriesInSection.add(country);
            }
            else{
                sectionTitles.add(sectionTitle);
                ArrayList<CursusCountry> countriesInSection = new ArrayList<>();
                countriesInSection.add(country);
                sections.put(sectionTitle,countriesInSection);
            }
        }

        Collections.sort(sectionTitles);

        for (String sectionTitle: sectionTitles){
            ArrayList<CursusCountry> countriesInSection = sections.get(sectionTitle);
            Collections.sort(countriesInSection, new Comparator<CursusCountry>() {
                @Override
                public int compare(CursusCountry o1, CursusCountry o2) {
                    // String.compareTo is case-sensitive and orders by char value, matching the
                    // ordering of the titles.
                    return o1.countryName.compareTo(o2.countryName);
                }
            });
            headerIndexes.add(row);
            filteredRows.put(row, sectionTitle);
            ++row;
            for(CursusCountry country: countriesInSection){
                filteredRows.put(row,country);
                ++row;
            }
        }
    }

    class CountrySelectorViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

        public ImageView imageView;
        public StyledTextView textView;
        public ImageView accessoryView;

        public CountrySelectorViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.country_selector_imageView);
            textView = (StyledTextView)  itemView.findViewById(R.id.country_selector_textView);
            accessoryView= (ImageView)  itemView.findViewById(R.id.country_selector_accessoryView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // During layout changes this can be NO_POSITION (-1); that is not a header index, so
            // filteredRows.get returns null and the listener receives null.
            int position = getAdapterPosition();
            if (!headerIndexes.contains(position)) {
                CursusCountry country = (CursusCountry) filteredRows.get(position);
                onItemClicked(country);
            }
        }
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener mCountrySelectedListener) {
        this.mCountrySelectedListener = mCountrySelectedListener;
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(CursusCountry country);
    }
}
