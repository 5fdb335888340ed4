/*
 * Offers three actions for one transport booking passed in as a JSON string: send by e-mail as
 * HTML, send as plain text, or open the calendar's event editor. Each tap parses the JSON from the
 * arguments again. buildTripText turns it into an itinerary with a departure block and an arrival
 * block, making key values bold unless plain text is asked for. The transport type picks the
 * wording: "plane" and "cruise_type" get their own titles and headings, and any other value uses
 * the generic transportation text. Failures in the click handler are logged.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class TransportActionDialog extends BaseDialogFragment {

    /**
     * The message must be a JSON object string. It is parsed only when an item is tapped, so
     * malformed input shows up then as a logged exception.
     */
    public static void showTransportDialog(FragmentManager manager, String message) {
        removeFragmentByTag(manager, TransportActionDialog.class.toString());
        TransportActionDialog dialog = new TransportActionDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        args.putString("mess", message);
        dialog.setArguments(args);
        dialog.show(manager, TransportActionDialog.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // The array order fixes the index the handler receives: 0 is e-mail, 1 is message, 2 is
        // calendar.
        builder.setItems(new CharSequence[]{getString(R.string.Email), getString(R.string.Message), getString(R.string.Add_to_calendar)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The JSON is parsed on every tap, so the arguments bundle is the only state
                    // this handler relies on.
                    JSONObject jo = new JSONObject(getArguments().getString("mess"));
                    String transportType = jo.optString("transport_type");
                    Intent i;
                    switch (which) {

                        // HTML e-mail. The body opens with a greeting and the capitalized
                        // departure city, followed by the bold itinerary. The subject names the
                        // destination and number; for example, arrival_city Paris and
                        // transport_number 12 give the Flight_to text followed by "Paris: 12".
                        case 0:
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/html");

                            String hello = getString(R.string.Hello) + ",<br><br>" + getString(R.string.Please_find_below_my_flight_details_to);
                            String from = StringUtils.capitalize(jo.optString("departure_city"));
                            if ("plane".equalsIgnoreCase(transportType)) {
                                Spanned signature = AppUtils.toHtml(hello + " " + from + "<br><br>" + buildTripText(jo, false));
                                i.putExtra(android.content.Intent.EXTRA_TEXT, signature);
                                String title = getString(R.string.Flight_to) + " " + jo.optString("arrival_city") + ": " + jo.optString("transport_number");
                                i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                            } else if ("cruise_type".equalsIgnoreCase(transportType)) {
                                Spanned signature = AppUtils.toHtml(getString(R.string.Hello) + "," +
                                        "<br><br>" + getString(R.string.Please_find_below_my_cruise_details__) + " <br> " + StringUtils.capitalize(jo.optString("name")) + "<br><br>" + buildTripText(jo, false));
                                i.putExtra(android.content.Intent.EXTRA_TEXT, signature);
                                String title = jo.optString("name") + " " + jo.optString("departure_city") + ": " + jo.optString("transport_number");
                                i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                            } else {
                                Spanned signature = AppUtils.toHtml(hello
                                        + " " + from
                                        + "<br><br>" + buildTripText(jo, false));
                                i.putExtra(android.content.Intent.EXTRA_TEXT, signature);
                                String title = getString(R.string.Transportation_to) + " " + jo.optString("arrival_city") + ": " + jo.optString("transport_number");
                                i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                            }
                            PictureShareHelper.shareIntent(getActivity(), i);
                            break;

                        // Plain text: buildTripText with plain=true adds no <strong> tags and
                        // turns each <br> into a newline.
                        case 1:
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, buildTripText(jo, true));
                            PictureShareHelper.shareIntent(getActivity(), i);
                            dismiss();
                            break;

                        case 2:
                            // ACTION_EDIT on the events URI opens the calendar's event editor
                            // prefilled with these extras. Begin and end times are added only when
                            // their strings parse to more than 1 ms after the epoch.
                            i = new Intent(Intent.ACTION_EDIT);
                            String departure = jo.optString("departure");
                            String arrival = jo.optString("arrival");
                            // The pattern carries no zone, so the times are read in the device's
                            // default time zone. The airport time-zone names travel separately as
                            // eventTimezone and eventEndTimezone.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss");
                            // Departure is parsed only when non-empty. A parse error skips both
                            // the begin time and its time zone.
                            if (!StringUtils.isEmpty(departure)) {
                                try {
                                    long departureTime = simpleDateFormat.parse(departure).getTime();
                                    if (departureTime > 1) {
                                        i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, departureTime);
                                    }

                                    JSONObject departureOffset = jo.optJSONObject("transport_departure_airport");
                                    if (departureOffset != null) {
                                        String tz = departureOffset.optString("time_zone_region_name");
                                        if (!StringUtils.isEmpty(tz)) {
                                            i.putExtra("eventTimezone", tz);

                                        }
                                    }
                                } catch (Exception ps) {
                                    AppUtils.logError(ps, false);
                                }

                            }
                            // Arrival is parsed without an emptiness check. An empty or bad string
                            // is logged, and the end time and end time zone are left out.
                            try {
                                long arrivalTime = simpleDateFormat.parse(arrival).getTime();
                                if (arrivalTime > 1) {
                                    i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, arrivalTime);
                                }
                                JSONObject departureOffset = jo.optJSONObject("transport_arrival_airport");
                                if (departureOffset != null) {
                                    String tz = departureOffset.optString("time_zone_region_name");
                                    if (!StringUtils.isEmpty(tz)) {
                                        i.putExtra("eventEndTimezone", tz);
                                    }
                                }
                            } catch (Exception ex) {
                                AppUtils.logError(ex, false);
                            }
                            // The title follows the same type split as the e-mail subject, but
                            // cruises use only the ship name.
                            if ("plane".equalsIgnoreCase(transportType)) {
                                i.putExtra(CalendarContract.Events.TITLE, getString(R.string.Flight_to) + " " + jo.optString("arrival_city") + ": " + jo.optString("transport_number"));
                            } else if ("cruise_type".equalsIgnoreCase(transportType)) {
                                i.putExtra(CalendarContract.Events.TITLE, jo.optString("name"));
                            } else {
                                i.putExtra(CalendarContract.Events.TITLE, getString(R.string.Transportation_to) + " " + jo.optString("arrival_city") + ": " + jo.optString("transport_number"));
                            }
                            // The description uses the plain form, so the calendar shows line
                            // breaks instead of markup. The location is the departure airport, and
                            // availability 0 is the busy value in CalendarContract.Events.
                            String desc = buildTripText(jo, true);
                            i.setData(CalendarContract.Events.CONTENT_URI)
                                    .putExtra(CalendarContract.Events.DESCRIPTION, desc)
                                    .putExtra("eventLocation", jo.optString("departure_airport"))
                                    .putExtra("availability", 0);
                            startActivity(i);
                            dismiss();
                            break;
                        // Any index outside the three items just dismisses.
                        default:
                            dismiss();
                            break;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        });
        CharSequence text = getArguments().getString("KY_TEXT");
        builder.setMessage(text);
        final AlertDialog dialog = builder.create();
        // Hands the built dialog to onDialogShown once it is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                onDialogShown(dialog);
            }
        });
        return dialog;
    }

    /**
     * Lines are joined with <br>: carrier and number, the departure block, a blank line, the
     * arrival block, then a sent-via line. optString turns missing keys into empty strings, and
     * empty optional fields are skipped. Example: airline_company "Air", transport_number "12",
     * departure_city "paris" and no airport, terminal or gate give "Air 12<br>" + From label + "
     * <strong>PARIS</strong>".
     */
    private String buildTripText(JSONObject job, boolean plain) {
        String transportType = job.optString("transport_type");
        String tripText = job.optString("airline_company") + " " + job.optString("transport_number");
        tripText = tripText + "<br>";
        // A cruise puts its heading on its own bold line; other types put the From label on the
        // same line as the city.
        if ("cruise_type".equalsIgnoreCase(transportType)) {
            tripText = tripText + wrapEmphasis(getString(R.string.Embarkation), plain) + "<br>";
        } else {
            tripText = tripText + getString(R.string.From);
        }
        tripText = tripText + " " + wrapEmphasis(job.optString("departure_city").toUpperCase(), plain);
        String dap = job.optString("departure_airport");
        if (!StringUtils.isEmpty(dap)) {
            tripText = tripText + "<br>" + dap;
        }
        String dt = job.optString("departure_terminal");
        // The terminal prefix depends on the transport type and is reused for the arrival terminal
        // below.
        String termStr = GuideUtils.getTerminalPrefix(transportType, getActivity().getApplicationContext());
        if (!StringUtils.isEmpty(dt)) {
            tripText = tripText + " - " + termStr + dt;
        }
        String dg = job.optString("estimated_departure_gate");
        if (!StringUtils.isEmpty(dg)) {
            tripText = tripText + " - " + getString(R.string.Gate) + " " + dg;
        }
        String departure = job.optString("departure");
        String arrival = job.optString("arrival");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss");
        // Date and time follow the device locale, a long date then a short time joined by the
        // localized "at" string.
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (!StringUtils.isEmpty(departure)) {
            try {
                long departureTime = simpleDateFormat.parse(departure).getTime();
                // A time of 1 ms or less after the epoch counts as no time and adds no line.
                if (departureTime > 1) {
                    tripText = tripText + "<br>" + wrapEmphasis(df.format(departureTime), plain) + " " + getString(R.string.at) + " " + wrapEmphasis(tf.format(departureTime), plain);
                }
            } catch (Exception ps) {
                AppUtils.logError(ps, false);
            }
        }

        // The blank line separates the departure block from the arrival block.
        tripText = tripText + "<br><br>";
        if ("cruise_type".equalsIgnoreCase(transportType)) {
            tripText = tripText + wrapEmphasis(getString(R.string.Disembarkation), plain) + "<br>";
        } else {
            tripText = tripText + getString(R.string.To);
        }
        tripText = tripText + " " + wrapEmphasis(job.optString("arrival_city").toUpperCase(), plain);
        String aap = job.optString("arrival_airport");
        if (!StringUtils.isEmpty(aap)) {
            tripText = tripText + "<br>" + aap;
        }
        String ap = job.optString("arrival_terminal");
        if (!StringUtils.isEmpty(ap)) {
            tripText = tripText + " - " + termStr + ap;
        }
        String ag = job.optString("estimated_arrival_gate");
        if (!StringUtils.isEmpty(ag)) {
            tripText = tripText + " - " + getString(R.string.Gate) + " " + ag;
        }
        // Arrival is parsed without an emptiness check; a failure is logged and the date line is
        // left out.
        try {
            long arrivalTime = simpleDateFormat.parse(arrival).getTime();
            if (arrivalTime > 1) {
                tripText = tripText + "<br>" + wrapEmphasis(df.format(arrivalTime), plain) + " " + getString(R.string.at) + " " + wrapEmphasis(tf.format(arrivalTime), plain);
            }

        } catch (Exception ps) {
            AppUtils.logError(ps, false);
        }
        if (!StringUtils.isEmpty("Kurdistan")) {
            tripText = tripText + "<br><br>" + getString(R.string.Sent_via) + " " + "Kurdistan";
        }
        if (!StringUtils.isEmpty("")) {
            tripText = tripText + "<br>";
        }
        // This runs last, so every <br> added above becomes a newline; <br><br> becomes one blank
        // line.
        if (plain) {
            tripText = tripText.replaceAll("<br>", "\n");
        }
        return tripText;
    }

    /**
     * Apart from <br>, this is the only markup added; plain mode returns the value unchanged.
     */
    private static String wrapEmphasis(String val, boolean plain) {
        if (plain) {
            return val;
        }
        return "<strong>" + val + "</strong>";
    }
}
