/*
 * Loads three typefaces lazily into static fields and serves them through many alias getters.
 * Every getter calls initFonts first, so callers need no set-up step and no call order. Because
 * initFonts is synchronized, concurrent first calls load each font only once. A failed load is
 * logged through AppUtils.logException and the fallback is stored instead, so a missing asset is
 * never retried.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's fonts, read once from assets/fonts and kept: the app font (whose icon glyphs
 * the symbol codes point at), "RobotoCondensed-Bold" for titles and "OpenSans-Regular" for text.
 * A font that cannot be read gives the system default of the same weight.
 */
public final class FontUtils {

    /**
     * Null until initFonts first runs, then never null, because load returns either the asset font
     * or a non-null Typeface default.
     */
    private static Typeface appFont;
    private static Typeface boldFont;
    private static Typeface regularFont;

    private FontUtils() {
    }

    /**
     * The null checks make repeat calls cheap, and only fields that are still null get loaded.
     */
    public static synchronized void initFonts(Context context) {
        if (appFont == null) appFont = load(context, "fonts/mtrip.ttf", Typeface.DEFAULT);
        if (boldFont == null) boldFont = load(context, "fonts/RobotoCondensed-Bold.ttf", Typeface.DEFAULT_BOLD);
        if (regularFont == null) regularFont = load(context, "fonts/OpenSans-Regular.ttf", Typeface.DEFAULT);
    }

    private static Typeface load(Context context, String asset, Typeface fallback) {
        try {
            // Reads through the application context, so any Context the caller passes reaches the
            // same assets.
            return Typeface.createFromAsset(context.getApplicationContext().getAssets(), asset);
        } catch (RuntimeException e) {
            AppUtils.logException(e, false);
            return fallback;
        }
    }

    public static Typeface getTypeface(Context context) {
        initFonts(context);
        return appFont;
    }

    /**
     * Both icon getters return the same cached app-font object as getTypeface.
     */
    public static Typeface getIconTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getIconFont(Context context) {
        return getTypeface(context);
    }

    public static Typeface getBoldTypeface(Context context) {
        initFonts(context);
        return boldFont;
    }

    public static Typeface getBoldFont(Context context) {
        return getBoldTypeface(context);
    }

    /**
     * The bold-font aliases all return the one cached bold instance.
     */
    public static Typeface getTitleTypeface(Context context) {
        return getBoldTypeface(context);
    }

    public static Typeface getTitleFont(Context context) {
        return getBoldTypeface(context);
    }

    /**
     * The text, summary, message and licence getters below all delegate here, so they share one
     * Typeface object.
     */
    public static Typeface getRegularTypeface(Context context) {
        initFonts(context);
        return regularFont;
    }

    public static Typeface getRegularFont(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getTextTypeface(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getSummaryTypeface(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getMessageFont(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getLicenceFont(Context context) {
        return getRegularTypeface(context);
    }
}
