/*
 * Holds the stay as two Calendar fields, starting now and one day later, and shows them as medium
 * dates in two tappable text views. A tap opens a date picker for that field. After each pick the
 * pair is checked, and when check-out is not after check-in the other date is moved to a day away.
 * Book needs a link and a connection; it then appends both dates as query parameters, opens the
 * result and finishes, while Cancel and Back finish with a cancelled result.
 */
package com.velbevik.view;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.StringUtils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Asks for the check-in and check-out dates of a hotel booking, then opens the booking page
 * (LINK_KEY) with those dates added, in the booking.com form used elsewhere in the app. The
 * "facebook-session" extra holds the text shown as the title (the hotel's name). The result is OK
 * when the page was opened, cancelled otherwise.
 */
public class BookingDateActivity extends BaseMtripActivity {

    /**
     * Both start from the current moment and keep that time of day, because the picker only sets
     * year, month and day.
     */
    private final Calendar checkIn = Calendar.getInstance();
    private final Calendar checkOut = Calendar.getInstance();

    private TextView checkInView;
    private TextView checkOutView;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.booking_date_activity);
        AnalyticsEvents.logActivityView("Booking dates");

        // The title is optional: without this extra, the layout's own title text stays.
        String title = getIntent().getStringExtra("facebook-session");
        if (!StringUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.titleTV)).setText(title);
        }

        // From tonight to tomorrow until the user picks other dates.
        checkOut.add(Calendar.DAY_OF_MONTH, 1);

        checkInView = (TextView) findViewById(R.id.checkInDateTV);
        checkOutView = (TextView) findViewById(R.id.checkOutDateTV);
        // Must run after both views are found; it runs again after every pick.
        showDates();

        checkInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(true);
            }
        });
        checkOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(false);
            }
        });
        findViewById(R.id.bookBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                book();
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackRequested();
            }
        });
    }

    /**
     * Formats in the device's locale at MEDIUM length, so the shown text varies with the locale.
     */
    private void showDates() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        checkInView.setText(format.format(checkIn.getTime()));
        checkOutView.setText(format.format(checkOut.getTime()));
    }

    private void pickDate(final boolean arrival) {
        // The listener writes into this same Calendar object, so the chosen field is changed in
        // place.
        final Calendar date = arrival ? checkIn : checkOut;
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                date.set(year, month, dayOfMonth);
                // The stay lasts at least one night: the other date moves along when needed.
                if (!checkOut.after(checkIn)) {
                    if (arrival) {
                        checkOut.setTimeInMillis(checkIn.getTimeInMillis());
                        checkOut.add(Calendar.DAY_OF_MONTH, 1);
                    } else {
                        checkIn.setTimeInMillis(checkOut.getTimeInMillis());
                        checkIn.add(Calendar.DAY_OF_MONTH, -1);
                    }
                }
                showDates();
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void book() {
        String link = getIntent().getStringExtra("LINK_KEY");
        // Without a link or without a network nothing is opened and the screen stays open.
        if (StringUtils.isEmpty(link) || !requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        // Calendar.MONTH is zero-based.
        String url = link + (link.contains("?") ? "&" : "?")
                + "checkin_monthday=" + checkIn.get(Calendar.DAY_OF_MONTH)
                + "&checkin_year_month=" + checkIn.get(Calendar.YEAR) + "-" + (checkIn.get(Calendar.MONTH) + 1)
                + "&checkout_monthday=" + checkOut.get(Calendar.DAY_OF_MONTH)
                + "&checkout_year_month=" + checkOut.get(Calendar.YEAR) + "-" + (checkOut.get(Calendar.MONTH) + 1);
        // Example: for a link containing ? with check-in on day 5 of month index 2 in year Y, the
        // link gets &checkin_monthday=5&checkin_year_month=Y-3. A link without ? gets ? instead.
        // Days and months are not zero-padded.
        ActivityLauncher.openBookingPage(-1, this, url, "", -1);
        // Set only after openBookingPage was called, so OK tells the caller the page was
        // requested.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final void onBackRequested() {
        // Back and the Cancel button both end here with a cancelled result.
        setResult(RESULT_CANCELED);
        finish();
    }
}
