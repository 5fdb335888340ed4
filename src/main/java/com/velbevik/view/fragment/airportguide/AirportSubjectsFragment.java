/*
 * Supplies the airport guide's subject pages to the GuideSubjectFragment base and forwards map
 * calls upward. getSubjects reads the subjects of type 1 from the database into SubjectItem rows.
 * createSubjectFragment turns each row into a SubjectFragment keyed by its id. refreshMap and
 * setCenter look up the nearest ancestor that implements SubjectFragment.MapHost on every call,
 * and do nothing when there is none.
 */
package com.velbevik.view.fragment.airportguide;

import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.airportguide.subject.SubjectFragment;

import org.mapsforge.a.a.a;

import java.util.ArrayList;

/**
 * The subjects of the selected airport guide that have places, one page each. Map requests go
 * to the nearest enclosing fragment that shows a map.
 */
public class AirportSubjectsFragment extends GuideSubjectFragment {

    @Override
    SubjectFragment createSubjectFragment(SubjectItem subject) {
        return SubjectFragment.newInstance(subject.id);
    }

    @Override
    protected ArrayList<SubjectItem> getSubjects() {
        ArrayList<SubjectItem> subjects = new ArrayList<>();
        Cursor c = null;
        try {
            // Any failure, including a missing column, is logged and the subjects read so far are
            // returned; the finally block closes the cursor either way.
            c = ActivityDateHelper.queryByType(DatabaseManager.getInstance(getActivity().getApplicationContext()), 1);
            while (c != null && c.moveToNext()) {
                SubjectItem subject = new SubjectItem();
                subject.id = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                // The same ZIDMTRIP value serves as both id and subjectId, and the name doubles as
                // the subtitle.
                subject.subjectId = subject.id;
                subject.name = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                subject.subtitle = subject.name;
                subject.symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                String color = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                // An empty or missing main colour falls back to gray, and the text is always
                // white.
                subject.color = StringUtils.isEmpty(color) ? Color.GRAY : AppUtils.parseColor(color);
                subject.textColor = Color.WHITE;
                subjects.add(subject);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return subjects;
    }

    /** Back leaves the page: its saved state is dropped and the host handles back. */
    @Override
    public boolean handleBack() {
        return clearState();
    }

    @Override
    public boolean getfillSubjects() {
        return true;
    }

    private SubjectFragment.MapHost mapHost() {
        Fragment parent = getParentFragment();
        // Walks the whole parent chain, not just the direct parent, so the pages can sit inside
        // nested fragments; the result is null when no ancestor is a MapHost.
        while (parent != null && !(parent instanceof SubjectFragment.MapHost)) {
            parent = parent.getParentFragment();
        }
        return (SubjectFragment.MapHost) parent;
    }

    @Override
    public void refreshMap() {
        SubjectFragment.MapHost host = mapHost();
        if (host != null) {
            host.refreshMap();
        }
    }

    @Override
    public void setCenter(a center) {
        SubjectFragment.MapHost host = mapHost();
        if (host != null) {
            host.setCenter(center);
        }
    }
}
