/*
 * Drives the SDK the way a host app and its user would, inside Robolectric. start initializes Grab
 * and opens the first screen it starts. next and open turn each Intent that the SDK starts into a
 * live activity built through its controller. until runs the main looper in a bounded poll, so
 * replies that arrive in the background get delivered. SCREENS maps each opened activity to its
 * controller, and back needs that controller to pause and resume the screen that takes a result.
 * Tests call reset, then start, then tap, type and next in the order a user moves through the
 * screens.
 */
package com.welsanix.sky.grabsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velbevik.Screens;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/**
 * The host app's part in the shopping SDK's tests, with the servers' stand-in running: Grab is
 * initialized and shopping started as a host app calls them. Then what a user does on the SDK's
 * screens: wait for a text, tap it, type into a field, and follow to the screen that opens next.
 */
final class GrabHost {

    /**
     * Filled only by open and read only by back, and cleared on each start so that controllers
     * from an earlier start are never found. Keys are the activity objects themselves, so a lookup
     * needs the same instance that open returned.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

    private GrabHost() {
    }

    /** The stand-in anew, as its data folder holds it. */
    static void reset() throws Exception {
        // Each test calls this first, so every test begins from the same data whatever earlier
        // tests changed.
        StandIn.start().reset();
    }

    /** Starts shopping at the airport and returns its home screen once its stores show. */
    static Activity start(String airport, GrabMenuInterface menu) throws Exception {
        SCREENS.clear();
        Application app = RuntimeEnvironment.getApplication();
        // screens that earlier screens started and no test opened are left behind, as the host starts shopping anew
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // The caller supplies the menu, while checkout, login and map get the Guest and Disabled
        // managers. The completion listener is empty because the test waits on the home screen's
        // views rather than on initialization.
        Grab.initialize(app, "partner", menu, new GrabCheckoutManagerGuest(), new GrabLoginManagerDisabled(), new GrabMapManagerDisabled(),
                new GrabStyles(), new Grab.OnInitalizeCompleteListener() {
                    @Override
                    public void onInitalizeComplete() {
                    }
                });
        Grab.startGrabShopping(airport);
        // The first Intent started on the application after startGrabShopping is taken as the home
        // screen. Draining the queue beforehand keeps it from being a leftover.
        final Activity home = open(shadowOf(app).getNextStartedActivity());
        until("the airport's stores", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The drawer layout turning VISIBLE is taken as the sign that the stores have
                // loaded.
                return home.findViewById(R.id.drawer_layout).getVisibility() == View.VISIBLE;
            }
        });
        return home;
    }

    /**
     * Same start, with the host menu turned off.
     */
    static Activity start(String airport) throws Exception {
        return start(airport, new GrabMenuManagerDisabled());
    }

    /** Runs the main looper while the stand-in answers, until the condition holds (at most 20 s). */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        // 1000 rounds of an idle and a 20 ms sleep give the 20 s bound. The sleep lets replies
        // from other threads post to the main looper, and the next idle then runs them. The
        // condition is checked right after each idle, so a condition that already holds costs one
        // idle and no sleep.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws, so this method returns normally only once the condition has held.
        fail("waited for " + what);
    }

    /** Waits until the text shows on the screen, and returns its view. */
    static View shows(final Activity activity, final String text) throws Exception {
        until(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.find(activity, text) != null;
            }
        });
        // The view is looked up again because the callable can only return a boolean.
        return Screens.find(activity, text);
    }

    /** Taps the text (or the row or button that holds it). */
    static void tap(Activity activity, String text) throws Exception {
        View view = shows(activity, text);
        // Climbs from the text to the nearest clickable ancestor. If none is clickable, the loop
        // stops at the topmost view and that view gets the click. For example, a label inside a
        // clickable row makes the row take the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling runs what the click posted, such as starting an activity, before the caller looks
        // for the next screen.
        ShadowLooper.idleMainLooper();
    }

    /** The screen that a button of the home screen's menu opens. */
    static Activity fromMenu(Activity home, int button) throws Exception {
        // The floating menu is opened first because the button belongs to it. The screen that the
        // button starts may come from the home activity or from the application, and next checks
        // both.
        home.findViewById(R.id.fab_open_button).performClick();
        home.findViewById(button).performClick();
        return next(home);
    }

    /** Waits until the dialog in front shows the text, and returns its view. */
    static View dialogShows(final String text) throws Exception {
        until("a dialog with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest dialog is checked, so an older dialog behind it that shows the
                // text does not count.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && Screens.find(dialog.getWindow().getDecorView(), text) != null;
            }
        });
        return Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * From the home screen: a Latte (small, oat milk, an extra shot) and a Date Cake from Citadel
     * Coffee's menu put in the cart; returns the cart's screen.
     */
    static Activity cartOfTwo(Activity home) throws Exception {
        tap(home, "Citadel Coffee");
        Activity menu = next(home);
        // The menu activity is kept because the second item is tapped on this same instance after
        // add more. No next call follows add more.
        tap(menu, "Latte");
        Activity item = next(menu);
        tap(item, "Oat milk");
        tap(item, "Extra shot");
        item.findViewById(R.id.store_shopping_add_to_cart).performClick();
        Activity cart = next(item);
        // Waiting for the first line to show keeps the add-more click from running before the cart
        // has loaded.
        shows(cart, "Latte (Small)");
        cart.findViewById(R.id.cart_header_add_more).performClick();
        tap(menu, "Date Cake");
        item = next(menu);
        item.findViewById(R.id.store_shopping_add_to_cart).performClick();
        return next(item);
    }

    static void type(Activity activity, int field, String text) {
        EditText box = activity.findViewById(field);
        // Fails the test at once when the field is not on this screen, instead of failing later
        // with a NullPointerException on setText.
        assertNotNull(box);
        box.setText(text);
        // Runs what setText posted to the main looper before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** The screen that the activity (or the SDK, from the app's context) starts next, once started. */
    static Activity next(final Activity from) throws Exception {
        // A one-slot array, because the anonymous callable can only write through an effectively
        // final local.
        final Intent[] next = new Intent[1];
        until("a screen after " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the Intent it returns, so each round takes a
                // screen off the queue at most once. Starts made by the activity itself are
                // checked before starts made on the application.
                next[0] = shadowOf(from).getNextStartedActivity();
                if (next[0] == null) {
                    next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                return next[0] != null;
            }
        });
        return open(next[0]);
    }

    static Activity open(Intent intent) throws Exception {
        // The class is loaded from the Intent's component name, and setup takes it through create,
        // start and resume until it is visible. An Intent with no component would throw here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        ShadowLooper.idleMainLooper();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen has finished: its result goes to the screen that asked for it, which comes to the front again. */
    static void back(Activity finished, Activity to) {
        // Pausing before receiveResult and resuming after it follows the order in which a device
        // delivers a result. The finished screen's own Intent is passed as the request, which
        // receiveResult matches to the call that opened it. to must have come from open, or
        // SCREENS.get returns null and pause throws.
        SCREENS.get(to).pause();
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        SCREENS.get(to).resume();
        ShadowLooper.idleMainLooper();
    }
}
