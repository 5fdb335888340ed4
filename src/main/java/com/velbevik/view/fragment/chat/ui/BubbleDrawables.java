package com.velbevik.view.fragment.chat.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

public final class BubbleDrawables {

    private static SparseArray<GradientDrawable> drawableCache = new SparseArray<>();

    /**
     * Create a message bubble
     *
     * @param context Used to access color value
     * @param isMine  Is the message written by the current user? Will decide which color is used
     * @return A bubble with rounded corners, the top-side ones included
     */
    public static GradientDrawable getBubble(Context context, boolean isMine) {
        return createBubble(context, true, false, isMine);
    }

    private static GradientDrawable createBubble(Context context, boolean top, boolean bottom, boolean mine) {
        // The key is five digits, each 1 or 2, so it always fits an int. For example, top, not
        // bottom, mine gives 11211; the same bubble for another user gives 11212.
        String drawableCacheKey = "1";
        drawableCacheKey += top ? "1" : "2";
        drawableCacheKey += bottom ? "1" : "2";
        drawableCacheKey += "1";
        drawableCacheKey += mine ? "1" : "2";

        // A cached bubble is one shared GradientDrawable instance, so changing it would affect
        // every view using it.
        GradientDrawable cached = drawableCache.get(Integer.valueOf(drawableCacheKey));
        if (cached != null) {
            return cached;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(mine ? AppUtils.getColor(context, R.color.ultraLightGreyColor_pressed) : AppUtils.getColor(context, R.color.topBarBkgColor));
        if (mine) {
            // Radii are corner pairs in the order top-left, top-right, bottom-right, bottom-left.
            // Own bubbles keep the right side rounded, and the left corners round only at the top
            // or bottom of a run.
            drawable.setCornerRadii(new float[]{top ? 20 : 0, top ? 20 : 0, 20, 20, 20, 20, bottom ? 20 : 0, bottom ? 20 : 0});
        } else {
            // Mirror image: other users' bubbles keep the left side rounded, and the right corners
            // depend on top and bottom.
            drawable.setCornerRadii(new float[]{20, 20, top ? 20 : 0, top ? 20 : 0, bottom ? 20 : 0, bottom ? 20 : 0, 20, 20});
        }

        return drawable;
    }

    /**
     * Cf getBubble(). Also used different colors if the current user wrote the message
     */
    public static GradientDrawable getTopBubble(Context context, boolean isMine) {
        return createBubble(context, true, true, isMine);
    }

    /**
     * Cf getBubble(). Also used different colors if the current user wrote the message
     */
    public static GradientDrawable getBottomBubble(Context context, boolean isMine) {
        return createBubble(context, false, true, isMine);
    }

    /**
     * Cf getBubble(). Also used different colors if the current user wrote the message
     */
    public static GradientDrawable getMiddleBubble(Context context, boolean isMine) {
        return createBubble(context, false, false, isMine);
    }

}
