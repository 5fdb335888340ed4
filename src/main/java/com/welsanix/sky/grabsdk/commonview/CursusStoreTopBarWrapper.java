/*
 * Fills in the store header bar and the collapsible store-detail panel of a store screen from one
 * store JSON object, and attaches their click handlers. All the work happens in the constructor.
 * It looks up the views on the parent activity and sets the header texts: the info toggle, the
 * open or closed state and the nearest gate. It then sets the detail rows: primary category,
 * tax-free, delivery, today's hours, and item limitations or a nutrition link. Tapping the info
 * header fades the detail panel in or out, and two private helpers read the primary category's
 * name and icon from the store object kept in categoryStore.
 */
package com.welsanix.sky.grabsdk.commonview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welsanix.sky.grabsdk.CursusActivityCartIconBase;
import com.welsanix.sky.grabsdk.CursusEndUserLiscenceAgreement;
import com.welsanix.sky.grabsdk.DutyFreeLimitationsDialogFragment;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StoreCategoryHelper;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.StoreUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursusStoreTopBarWrapper {

    /**
     * Store JSON from the constructor, kept so the primary-category helpers can read its
     * "categories" array.
     */
    JSONObject categoryStore;
    LinearLayout headerInfoContainer;
    StyledTextView headerInfoTextView;
    StyledTextView headerClosedTextView;
    StyledTextView headerGateTextView;

    RelativeLayout storeDetailContainer;
    StyledTextView categoryTextView;
    StyledTextView taxFreeTextView;
    StyledTextView deliveryAvailableTextView;
    StyledTextView workingHoursWorkingDaysTextView;
    StyledTextView itemLimitationsTextView;

    /**
     * All views are looked up on parent, so its layout must already be set and contain every id
     * used here. catStore is dereferenced directly in several places, so it must not be null. The
     * gate label gets a map click handler only when poiID is non-empty.
     */
    public CursusStoreTopBarWrapper(final CursusActivityCartIconBase parent, final JSONObject catStore, final String poiID) {
        this.categoryStore = catStore;
        this.headerInfoContainer = (LinearLayout) parent.findViewById(R.id.featured_item_rlFoodTypeContainer);
        this.headerInfoTextView = (StyledTextView) parent.findViewById(R.id.featured_item_tvFoodType);
        this.headerClosedTextView = (StyledTextView) parent.findViewById(R.id.featured_item_tvMinutesToPrepare);
        this.headerGateTextView = (StyledTextView) parent.findViewById(R.id.featured_item_tvLocation);

        this.storeDetailContainer = (RelativeLayout) parent.findViewById(R.id.retail_store_detail_store_info_panel);
        this.categoryTextView = (StyledTextView) parent.findViewById(R.id.retail_store_detail_category);
        this.taxFreeTextView = (StyledTextView) parent.findViewById(R.id.retail_store_detail_tax_free);
        this.deliveryAvailableTextView = (StyledTextView) parent.findViewById(R.id.retail_store_detail_delivery_available);
        this.workingHoursWorkingDaysTextView = (StyledTextView) parent.findViewById(R.id.retail_store_detail_working_hours_working_days);
        this.itemLimitationsTextView = (StyledTextView) parent.findViewById(R.id.retail_store_detail_item_limitations);


        // The toggle direction is read from the panel's visibility at tap time, so repeated taps
        // alternate between show and hide.
        headerInfoContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A logging failure is swallowed so the toggle below still runs. This includes a
                // missing "inventoryItemId", which makes getString throw.
                try {
                    CursusLog log = new CursusLog();
                    log.logCustomerAction(parent, "63", "storeWaypointID:" + catStore.getString("inventoryItemId"));
                } catch (Exception ex) {
                    //
                }

                final boolean show = storeDetailContainer.getVisibility() != View.VISIBLE;

                // The header's right-hand arrow icon switches to match the state being entered.
                headerInfoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, show ? R.drawable.retail_store_info_expanded : R.drawable.retail_store_info_collapsed, 0);


                // Fades alpha to 1 when showing and to 0 when hiding, over 300 ms. Visibility
                // itself is changed by the listener, because a GONE view would not be seen fading
                // in, and a transparent view left VISIBLE would still take layout space.
                storeDetailContainer.animate()
                        .alpha(show ? 1.0f : 0.0f)
                        .setDuration(300)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // The panel is made visible before a fade-in starts, so the alpha
                                // change is on screen. When hiding, the panel stays visible until
                                // the fade ends.
                                if (show) {
                                    storeDetailContainer.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Hiding ends at GONE, so the panel gives up its layout space once
                                // it is fully transparent.
                                storeDetailContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                        });
            }


        });

        // The intent extras carry the nearest-gate label shown in the header.
        Bundle extras = parent.getIntent().getExtras();

        //Set top bar info values
        headerInfoTextView.setText(R.string.retail_info);
        // Starts with the collapsed arrow; the click handler swaps it on each toggle.
        headerInfoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.retail_store_info_collapsed, 0);

        // An open store shows its preparation time range, with a missing "prepTimeMin" or
        // "prepTimeMax" becoming an empty string in the format rather than failing. A closed store
        // shows the closed text with a left-hand icon instead.
        if (!StoreUtils.isClosed(catStore)) {
            String timeFormat = parent.getString(R.string.retail_prep_time_format);
            String prepTimeMin = catStore.optString("prepTimeMin", "");
            String prepTimeMax = catStore.optString("prepTimeMax", "");

            // Two lines are allowed so the formatted range can wrap, and any left icon from a
            // closed state is cleared.
            headerClosedTextView.setMaxLines(2);
            headerClosedTextView.setText(String.format(timeFormat, prepTimeMin, prepTimeMax));
            headerClosedTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            headerClosedTextView.setText(R.string.retail_closed);
            headerClosedTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.retail_store_closed_icon, 0, 0, 0);
        }

        headerGateTextView.setText(extras.getString("nearestGate"));

        // The gate label links to the map only when a point-of-interest id was passed; otherwise
        // it stays plain text.
        if (!StringHelpers.isNullOrEmpty(poiID)) {
            headerGateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "airportIdent" is read at tap time, not at construction, and optString
                    // yields an empty string if it is absent.
                    parent.showPoiOnMap(poiID, catStore.optString("airportIdent"));

                }
            });
        }


        // With no category flagged as primary, the category row is hidden. Otherwise its text and
        // icon both come from the same primary entry.
        String primaryCategory = getPrimaryCategory();
        if (StringHelpers.isNullOrEmpty(primaryCategory)) {
            categoryTextView.setVisibility(View.GONE);
        } else {
            categoryTextView.setText(primaryCategory);
            StoreCategoryHelper.downloadAndSetCategoryIcon(categoryTextView, getPrimaryCategoryImageName());
        }

        // The tax-free and delivery rows are only ever hidden here, never shown. When a flag is
        // true, the row keeps the visibility the layout gave it; a missing flag counts as false.
        if (!catStore.optBoolean("bStoreTaxFree", false)) {
            taxFreeTextView.setVisibility(View.GONE);
        }

        if (!catStore.optBoolean("bStoreDelivery", false)) {
            deliveryAvailableTextView.setVisibility(View.GONE);
        }

        if( catStore != null) {

            // Missing local times become empty strings, so the open-hours format still produces
            // text.
            String startTodayLocal = catStore.optString("localStartTimeToday", "");
            String endTodayLocal = catStore.optString("localEndTimeToday", "");
            workingHoursWorkingDaysTextView.setText(String.format(parent.getString(R.string.retail_today_open_hours), startTodayLocal, endTodayLocal));
        }

        // The row has three outcomes in priority order. If the store's limitations flag is set, it
        // keeps its existing text and opens the limitations dialog. Otherwise, a non-empty
        // "nutritionButtonTitle" relabels the row and opens a web page. Otherwise, the row is
        // hidden.
        if (catStore.optBoolean("bStoreItemLimitations")) {
            itemLimitationsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DutyFreeLimitationsDialogFragment.showDutyFreeLimitationsDialog(parent);
                }
            });
        } else {
            if (!StringHelpers.isNullOrEmpty(catStore.optString("nutritionButtonTitle", ""))) {
                itemLimitationsTextView.setText(catStore.optString("nutritionButtonTitle"));
                itemLimitationsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link and title go out as the "webURL" and "webTitle" extras. Both
                        // are read from the store at tap time and default to empty strings.
                        Intent intent = new Intent(parent, CursusEndUserLiscenceAgreement.class);
                        intent.putExtra("webURL", catStore.optString("nutritionLink", ""));
                        intent.putExtra("webTitle", catStore.optString("nutritionButtonTitle", ""));
                        parent.startActivity(intent);
                    }
                });
            } else {
                itemLimitationsTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the "categoryDescription" of the first "categories" entry whose "primaryCategory" is
     * true. It returns null when there is no store, no array or no such entry. For entries
     * [{primaryCategory:false}, {primaryCategory:true, categoryDescription:"Books"}] it returns
     * "Books".
     */
    private String getPrimaryCategory() {
        if (categoryStore == null) {
            return null;
        }
        JSONArray categories = categoryStore.optJSONArray("categories");
        if (categories == null) {
            return null;
        }
        for (int i = 0; i < categories.length(); i += 1) {
            JSONObject category = categories.optJSONObject(i);
            if (category.optBoolean("primaryCategory", false)) {
                return category.optString("categoryDescription");
            }
        }
        return null;
    }

    /**
     * Runs the same scan as getPrimaryCategory but returns "categoryImageName", so the name and
     * the icon always come from the same first primary entry.
     */
    private String getPrimaryCategoryImageName() {
        if (categoryStore == null) {
            return null;
        }
        JSONArray categories = categoryStore.optJSONArray("categories");
        if (categories == null) {
            return null;
        }
        for (int i = 0; i < categories.length(); i += 1) {
            JSONObject category = categories.optJSONObject(i);
            if (category.optBoolean("primaryCategory", false)) {
                return category.optString("categoryImageName");
            }
        }
        return null;
    }
}
