/*
 * Hosts a two-page pager that switches between a POI search page (position 0) and a street search
 * page (position 1), driven by a pair of toggle buttons. The query comes from the host's
 * SearchCallbacks and is passed to each page when it is created. The last chosen tab is stored
 * under "KY_IS_POI_SEARCH" in preferenceStore and restored on the next view creation. Single mode
 * hides the selector and shows only the POI page. Refreshing the pager asks each Refreshable page
 * to refresh itself.
 */
package com.velbevik.view.fragment.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.component.TabToggle;
import com.velbevik.view.fragment.BaseFragment3;
import com.skobbler.ngx.search.SKSearchResult;

public class SearchFragment extends BaseFragment3
{
    private ViewPager pager;
    private TabToggle tabToggle;
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        // Single mode hides the toggle row, matching getCount's single page.
        if (isSingleMode())
        {
            view.findViewById(R.id.selector).setVisibility(View.GONE);
        }
        // Read once per view creation; pages created afterwards use this value.
        query = getSearchCallbacks().getQuery();
        tabToggle = new TabToggle((ToggleButton) view.findViewById(R.id.firstTB), (ToggleButton) view.findViewById(R.id.secondTB));
        pager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);
        pager.setAdapter(new SearchPagerAdapter(getChildFragmentManager()));
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
        {

            @Override
            public final void onPageSelected(int position)
            {
                // Notifying the adapter makes the pager call getItemPosition for each page, which
                // tells Refreshable pages to refresh, so the selected POI page raises the keyboard
                // again.
                pager.getAdapter().notifyDataSetChanged();
                tabToggle.setPoiSelected(position == 0);
            }

            @Override
            public final void onPageScrolled(int arg0, float arg1, int arg2)
            {
                // do nothing
            }

            @Override
            public final void onPageScrollStateChanged(int arg0)
            {
                // do nothing
            }
        };
        pager.removeOnPageChangeListener(listener);
        pager.addOnPageChangeListener(listener);
        // A missing preference defaults to true, so the POI tab opens first.
        final boolean isStreetSearch = !preferenceStore.getBoolean("KY_IS_POI_SEARCH", true);
        tabToggle.setPoiSelected(!isStreetSearch);
        // Restores the stored tab; position 1 is the street page.
        pager.setCurrentItem(isStreetSearch ? 1 : 0);
        tabToggle.setPoiTouchListener(new View.OnTouchListener()
        {

            // Returning true consumes the touch, so the button does not toggle itself; its state
            // follows the page through onPageSelected.
            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                pager.setCurrentItem(0);
                preferenceStore.setBoolean("KY_IS_POI_SEARCH", true);
                return true;
            }
        });

        tabToggle.setStreetTouchListener(new View.OnTouchListener()
        {

            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                pager.setCurrentItem(1);
                preferenceStore.setBoolean("KY_IS_POI_SEARCH", false);
                return true;
            }

        });
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        query = null;
        tabToggle = null;
        pager = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Triggers getItemPosition for every page, which refreshes each Refreshable page.
     */
    public final void refresh()
    {
        pager.getAdapter().notifyDataSetChanged();
    }

    private final class SearchPagerAdapter extends FragmentPagerAdapter
    {

        public SearchPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        /**
         * Uses the adapter pass only to call onRefresh; the superclass result keeps pages in place
         * rather than recreating them.
         */
        @Override
        public int getItemPosition(Object object)
        {
            if (object != null && object instanceof Refreshable)
            {
                ((Refreshable) object).onRefresh();
            }
            return super.getItemPosition(object);
        }

        /**
         * Positions other than 0 and 1 fall back to the POI list page.
         */
        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
            case 0:
                return PoiListFragment.newInstance(query);
            case 1:
                return SearchStreetFragment.newInstance(query);
            default:
                return PoiListFragment.newInstance(query);
            }
        }

        @Override
        public int getCount()
        {
            return isSingleMode() ? 1 : 2;
        }

    }

    /**
     * Implemented by the host: PoiListFragment calls startSearch on a row tap, and SearchFragment
     * reads getQuery when building its pages.
     */
    public interface SearchCallbacks
    {

        void startSearch(int poiId, int position, int mtripId, String query);

        void onResultPicked(SKSearchResult result, String title);

        String getQuery();
    }

    /**
     * Implemented by pages that should refresh when the pager is notified; PoiListFragment uses it
     * to refocus its search field.
     */
    public interface Refreshable
    {
        void onRefresh();

    }
}
