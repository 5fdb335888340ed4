/*
 * Editor for a text-only journal note with a date and time. initViews loads the entry whose id
 * comes in the intent, or starts a new one, then fills the note field and date labels and wires
 * the date, time and save buttons. The date and time pickers call back into onDateSelected and
 * onTimeSelected, which both go through setJournalDate so the entry and the four labels stay in
 * step. A location picked elsewhere arrives through onActivityResult, and saving writes the entry
 * and returns its date and id to the caller.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Journal;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.TimePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GuideTripJournalEditNoteOnlyActivity extends BaseMtripActivity implements DatePickerFragment.DateSelectedListener, TimePickerFragment.TimeSetListener {
    /**
     * Formatters for the day number, weekday, hour:minute and am/pm labels, built with the
     * preferences locale in initViews.
     */
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat dayNameFormat;
    private SimpleDateFormat hourFormat;
    private TextView dayNameView;
    private TextView dayView;
    private TextView hourView;
    private Journal journal;
    private TextView datePeriodView;
    private SimpleDateFormat periodFormat;

    @Override
    public final void onBackRequested() {
        setResult(0);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a -1 result with request 923 and a non-null intent is read, and the bundle's centre
        // coordinates become the entry's location. The base class still sees every result.
        if (resultCode == -1) {
            if (requestCode == 923 && data != null) {
                Bundle bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                if (bundle != null) {
                    journal.setLatitude(bundle.getDouble("center_latitude_key"));
                    journal.setLongitude(bundle.getDouble("center_longitude_key"));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDateSelected(long time, boolean updateNoteDate) {
        setJournalDate(time);
    }

    private void setJournalDate(long time) {
        journal.setDate(time);
        showDate(new Date(time));
    }

    /**
     * Null is ignored, leaving the labels as they are. The formatters are created in initViews, so
     * this must not run before it.
     */
    private void showDate(Date date) {
        if (date != null) {
            dayView.setText(dayFormat.format(date));
            dayNameView.setText(dayNameFormat.format(date));
            hourView.setText(hourFormat.format(date));
            datePeriodView.setText(periodFormat.format(date));
        }
    }

    @Override
    public final boolean onTimeSelected(int hour, int minute) {
        // Ignores the pick once the activity is finishing or while no entry exists. The entry's
        // current date, or now when it has none, keeps its day while the hour-of-day and minute
        // fields are replaced. For example, picking 14:05 on an entry stored at 09:30 gives 14:05
        // on the same day. Always returns true.
        if (journal == null || isFinishing()) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        Date currentDate = journal.getDate();
        if (currentDate != null) {
            calendar.setTime(currentDate);
        }
        calendar.set(11, hour);
        calendar.set(12, minute);
        setJournalDate(calendar.getTimeInMillis());
        return true;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        setContentView(R.layout.guide_trip_journal_edit_note_only_activity);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackRequested();
            }
        });
        dayFormat = new SimpleDateFormat("dd", preferences.locale);
        dayNameFormat = new SimpleDateFormat("EEE", preferences.locale);
        hourFormat = new SimpleDateFormat("h':'mm", preferences.locale);
        periodFormat = new SimpleDateFormat("a", preferences.locale);
        int journalId = getIntent().getIntExtra("facebook-session", -1);
        TextView saveButton = (TextView) findViewById(R.id.saveBtn);
        // An id of 0 or less, or an entry already held, means adding: the button reads Add, and a
        // new entry is built when none is loaded. Otherwise the entry is loaded by id and the
        // button reads Save; a failed load also falls back to a new entry.
        if (journal != null || journalId <= 0) {
            saveButton.setText(R.string.Add);
        } else {
            journal = getOrCreateDao().getEntry(journalId);
            saveButton.setText(R.string.Save);
        }
        if (journal == null) {
            journal = new Journal(2);
        }
        dayView = (TextView) findViewById(R.id.dayTV);
        dayNameView = (TextView) findViewById(R.id.dayNameTV);
        hourView = (TextView) findViewById(R.id.hourTV);
        datePeriodView = (TextView) findViewById(R.id.datePeriodTV);
        final EditTextMtrip noteEdit = (EditTextMtrip) findViewById(R.id.noteET);
        ViewUtils.focusAndShowKeyboard(noteEdit);
        String note = journal.text;
        if (note != null) {
            noteEdit.setText(note);
        }
        noteEdit.setTypeface(FontUtils.getTypeface(getApplicationContext()));
        // The labels show the entry's date, else the time passed in the intent, else now. Only the
        // first case has a date stored in the entry.
        Date journalDate = journal.getDate();
        if (journalDate != null) {
            showDate(journalDate);
        } else {
            long time = getIntent().getLongExtra("KY_d", -1);
            if (time != -1) {
                showDate(new Date(time));
            } else {
                showDate(new Date());
            }
        }
        findViewById(R.id.changeDateLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // -1 is passed when the entry has no date yet.
                Date d = journal.getDate();
                ActivityLauncher.showDateDialog(getSupportFragmentManager(), false, d != null ? d.getTime() : -1, false);
            }
        });
        findViewById(R.id.changeTimeLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Date dt = journal.getDate();
                Calendar cl = Calendar.getInstance();
                if (dt != null) {
                    cl.setTime(dt);
                }
                TimePickerFragment.newInstance(getSupportFragmentManager(), cl.get(11), cl.get(12));
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A blank note saves nothing and leaves as back does, with result 0. An entry
                // without a location takes the last known one when there is one. After saving, the
                // result intent carries the entry's date in milliseconds and its id.
                journal.text = noteEdit.getText().toString();
                if (StringUtils.isBlank(journal.text)) {
                    onBackRequested();
                    return;
                }
                if (!journal.hasLocation()) {
                    Location location = LocationProvider.getInstance().getLastLocation();
                    if (location != null) {
                        journal.setLatitude(location.getLatitude());
                        journal.setLongitude(location.getLongitude());
                    }
                }
                getOrCreateDao().saveEntry(journal, GuideTripJournalEditNoteOnlyActivity.this, DatabaseManager.getInstance(getApplicationContext()));
                Intent intent = new Intent();
                intent.putExtra("date", journal.getDateMillis());
                intent.putExtra("KY_ID_JOURNAL", journal.journalId);
                setResult(-1, intent);
                finish();
            }
        });
    }

    @Override
    public final void onLocationResult(int action, int requestId, Location location) {
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }
}
