/*
 * Saves journal notes and a picture through JournalDao on the shared DatabaseManager, then reads
 * them back by day, by journal and by id. The first save creates the main journal, so each test
 * fetches its id only after saving. Day queries are checked on both sides of midnight, including
 * under a non-UTC default zone. A stored entry saved again must keep the entry count unchanged.
 */
package com.velbevik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.model.Journal;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The travel journal: a note or a picture saved on a day lands in the main journal (made on the
 * first save) and is listed for that day; saving a listed entry again changes it in place.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalEntryTest {

    private JournalDao journal;
    private DatabaseManager guide;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        guide = DatabaseManager.getInstance(context);
        // The DAO is given the same DatabaseManager that each saveEntry call later receives, so
        // both read and write the one database.
        journal = new JournalDao(context, guide);
    }

    /**
     * Returns the row count and always closes the cursor, even if getCount throws, so queries can
     * be counted inline.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aSavedNoteIsListedForItsDayAndSavedAgainInPlace() {
        Journal note = new Journal(2);
        note.text = "Tea at the citadel";
        note.poiName = "Citadel";
        // a day of its own: the entries of other tests are dated now, and now may be just past midnight
        note.setDate(new GregorianCalendar(2021, Calendar.JUNE, 15, 12, 0).getTimeInMillis());
        // saveEntry fills note.journalId, which is checked against the main journal below.
        journal.saveEntry(note, null, guide);

        int mainJournal = journal.getMainJournal(false).id;
        assertTrue(mainJournal > 0);
        assertEquals(mainJournal, note.journalId);

        // Columns come back prefixed with the table name, so the text and id are looked up by
        // those prefixed names. Only the row with this note's text is kept, because other entries
        // may share the day.
        Cursor day = journal.queryDayEntries(note.getDateMillis());
        int id = -1;
        try {
            while (day.moveToNext()) {
                if ("Tea at the citadel".equals(day.getString(day.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT")))) {
                    id = day.getInt(day.getColumnIndex("_id"));
                }
            }
        } finally {
            day.close();
        }
        assertTrue(id > 0);
        // nothing on the day before
        assertEquals(0, count(journal.queryDayEntries(note.getDateMillis() - 24 * 3600 * 1000L)));

        // The entry count is taken before the save so that a second save can be shown to update
        // the row rather than add one.
        int entries = count(journal.queryJournalEntries(mainJournal));
        Journal stored = journal.getEntry(id);
        assertEquals("Citadel", stored.poiName);
        stored.text = "Tea and sweets at the citadel";
        journal.saveEntry(stored, null, guide);
        assertEquals(entries, count(journal.queryJournalEntries(mainJournal)));
        assertEquals("Tea and sweets at the citadel", journal.getEntry(id).text);
    }

    @Test
    public void aNoteJustAfterMidnightIsListedForItsDayInTheDevicesZone() {
        TimeZone zone = TimeZone.getDefault();
        // Baghdad is UTC+3, so 00:30 local time is 21:30 UTC on the previous day. A day query that
        // cut days in UTC would miss this note. The calendar below is built after the switch, so
        // it uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Baghdad"));
        try {
            Journal note = new Journal(2);
            note.text = "Dawn over Erbil";
            note.setDate(new GregorianCalendar(2021, Calendar.JULY, 20, 0, 30).getTimeInMillis());
            journal.saveEntry(note, null, guide);
            assertEquals(1, count(journal.queryDayEntries(note.getDateMillis())));
        } finally {
            // Restores the previous default zone so that later tests see their usual calendar
            // days.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aPictureWithoutSubjectGetsThePicturesSubject() {
        Journal picture = new Journal(1);
        picture.imageFileName = "local_1700000000.jpg";
        journal.saveEntry(picture, null, guide);

        Cursor entries = journal.queryJournalEntries(journal.getMainJournal(false).id);
        try {
            int subject = -1;
            while (entries.moveToNext()) {
                if ("local_1700000000.jpg".equals(entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME")))) {
                    subject = entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP"));
                }
            }
            // A picture saved without a subject is expected to come back with this subject id,
            // filled in by saveEntry.
            assertEquals(900002, subject);
        } finally {
            entries.close();
        }
    }
}
