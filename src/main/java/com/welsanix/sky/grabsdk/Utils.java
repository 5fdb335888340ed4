/*
 * Static helpers with no state. The dp and colour methods feed the button builders, which layer
 * rounded GradientDrawables into a StateListDrawable. getAirportCurrencySymbols merges two stored
 * JSON files into one map keyed by airport ident.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.welsanix.sky.grabsdk.util.CursusAirportCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * View helpers of the SDK's screens: dp to pixels, colour shades, and button backgrounds drawn in
 * code from the host's style colours; plus the per-airport currency and EU VAT details of orders.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Multiplies by the screen density; at density 2.0, 5 dp gives 10 pixels.
     */
    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel; 5 dp at density 1.5 gives 7.5, which rounds to 8.
     */
    public static int convertDpToPixelInt(Context context, float dp) {
        return Math.round(convertDpToPixel(context, dp));
    }

    /**
     * The shade a control takes while it is pressed: the colour darkened by a fifth.
     */
    public static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value (brightness) channel is scaled, keeping hue, saturation and alpha. A
        // value of 1.0 becomes 0.8.
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour of hint text shown in a field whose text has the given colour: the same colour at
     * half its opacity.
     */
    public static int getHintColor(int textColor) {
        // Integer division halves the alpha; an opaque 255 gives 127.
        return Color.argb(Color.alpha(textColor) / 2, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public static Drawable getBackgroundWithBorderAndRoundedCorners(int backgroundColor, int borderColor, int cornerRadius, int borderWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(cornerRadius);
        // A width of zero or less draws no stroke, so borderColor is ignored.
        if (borderWidth > 0) {
            drawable.setStroke(borderWidth, borderColor);
        }
        return drawable;
    }

    public static Drawable getButtonBackgroundWithStates(int normalColor, int normalBorderColor,
                                                         int pressedColor, int pressedBorderColor,
                                                         int cornerRadius, int borderWidth) {
        // The disabled state reuses the normal colours.
        return getButtonBackgroundWithStates(normalColor, normalBorderColor, pressedColor, pressedBorderColor,
                normalColor, normalBorderColor, cornerRadius, borderWidth);
    }

    public static Drawable getButtonBackgroundWithStates(int normalColor, int normalBorderColor,
                                                         int pressedColor, int pressedBorderColor,
                                                         int disabledColor, int disabledBorderColor,
                                                         int cornerRadius, int borderWidth) {
        // The selected state reuses the pressed colours.
        return getButtonBackgroundWithStates(normalColor, normalBorderColor, pressedColor, pressedBorderColor,
                disabledColor, disabledBorderColor, pressedColor, pressedBorderColor, cornerRadius, borderWidth);
    }

    /**
     * A background for each state of a button: disabled, pressed, selected, and the normal one.
     */
    public static Drawable getButtonBackgroundWithStates(int normalColor, int normalBorderColor,
                                                         int pressedColor, int pressedBorderColor,
                                                         int disabledColor, int disabledBorderColor,
                                                         int selectedColor, int selectedBorderColor,
                                                         int cornerRadius, int borderWidth) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches the view's state. Disabled therefore
        // wins over pressed and selected, and the empty set must come last as the fallback.
        states.addState(new int[]{-android.R.attr.state_enabled},
                getBackgroundWithBorderAndRoundedCorners(disabledColor, disabledBorderColor, cornerRadius, borderWidth));
        states.addState(new int[]{android.R.attr.state_pressed},
                getBackgroundWithBorderAndRoundedCorners(pressedColor, pressedBorderColor, cornerRadius, borderWidth));
        states.addState(new int[]{android.R.attr.state_selected},
                getBackgroundWithBorderAndRoundedCorners(selectedColor, selectedBorderColor, cornerRadius, borderWidth));
        states.addState(new int[]{},
                getBackgroundWithBorderAndRoundedCorners(normalColor, normalBorderColor, cornerRadius, borderWidth));
        return states;
    }

    /**
     * The currency and EU VAT details of each airport the device knows, by upper-case airport
     * ident: the airports in the cache, and the current one from the last airport reply.
     */
    public static Map<String, GrabOrderAirportInfo> getAirportCurrencySymbols(Context context) {
        Map<String, GrabOrderAirportInfo> infos = new HashMap<>();

        // Each file is read in its own try, so a broken cache still lets the current airport in,
        // and the reverse.
        try {
            String cached = CursusData.readFromFile(context, CursusAirportCache.FILE_NAME);
            if (!StringHelpers.isNullOrEmpty(cached)) {
                JSONObject airports = new JSONObject(cached);
                Iterator<String> idents = airports.keys();
                while (idents.hasNext()) {
                    String ident = idents.next();
                    JSONObject airport = airports.optJSONObject(ident);
                    if (airport != null) {
                        // Idents are upper-cased, so keys from both files line up whatever their
                        // case. The cache entry's own disclaimer field, default empty, is used.
                        infos.put(ident.toUpperCase(), GrabOrderAirportInfo.fromAirport(airport, airport.optString("euVATDisclaimer", "")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The current airport is put after the cache, so it overwrites a cached entry with the
        // same ident. It takes the disclaimer from the top level of the reply, not from the
        // airport object.
        try {
            String cursus = CursusData.readFromFile(context, "cursus");
            if (!StringHelpers.isNullOrEmpty(cursus)) {
                JSONObject cursusJson = new JSONObject(cursus);
                // A missing currentAirport or airportIdent throws. The exception is caught and
                // only the cached entries are returned.
                JSONObject currentAirport = cursusJson.getJSONObject("currentAirport");
                infos.put(currentAirport.getString("airportIdent").toUpperCase(),
                        GrabOrderAirportInfo.fromAirport(currentAirport, cursusJson.optString("euVATDisclaimer", "")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return infos;
    }
}
