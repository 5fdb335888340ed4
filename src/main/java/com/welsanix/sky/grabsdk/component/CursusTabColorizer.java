/*
 * Supplies tab colours to a SlidingTabLayout and restyles tab labels as the selection moves.
 * Colours come from Grab.getGrabStyles() when a style value is non-zero, otherwise from app
 * resources; a zero style value is treated as unset. tabSelectionChanged remembers the last
 * selected label and the original typeface, so the next selection can restore that label before
 * highlighting the new one.
 */
package com.welsanix.sky.grabsdk.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.SlidingTabLayout;

import java.util.HashMap;

public class CursusTabColorizer implements SlidingTabLayout.TabColorizer {

    Context context;
    /**
     * Tab ids indexed by position, which getTabColor uses as keys for per-category colours.
     */
    String[] titleIds;

    TextView lastSelectedTextView;
    Typeface originalTypeface;

    public CursusTabColorizer(Context context, String[] titleIds) {
        this.titleIds = titleIds;
        this.context = context;
    }

    @Override
    public int getIndicatorColor(int position) {
        return context.getResources().getColor(R.color.cursus_white);
    }

    @Override
    public int getTabColor(int position) {
        // A non-zero non-highlighted background from the styles overrides the per-category colours
        // for every tab.
        if (Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColorNonHighlighted() != 0) {
            return Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColorNonHighlighted();
        }
        return getColorForCategory(titleIds[position]);
    }

    @Override
    public void tabSelectionChanged(View customTabLayout) {

        TextView textView = (TextView) customTabLayout.findViewById(R.id.tab_name);
        // Restores the previous label's non-highlighted text colour, the typeface captured on the
        // first selection, and the style's non-highlighted background if one is set.
        if (lastSelectedTextView != null) {
            int textColorRes = Grab.getGrabStyles().getStoreMenuCategoryButtonTextColorNonHighlighted();

            if (textColorRes == 0) {
                textColorRes = context.getResources().getColor(R.color.cursus_white);
            }
            lastSelectedTextView.setTextColor(textColorRes);
            lastSelectedTextView.setTypeface(originalTypeface);

            if (Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColorNonHighlighted() != 0) {
                lastSelectedTextView.setBackgroundColor(Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColorNonHighlighted());
            }
        } else {
            // The first selection has no predecessor, so its label's typeface becomes the one
            // restored on all later deselections.
            if (textView != null) {
                originalTypeface = textView.getTypeface();
            }
        }

        if (textView != null) {
            int textColorRes = Grab.getGrabStyles().getStoreMenuCategoryButtonTextColor();
            if (textColorRes == 0) {
                textColorRes = context.getResources().getColor(R.color.cursus_white);

            }
            textView.setTextColor(textColorRes);
            // Bold is applied on top of the label's current typeface.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            if (Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColor() != 0) {
                textView.setBackgroundColor(Grab.getGrabStyles().getStoreMenuCategoryButtonBackgroundColor());
            }
            // Remembered only when the tab layout actually contains a tab_name label.
            lastSelectedTextView = textView;
        }


    }

    private HashMap<String, Integer> categoryColors = new HashMap<>();

    /**
     * Hands out colours from item_category_colors in order of first request, caches them, and
     * cycles when they run out. With 4 colours, the fifth new category gets the first colour
     * again, and a repeated category always gets its cached colour.
     */
    public int getColorForCategory(String category) {
        if (categoryColors.containsKey(category)) {
            return categoryColors.get(category);
        } else {
            int[] colors = context.getResources().getIntArray(R.array.item_category_colors);
            int color = colors[categoryColors.size() % colors.length];
            categoryColors.put(category, color);
            return color;
        }
    }
}
