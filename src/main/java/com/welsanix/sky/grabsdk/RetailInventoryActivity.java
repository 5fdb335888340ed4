/*
 * Shows one store's inventory as category tabs over a pager, reading the store from shared
 * preferences. onCreate runs in a fixed order. loadOrder fills storeName, poiID, categoryStore,
 * the reordered titles and the tab colorizer. The top bar and the toolbar are then built from
 * those fields. setupCategoriesSlidingTab configures mSlidingTab, and setupPager binds it to a
 * pager built from the same categoryStore. The title IDs from titlesJsonArray feed both the
 * colorizer and the page-change log, and the static isRetailStore decides from a store's primary
 * category whether it counts as retail.
 */
package com.welsanix.sky.grabsdk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.commonview.CursusStoreTopBarWrapper;
import com.welsanix.sky.grabsdk.component.CursusTabColorizer;
import com.welsanix.sky.grabsdk.component.SlidingTabFragmentPagerAdapter;
import com.welsanix.sky.grabsdk.util.CursusLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composition activity that contains and sets up the {@link com.welsanix.sky.grabsdk.RetailInventoryFragment}
 */

public class RetailInventoryActivity extends CursusActivityCartIconBase implements BaseSlidingTabFragment.SlidingTabFragmentClickListener {

    private final String TAG = RetailInventoryActivity.class.getSimpleName();

    private String storeName, poiID;

    private SlidingTabLayout mSlidingTab;
    private CursusTabColorizer mTabColorizer;
    private NonSwipeableViewPager mViewPager;

    private JSONObject categoryStore;
    private JSONArray titlesJsonArray;

    private CursusStoreTopBarWrapper topBarWrapper;

    //Determines if the current categoryStore is a retail store
    public static boolean isRetailStore(JSONObject categoryStore) {
        // Only the first category with primaryCategory true decides. For example,
        // [{primaryCategory:false, categoryType:Retail}, {primaryCategory:true,
        // categoryType:Food}] gives false. A missing or empty array, or no primary entry, also
        // gives false.
        JSONArray categories = categoryStore.optJSONArray("categories");
        if(categories == null || categories.length() == 0) return false;

        try {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject obj = categories.getJSONObject(i);
                if(obj.optBoolean("primaryCategory",false)) return (obj.optString("categoryType").equalsIgnoreCase("Retail"));
            }
        } catch (JSONException e) {
            // An entry that is not a JSON object makes getJSONObject throw; the error is printed
            // and the method falls through to false.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set-up is skipped when the activity is already finishing at this point.
        if(isFinishing()) return;

        setContentView(R.layout.activity_retail_inventory);

        Bundle initializeBundle = initializeBundle(savedInstanceState);

        loadOrder(initializeBundle);

        // Needs categoryStore and poiID, so it must come after loadOrder.
        topBarWrapper = new CursusStoreTopBarWrapper(this, categoryStore, poiID);

        setupToolbar();

        // Must run before setupPager, which calls mSlidingTab.setViewPager. It also reads the
        // mTabColorizer built in loadOrder.
        setupCategoriesSlidingTab();

        setupPager();
    }

