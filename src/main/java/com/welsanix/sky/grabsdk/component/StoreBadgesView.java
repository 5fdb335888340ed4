package com.welsanix.sky.grabsdk.component;

import android.view.View;
import android.widget.ImageView;

import com.welsanix.sky.grabsdk.CursusInventoryItem;
import com.welsanix.sky.grabsdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles setting the various badge views for the given CursusInventoryItem
 */
public class StoreBadgesView {
    /**
     * Keyed by the attribute string so setupBadges can test each badge against the item's
     * attribute types; built once in the constructor.
     */
    private final HashMap<String, ImageView> propertiesToImageView;

    /**
     * Mapping of imageview id to corresponding string to look for (as in CursusInventoryItemAttributeTypes)
     */
    private final HashMap<Integer, String> imageViewIdsToProperty = new HashMap<>();

    /**
     * Every id listed below must exist in the given view, since its ImageView is later used
     * without a null check.
     */
    public StoreBadgesView(View view) {

        // setup a map of all the possible badge types
        imageViewIdsToProperty.put(R.id.store_badge_fair_trade_image_view, "FAIRTRADE");
        imageViewIdsToProperty.put(R.id.store_badge_gluten_free_image_view, "GLUTENFREE");
        imageViewIdsToProperty.put(R.id.store_badge_halal_image_view, "HALAL");
        imageViewIdsToProperty.put(R.id.store_badge_healthy_image_view, "HEALTHY");
        imageViewIdsToProperty.put(R.id.store_badge_kosher_image_view, "KOSHER");
        imageViewIdsToProperty.put(R.id.store_badge_organic_image_view, "ORGANIC");
        imageViewIdsToProperty.put(R.id.store_badge_sugar_free_image_view, "SUGARFREE");
        imageViewIdsToProperty.put(R.id.store_badge_vegan_image_view, "VEGAN");
        imageViewIdsToProperty.put(R.id.store_badge_vegetarian_image_view, "VEGETARIAN");

        // reverse map the above map
        propertiesToImageView = new HashMap<>();
        // A duplicate string value would keep only the last ImageView found, leaving the other
        // badge untouched by setupBadges and setEnabledMode.
        for (Map.Entry<Integer, String> entry : imageViewIdsToProperty.entrySet()) {
            // get the imageview for the property
            ImageView imageView = (ImageView) view.findViewById(entry.getKey());

            // add it to the map
            propertiesToImageView.put(entry.getValue(), imageView);
        }
    }

    public void setupBadges(CursusInventoryItem item) {
        // turn on/off the appropriate badges

        for (Map.Entry<String, ImageView> entry : propertiesToImageView.entrySet()) {
            // Matching is exact and case-sensitive against the literal strings above.
            boolean on = item.getInventoryItemAttributeTypes().contains(entry.getKey());

            // GONE rather than INVISIBLE so hidden badges take no space in the row.
            entry.getValue().setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    public void setEnabledMode(boolean enabled) {
        // set the alpha of the imageviews

        for (Map.Entry<String, ImageView> entry : propertiesToImageView.entrySet()) {
            // Disabled badges stay visible at half opacity; visibility is left to setupBadges.
            entry.getValue().setAlpha(enabled ? 1f : 0.5f);
        }
    }
}
