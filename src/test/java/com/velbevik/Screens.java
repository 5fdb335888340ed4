package com.velbevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/**
 * What the tests do on the app's screens as a user does: start a screen as the app starts it,
 * wait for its work, find a text on it, tap a row, see which screen it opens next.
 */
public final class Screens {

    private Screens() {
    }

    public static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        return activity;
    }

    /** The screen that the activity started last, or null. */
    public static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper while the app's background work finishes. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(Activity activity, String text) throws Exception {
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        while (!(row.getParent() instanceof RecyclerView) && !(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        settle();
    }

    /** The shown text view that holds the text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * The servers' stand-in's guide "erbil" stored anew through the app's content import, whatever
     * an earlier test stored under its ids; after it the JVM reaches no server, as before.
     */
    public static void syncGuide() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIn.start();
        try {
            DatabaseManager.getInstance(app).execSql("DELETE FROM ZDATADOWNLOAD");
            assertTrue(CoreDataStack.getInstance(app).importContent(new String[]{"en"}, "erbil", AppPaths.getInstance(app).getImportDir(),
                    null, false, true, false));
        } finally {
            StandIn.stop();
        }
    }
}
