/*
 * A fragment that shows a checkbox list for filtering a shopping view, either by categories
 * (location 0) or by terminals (location 1). onCreateView parses the cached "cursus" JSON, builds
 * _arrCategories and a parallel selectedItems list of "true"/"false" strings, and hands both to
 * SortFilterAdapter, which edits the same list objects as rows are tapped. Row 0 is the catch-all
 * choice: tapping it clears every other row, tapping any other row clears it, and it turns back on
 * when nothing else stays checked. For terminals row 0 is an added "Show All" entry, while for
 * categories it is simply the first matching category. Apply hands control to the host activity,
 * which can read the choice through buildReturnString, and Reset restores the row-0-only state.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursusMobileShoppingSortFilter extends Fragment {

    /**
     * Holds the whole parsed cache; only its categories or current airport terminals are used
     * here.
     */
    private JSONObject _dictCursus = new JSONObject();
    private JSONArray _arrCategories = new JSONArray();
    private SortFilterAdapter _sortFilterAdapter;
    private ListView _lvSortFilter;
    /**
     * Overwritten in onCreate; only categories whose categoryType equals this value, ignoring
     * case, are listed.
     */
    private String CATEGORYVIEWTYPE = "Food";
    /**
     * Parallel to _arrCategories: entry i is "true" when row i is checked.
     */
    private ArrayList<String> selectedItems;
    /**
     * Read from the "Location" argument: 0 lists categories, 1 lists terminals.
     */
    private int location = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state is used only when it holds CATEGORYVIEWTYPE; otherwise the activity's intent
        // extras are read.
        Bundle tmpBundle = savedInstanceState;
        if (tmpBundle == null || !tmpBundle.containsKey("CATEGORYVIEWTYPE"))
        {
            tmpBundle = this.getActivity().getIntent().getExtras();
        }
        // When the fallback is used, the activity's intent must carry extras, or this dereference
        // throws.
        CATEGORYVIEWTYPE = tmpBundle.getString("CATEGORYVIEWTYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        if(bundle != null) {
            location = bundle.getInt("Location", 0);
        }

        View overallScreenView = inflater.inflate(R.layout.activity_mobile_shopping_sortfilter_view, container, false);

        // Any other location builds no list, leaving _arrCategories empty and selectedItems null
        // until the check below.
        switch (location) {
            case 0:
                try {
                    // On a JSON error the rows added so far remain; selectedItems gets an entry
                    // with each row, so both lists keep the same length.
                    _dictCursus = new JSONObject(CursusData.readFromFile(getActivity(), "cursus"));
                    JSONArray tempCategories = _dictCursus.getJSONArray("categories");
                    _arrCategories = new JSONArray();
                    selectedItems = new ArrayList<>();
                    for (int i = 0; i < tempCategories.length(); i++) {
                        // compareToIgnoreCase returning 0 means equal apart from case, so "food"
                        // matches "Food".
                        if (tempCategories.getJSONObject(i).getString("categoryType").compareToIgnoreCase(CATEGORYVIEWTYPE) == 0) {
                            _arrCategories.put(tempCategories.getJSONObject(i));
                            selectedItems.add("false");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    _dictCursus = new JSONObject(CursusData.readFromFile(getActivity(), "cursus"));
                    JSONArray tempCategories = _dictCursus.getJSONObject("currentAirport").getJSONArray("terminals");
                    _arrCategories = new JSONArray();
                    selectedItems = new ArrayList<>();

                    // A synthetic first row, holding only terminalDescription, so that index 0 is
                    // the show-all choice for terminals.
                    JSONObject defaultSorter = new JSONObject();
                    defaultSorter.put("terminalDescription", "Show All");
                    _arrCategories.put(defaultSorter);
                    selectedItems.add("false");
                    for (int i = 0; i < tempCategories.length(); i++) {
                        _arrCategories.put(tempCategories.getJSONObject(i));
                        selectedItems.add("false");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }



        // Gives the adapter a list even when parsing failed or the location was unknown.
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        // Starts with only row 0 checked; with no rows the list is empty and left alone, so set(0)
        // cannot throw.
        if (!selectedItems.isEmpty()) {
            selectedItems.set(0, "true");
        }
        // The adapter shares these list objects, so the selections it makes are what
        // buildReturnString later reads.
        _sortFilterAdapter=new SortFilterAdapter(getActivity(), _arrCategories, selectedItems, location);
        _lvSortFilter = (ListView) overallScreenView.findViewById(R.id.lvMobileShoppingSortFilter);
        _lvSortFilter.setAdapter(_sortFilterAdapter);

        overallScreenView.findViewById(R.id.lltMobileShoppingSortFilterReset).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                resetFilterClicked();
            }

        });

        overallScreenView.findViewById(R.id.lltMobileShoppingSortFilterApply).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                applyFilterClicked();
            }

        });

        return overallScreenView;
    }

    /**
     * Joins the descriptions of the checked rows with commas, in row order, returning "Show All"
     * when that string would be empty. Example: category rows 1 and 3 checked give their two
     * descriptions as "A,B". With terminals and only row 0 checked, it yields that row's "Show
     * All" text. Requires onCreateView to have run, since selectedItems is created there. The
     * parameter, not the field, chooses which key is read.
     */
    public String buildReturnString(int location){
        String returnStatement = "";
        for(int x = 0; x < selectedItems.size(); x++){
            if(selectedItems.get(x).equals("true")) {
                if (!returnStatement.equals("")) {
                    returnStatement += ",";
                }
                try {
                    if (location == 0)
                        returnStatement += _arrCategories.getJSONObject(x).getString("categoryDescription");
                    else
                        try {
                            returnStatement += _arrCategories.getJSONObject(x).getString("terminalDescription");
                        }
                        catch(Exception E){

                        }
                } catch (Exception E) {
                }
            }
        }
        if (returnStatement.equals(""))
        {
            returnStatement = "Show All";
        }
        return returnStatement;
    }

    private static class SortFilterAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray _arrCategories;
        private ArrayList<String> selectedItems;
        private int location;
        private Context _context;

        /**
         * Stores the caller's lists by reference, so row taps change the fragment's own selection
         * state.
         */
        public SortFilterAdapter(Context c, JSONArray arrCategory, ArrayList<String> selectedItems, int location) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            this.mInflater = LayoutInflater.from(c);
            _arrCategories = arrCategory;
            this.selectedItems = selectedItems;
            this.location = location;
            _context = c;
        }

        /**
         * The number of items in the list is determined by the number of categories
         * in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // Row count comes from the array, so selectedItems must be at least as long for the
            // lookups below.
            return _arrCategories.length();
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficient to get at the data.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder and new listeners are made on every call, even for reused rows, so each
            // listener captures the current position.
            ViewHolder holder; // to reference the child views for later actions

            // Inflate a new view only when there is none to reuse
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.mobileshopping_sort_filter_categorylist, parent, false);
            }

                holder = new ViewHolder();
                holder.txtCategoryDescription = (StyledTextView) convertView.findViewById(R.id.txtMobileShoppingSortFilterCategoryItem);
                holder.checkBoxArea = (CheckBox) convertView.findViewById(R.id.checkBoxArea);
                holder.checkBoxArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickArea(position);

                    }
                });

                // Uses the shared Grab style's check drawables when provided; otherwise the
                // checkbox keeps its layout appearance.
                StateListDrawable checkBoxCheckStateDrawables = Grab.getGrabStyles().getCheckBoxCheckStateDrawables(_context);
                if (checkBoxCheckStateDrawables != null) {
                    holder.checkBoxArea.setButtonDrawable(checkBoxCheckStateDrawables);
                }

                holder.rowSelectableArea = (LinearLayout) convertView.findViewById(R.id.rowSelectableArea);
                holder.rowSelectableArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickArea(position);
                    }
                });

            // Always set all View's associated with data to overwrite invalid row data.
            try {
                // Location 0 rows show categoryDescription and other locations show
                // terminalDescription.
                if (location == 0) {
                    holder.txtCategoryDescription.setText(_arrCategories.getJSONObject(position).getString("categoryDescription"));
                } else {
                    try {
                        holder.txtCategoryDescription.setText(_arrCategories.getJSONObject(position).getString("terminalDescription"));
                    } catch(Exception E){

                    }
                }

                // The checkbox is set from selectedItems on every bind, so after
                // notifyDataSetChanged it shows the list's state rather than the tap's own toggle.
                if (selectedItems.get(position).equals( "true")) {
                    holder.checkBoxArea.setChecked(true);
                } else {
                    holder.checkBoxArea.setChecked(false);
                }
            }
            catch (Exception E)
            {
                E.printStackTrace();
            }

            return convertView;
        }

        /**
         * Row 0 restores the show-all state. Any other row clears row 0 and toggles itself, and
         * row 0 comes back if nothing remains checked. Example: only row 2 checked, tap row 2: row
         * 2 becomes "false", the count is 0, and row 0 is set "true".
         */
        private void onClickArea(int position)
        {
            if (position == 0)
            {
                unSelectAll();
                notifyDataSetChanged();
            }
            else {
                selectedItems.set(0, "false");
                if (selectedItems.get(position).equals("true"))
                {
                    selectedItems.set(position, "false");
                } else {
                    selectedItems.set(position, "true");
                }

                checkNothingSelected();
                notifyDataSetChanged();
            }
        }

        private void unSelectAll()
        {
            // Needs a non-empty list, since set(0) throws on an empty one.
            selectedItems.set(0, "true");
            for(int j = 1; j < selectedItems.size(); j++){
                selectedItems.set(j,"false");
            }
        }

        private void checkNothingSelected()
        {
            // Counts the checked rows; zero means the catch-all row must be turned back on.
            Integer tempInt = 0;
            for(String s:selectedItems)
            {
                if (s.equals("true"))
                {
                    tempInt += 1;
                }
            }
            if (tempInt == 0)
            {
                selectedItems.set(0, "true");
                notifyDataSetChanged();
            }

        }

        /**
         * References to the child views of one row.
         */
        static class ViewHolder {
            StyledTextView txtCategoryDescription;
            CheckBox checkBoxArea;
            LinearLayout rowSelectableArea;
        }
    }

    /**
     * The host activity must be a CursusMobileShoppingSortFragmentHolder, or this cast throws
     * ClassCastException.
     */
    private void applyFilterClicked(){
        ((CursusMobileShoppingSortFragmentHolder) getActivity()).applyFilterAction();
    }

    private void resetFilterClicked(){
        // Before onCreateView the adapter is null, and reset then does nothing.
        if (_sortFilterAdapter != null)
        {
            _sortFilterAdapter.unSelectAll();
            _sortFilterAdapter.notifyDataSetChanged();
        }
    }
}
