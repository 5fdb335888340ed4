/*
 * Builds small HTML fragments for Html.fromHtml by wrapping text in tags, with null text turned
 * into an empty one. Only the link address is HTML-encoded, so labels and wrapped text may
 * themselves carry nested markup. wrapWithColor turns the app's main colour resource into a colour
 * string through AppUtils before wrapping.
 */
package com.velbevik.tools;

import android.content.Context;
import android.text.TextUtils;

import com.Kurdistan_tourism.guide.R;

/**
 * Small HTML pieces for the texts shown with Html.fromHtml: bold, underline, coloured text and
 * links. The pieces nest (bold of a coloured text), so the text is taken as HTML.
 */
public final class OpeningHoursFormatter {

    private OpeningHoursFormatter() {
    }

    public static String bold(String text) {
        return "<b>" + StringUtils.nullToEmpty(text) + "</b>";
    }

    public static String underline(String text) {
        return "<u>" + StringUtils.nullToEmpty(text) + "</u>";
    }

    /**
     * The text in a colour given as "#RRGGBB".
     */
    public static String colorText(String text, String color) {
        // The colour goes in unescaped, and a null colour gives color="null".
        return "<font color=\"" + color + "\">" + StringUtils.nullToEmpty(text) + "</font>";
    }

    /**
     * The text in the app's main colour.
     */
    public static String wrapWithColor(String text, Context context) {
        return colorText(text, AppUtils.toColorString(AppUtils.getColor(context, R.color.mainColor)));
    }

    /**
     * A link showing its own address.
     */
    public static String plainLink(String url) {
        return styledLink(url, null);
    }

    /**
     * A link with the given label; a blank label shows the address.
     */
    public static String styledLink(String url, String label) {
        String u = StringUtils.nullToEmpty(url);
        String shown = StringUtils.isBlank(label) ? u : label;
        // htmlEncode escapes quotes and ampersands, so the address can't end the href attribute:
        // "a?x=1&y=2" becomes "a?x=1&amp;y=2". The shown label is not encoded.
        return "<a href=\"" + TextUtils.htmlEncode(u) + "\">" + shown + "</a>";
    }
}