    /* Initialization */
    private void loadOrder(Bundle bundle) {
        try {
            this.storeName = bundle.getString("storeName", "");
            this.poiID = bundle.getString("poiID");

            SharedPreferences sharedPreferences = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, 0);
            // The current store is kept as a JSON string. An empty or absent value makes the
            // JSONObject constructor throw, and the catch below prints it.
            this.categoryStore = new JSONObject(sharedPreferences.getString(SharedPreferencesKeys.currentStoreKey, ""));

            //Reorder the inventoryTitles to match the inventory items
            this.titlesJsonArray = categoryStore.getJSONArray("inventoryTitles");
            JSONArray inventoryJsonArray = categoryStore.getJSONArray("inventoryItemMains");
            // Titles are reordered to follow the order of the parsed inventory items, so the title
            // IDs given to the colorizer and logged in onPageSelected follow that order.
            titlesJsonArray = SlidingTabFragmentPagerAdapter.getReorderedTitlesJSONArray(titlesJsonArray, RetailInventoryItem.parseCursusItems(inventoryJsonArray));

            this.mTabColorizer = new CursusTabColorizer(this, jsonToTitleIdStringArray(titlesJsonArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setupToolbar() {
        // toolbar is an inherited field and is assigned here, before setSupportActionBar uses it.
        toolbar = (Toolbar) findViewById(R.id.retail_inventory_toolbar_small);

        toolbar.setNavigationIcon(getTintedBackButton());

        setSupportActionBar(toolbar);

        // The store name is shown in a TextView added to the toolbar, styled as an inverse
        // action-bar title and then forced to white.
        TextView textView = new TextView(this);
        textView.setText(storeName);
        textView.setTextAppearance(this, android.R.style.TextAppearance_Material_Widget_ActionBar_Title_Inverse);
        textView.setTextColor(this.getResources().getColor(android.R.color.white));

        toolbar.addView(textView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon simply closes this activity.
                finish();
            }
        });

        // A value of 0 means no style color is set, so the layout's own backgrounds stay. The
        // appbar color set here is overwritten later in setupCategoriesSlidingTab whenever the
        // info background color is nonzero.
        if(Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColor() != 0) {
            findViewById(R.id.retail_appbar).setBackgroundColor(Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColor());
            findViewById(R.id.retail_inventory_collapsing_toolbar).setBackgroundColor(Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColor());
        }
    }

    private void setupPager() {
        SlidingTabFragmentPagerAdapter mPagerAdapter = new SlidingTabFragmentPagerAdapter<>(getSupportFragmentManager(),
                categoryStore, this);
        // The same colorizer instance is shared by the tab strip and the pager adapter.
        mPagerAdapter.tabColorizer = this.mTabColorizer;
        mPagerAdapter.baseSlidingTabFragmentClass = getInventoryFragmentClass();
        //ViewPager
        this.mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

        // Binding needs both the adapter set just above and the mSlidingTab found in
        // setupCategoriesSlidingTab.
        mSlidingTab.setViewPager(mViewPager);
    }

    /**
     * The fragment of each tab; food stores (StoreInventoryActivity) list their items in theirs.
     */
    protected Class<? extends BaseSlidingTabFragment> getInventoryFragmentClass() {
        return RetailInventoryFragment.class;
    }

    private void setupCategoriesSlidingTab() {

        if(Grab.getGrabStyles().getStoreMenuInfoBackgroundColor() != 0) {
            findViewById(R.id.retail_appbar).setBackgroundColor(Grab.getGrabStyles().getStoreMenuInfoBackgroundColor());
            findViewById(R.id.retail_store_detail_background).setBackgroundColor(Grab.getGrabStyles().getStoreMenuInfoBackgroundColor());
            CollapsingToolbarLayout collapse = (CollapsingToolbarLayout) findViewById(R.id.retail_inventory_collapsing_toolbar);
            collapse.setBackgroundColor(Grab.getGrabStyles().getStoreMenuInfoBackgroundColor());
            collapse.setContentScrimColor(Grab.getGrabStyles().getStoreMenuInfoBackgroundColor());
        }

        mSlidingTab = (SlidingTabLayout) findViewById(R.id.sliding_tab_retail_inventory);
        mSlidingTab.setDistributeEvenly(true);
        mSlidingTab.setCustomTabView(R.layout.store_category_item, R.id.tab_name);
        mSlidingTab.setSelectedIndicatorColors(this.getResources().getColor(R.color.cursus_white));
        mSlidingTab.setShowDivider(false);

        mSlidingTab.setCustomTabColorizer(mTabColorizer);

        // When nonzero, the featured-item background color is reused for the tab strip.
        if(Grab.getGrabStyles().getMenuFeaturedItemBackgroundColor() != 0) {
            mSlidingTab.setBackgroundColor(Grab.getGrabStyles().getMenuFeaturedItemBackgroundColor());
        }

        mSlidingTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                try {
                    // The title IDs are rebuilt on each page change, and the selected page index i
                    // is used directly as an index into them.
                    String[] tempTitleIds = jsonToTitleIdStringArray(titlesJsonArray);
                    //analytics
                    CursusLog analytics = new CursusLog();
                    // Any failure here, such as i beyond the title IDs or a null titlesJsonArray,
                    // is swallowed by the catch, so logging never interrupts paging.
                    analytics.logCustomerAction(RetailInventoryActivity.this, "36", "titleID:" + tempTitleIds[i]);
                } catch(Exception ignored) {}

            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
    }

    /* SlidingTabFragmentClickListener interface methods */

    @Override
    public void onSlidingTabFragmentFavoriteClicked(String itemId) {
    }

    //Converts the JSON array from 'inventoryTitles' => [ {"inventoryTitleID" : 1, ... }, {"inventoryTitleID" : 2, ... }, ...] to ['1', '2', ...]
    private String[] jsonToTitleIdStringArray(JSONArray jsonArray) {
        String[] stringArray = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // getString also converts a numeric ID, so 1 becomes "1". An entry that fails
                // leaves null at its index, so the result's length always equals
                // jsonArray.length().
                stringArray[i] = jsonArray.getJSONObject(i).getString("inventoryTitleID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return stringArray;
    }
}
