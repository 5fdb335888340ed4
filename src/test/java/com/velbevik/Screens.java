/*
 * Static helpers that make Robolectric tests act as a user does. start builds an activity from an
 * intent, and next takes the intent that an activity started, so start(next(a)) follows the app's
 * own navigation. tap, tapRow and the service and geofence helpers call settle after acting, so
 * background work posts its results before the next step. find and findInLists search the view
 * tree for shown text, and rowOf climbs from a match to its list row. freshInstall, anotherDevice
 * and syncGuide set the stored data before a walk.
 */
package com.velbevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.GuideCache;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.Itinerary;
import com.velbevik.model.VoyageQueries;
import com.velbevik.services.GeofenceReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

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

    /**
     * Resolves the activity class from the intent's component name. A null intent, or one with no
     * component, throws here; next returns null when nothing was started. setup takes the activity
     * through create, start and resume before settle runs.
     */
    public static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        return activity;
    }

    /** The screen that the activity started last, or null. */
    public static Intent next(Activity activity) {
        // Each call takes one intent from Robolectric's queue of started activities, so a second
        // call for the same tap returns the following intent or null.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper while the app's background work finishes. */
    public static void settle() throws InterruptedException {
        // Forty rounds of idling the main looper and sleeping 50 ms give other threads about 2000
        // ms to post their results back.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Runs whatever was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Touches the view as a finger does, at its centre, through the window that shows it; the view
     * must have a size and lie whole on the screen.
     */
    public static void tap(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        // Gives the assertion messages a label, such as the class name followed by the view's
        // text.
        String name = view.getClass().getSimpleName() + (view instanceof TextView ? " " + ((TextView) view).getText() : "");
        assertTrue(name + " has no size", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Location and size are both in window pixels. A view 100 px wide at x = 300 in a window
        // 360 px wide ends at 400 > 360 and fails.
        assertTrue(name + " lies off the screen", at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= window.getWidth()
                && at[1] + view.getHeight() <= window.getHeight());
        // The centre of a 200 by 48 view at (20, 100) is (120, 124).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The touch goes to the root view, so normal hit testing decides which view gets it. Down
        // and up at the same point, 50 ms apart, make a tap rather than a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The row of a list that holds the view. */
    public static View rowOf(View view) {
        // Precondition: the view lies inside a RecyclerView or AbsListView. Otherwise the climb
        // reaches the root, whose parent is not a View, and the cast throws.
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(Activity activity, String text) throws Exception {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row of a list under the view (a screen's, a dialog's) that shows the text. */
    public static void tapRow(View root, String text) throws Exception {
        View row = find(root, text);
        assertNotNull(text, row);
        row = rowOf(row);
        // An AbsListView row is clicked through the list, which calls its item-click listener with
        // the row's position and id. A RecyclerView row handles its own click. Unlike tap, neither
        // path checks size or position on screen.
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
        // The text match is a substring match, and only shown views count. The search is
        // depth-first in child order, so the first match wins: "Erbil" would find "Erbil weekend".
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

    /** The app as a new user has it (no account, voyage or trip stored), its servers' stand-in answering anew. */
    public static void freshInstall() throws Exception {
        // Resets the StandIn answers and then clears the app's own stored state.
        StandIn.start().reset();
        anotherDevice();
    }

    /** The app as the account's other device has it: nobody logged in there, no voyage or trip stored. */
    public static void anotherDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.getInstance(app);
        AppPreferences.getInstance(app).logout(app, db);
        VoyageQueries.deleteAllVoyages(db);
        Itinerary.resetCurrent(db);
        // Drops services queued by earlier tests, so that runServices later runs only what this
        // walk starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** The screen that the launcher opens now. */
    public static Activity launch() throws Exception {
        // The splash screen is built only to read the activity it starts. If it starts none, start
        // gets null and throws.
        return start(next(start(new Intent(RuntimeEnvironment.getApplication(), GuideContainerSplashScreenActivity.class))));
    }

    /** Logs in on the travel login that the launcher opens; returns that screen. */
    public static Activity logIn(String email, String password) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.nameET)).setText(email);
        ((EditText) login.findViewById(R.id.couponET)).setText(password);
        // Uses performClick and not tap, so the button's size and position on screen are not
        // checked.
        login.findViewById(R.id.waitingValidationBtn).performClick();
        settle();
        return login;
    }

    /** Runs each service that the app started, as the system would, until none is left. */
    public static void runServices() throws Exception {
        Intent intent;
        // The queue is read again after each service, so services started while one is handled
        // also run, until the queue is empty.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only create runs and not onStartCommand; the service's work is then called directly
            // on the test thread.
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            Method handle = null;
            // getDeclaredMethod sees only methods declared on one class, so the search climbs
            // superclasses until one declares onHandleIntent. If none does, handle stays null and
            // the next line throws.
            for (Class<?> type = service.getClass(); handle == null && type != null; type = type.getSuperclass()) {
                try {
                    handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                } catch (NoSuchMethodException e) {
                    // declared higher up
                }
            }
            handle.setAccessible(true);
            handle.invoke(service, intent);
            settle();
        }
    }

    /** The geofence event as Play services delivers it, an enter transition with the places' geofences crossed, handled by the app. */
    public static void enter(int... rowIds) throws Exception {
        ArrayList<byte[]> fences = new ArrayList<byte[]>();
        for (int id : rowIds) {
            // Each row id becomes a geofence request id, and each geofence is serialised to bytes
            // because the list extra carries byte arrays.
            Geofence fence = new Geofence.Builder().setRequestId(String.valueOf(id)).setCircularRegion(36.19, 44.01, 50)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        Context app = RuntimeEnvironment.getApplication();
        // The extras go under the keys that Play services' GeofencingEvent reads from the intent.
        // runServices then handles the intent in GeofenceReceiver.
        app.startService(new Intent(app, GeofenceReceiver.class).putExtra("com.google.android.location.intent.extra.transition",
                Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        runServices();
    }

    /** The shown text view that holds the text, scrolling the screen's lists through their rows. */
    public static View findInLists(View root, String text) throws Exception {
        View found = find(root, text);
        if (found == null && root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            // A RecyclerView binds only the rows near its view, so each position is scrolled to
            // and the looper idled so the rows bind before the search repeats. The list stays
            // scrolled where the text was found.
            for (int i = 0; found == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                found = find(list, text);
            }
        }
        // Recursion into the children also finds lists nested deeper in the tree.
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = findInLists(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /**
     * The servers' stand-in's guide "kurdistan" stored anew through the app's content import, whatever
     * an earlier test stored under its ids; after it the JVM reaches the servers' stand-in only if it
     * did before.
     */
    public static void syncGuide() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A set https.proxyHost counts as already reaching the servers, and then StandIn is left
        // running afterwards.
        boolean online = System.getProperty("https.proxyHost") != null;
        StandIn.start();
        try {
            // the guide alone: the second voyage's guide, that an earlier test may have brought, is cleared as Clear data clears it
            GuideCache.deleteGuide(DatabaseManager.getInstance(app), "duhok");
            // Removes the ZDATADOWNLOAD rows that an earlier import left, so this import starts
            // anew.
            DatabaseManager.getInstance(app).execSql("DELETE FROM ZDATADOWNLOAD");
            // Imports the "kurdistan" guide in English into the app's import directory; the test
            // fails if importContent returns false.
            assertTrue(CoreDataStack.getInstance(app).importContent(new String[]{"en"}, "kurdistan", AppPaths.getInstance(app).getImportDir(),
                    null, false, true, false));
        } finally {
            // Placed in finally so that StandIn is stopped even when the import throws or its
            // assertion fails.
            if (!online) {
                StandIn.stop();
            }
        }
    }
}
