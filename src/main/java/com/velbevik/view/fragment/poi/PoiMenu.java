/*
 * Turns a place into an outgoing intent, chosen by an integer share type. The e-mail and message
 * shares build an ACTION_SEND intent and pass it to the picture share helper. The calendar share
 * starts an ACTION_INSERT intent for a new event directly, through the fragment when that fragment
 * is attached. A null or finishing activity, a null place, or an unknown type does nothing.
 */
package com.velbevik.view.fragment.poi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * Shares a place the way chosen in the share dialog: 0 by e-mail, 1 by message, 2 as a calendar
 * event at its address.
 */
public final class PoiMenu {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private PoiMenu() {
    }

    public static void show(BaseMtripActivity activity, Fragment fragment, Poi poi, int shareType) {
        if (activity == null || activity.isFinishing() || poi == null) {
            return;
        }
        // A null name becomes empty, so every branch can use it as it is.
        String name = StringUtils.nullToEmpty(poi.name);
        switch (shareType) {
            case 0: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/html");
                // For a place named Harbor with address Quay 1 and no other fields, the body
                // becomes the localized greeting followed by ,<br><br><b>Harbor</b><br>Quay 1.
                StringBuilder html = new StringBuilder(activity.getString(R.string.Hello)).append(",<br><br><b>").append(name).append("</b>");
                appendLine(html, poi.address);
                appendLine(html, poi.phone);
                appendLine(html, poi.homepage);
                appendLine(html, poi.description);
                i.putExtra(Intent.EXTRA_SUBJECT, name);
                // The subject carries the plain name, and the body is the HTML converted by
                // AppUtils.toHtml.
                i.putExtra(Intent.EXTRA_TEXT, AppUtils.toHtml(html.toString()));
                PictureShareHelper.shareIntent(activity, i);
                break;
            }
            case 1: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String address = StringUtils.nullToEmpty(poi.address).trim();
                // A blank address sends the name alone; otherwise the address follows on its own
                // line.
                i.putExtra(Intent.EXTRA_TEXT, address.isEmpty() ? name : name + "\n" + address);
                PictureShareHelper.shareIntent(activity, i);
                break;
            }
            case 2: {
                Intent i = new Intent(Intent.ACTION_INSERT);
                i.setData(CalendarContract.Events.CONTENT_URI);
                i.putExtra(CalendarContract.Events.TITLE, name);
                i.putExtra(CalendarContract.Events.EVENT_LOCATION, StringUtils.nullToEmpty(poi.address));
                i.putExtra(CalendarContract.Events.DESCRIPTION, StringUtils.nullToEmpty(poi.description));
                try {
                    // An attached fragment starts the activity; a null or detached fragment falls
                    // back to the activity itself.
                    if (fragment != null && fragment.isAdded()) {
                        fragment.startActivity(i);
                    } else {
                        activity.startActivity(i);
                    }
                } catch (ActivityNotFoundException e) {
                    // When no app takes the calendar insert, the error is logged and nothing is
                    // shown.
                    AppUtils.logException(e, false);
                }
                break;
            }
            default:
                break;
        }
    }

    private static void appendLine(StringBuilder html, String value) {
        // Null or blank values add nothing. Other values are trimmed and their line breaks turned
        // into HTML breaks, so a value of a, newline, b adds <br>a<br>b.
        if (!StringUtils.isBlank(value)) {
            html.append("<br>").append(value.trim().replace("\n", "<br>"));
        }
    }
}
