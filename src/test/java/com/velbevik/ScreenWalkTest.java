/*
 * Walks the app by touch through the Screens helpers, each step building the next activity from
 * the intent that the step before started, so the steps must run in this order. A fresh launch
 * logs in and opens a trip. A second launch switches the distance unit in the settings dialog both
 * ways. It then opens a voyage, its guide, a section and a place, and checks that the place's name
 * heads the dialog that opens.
 */
package com.velbevik;

import static com.velbevik.Screens.find;
import static com.velbevik.Screens.freshInstall;
import static com.velbevik.Screens.launch;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.rowOf;
import static com.velbevik.Screens.runServices;
import static com.velbevik.Screens.start;
import static com.velbevik.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.trip.TripActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ways in from the first screen, walked by touch on a phone of 360 by 740 dp: each control
 * touched has a size, lies whole on the screen and takes the touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    @Test
    public void theWaysInFromTheLoginWorkByTouchOnAPhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the stored account, voyages and trips so that the launch lands on the login
        // fields and not on a screen left by an earlier test.
        freshInstall();
        Activity login = launch();
        ((EditText) login.findViewById(R.id.nameET)).setText("ava@mail.example");
        ((EditText) login.findViewById(R.id.couponET)).setText("secret12");
        // Going through tap rather than performClick, a label that the 360 by 740 dp layout clips
        // or pushes off screen fails here.
        tap(find(login, app.getString(R.string.Log_in)));
        Activity trips = start(next(login));
        tap(rowOf(find(trips, "Erbil weekend")));
        // Only the started intent's class is checked; the trip screen itself is never built.
        assertEquals(TripActivity.class.getName(), next(trips).getComponent().getClassName());

        // A second launch goes through the splash screen again, with the login above still stored.
        Activity loader = launch();
        tap(loader.findViewById(R.id.settingTv));
        // The settings open in a dialog, so its labels are searched under the dialog window's
        // decor view and not under the activity's.
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(find(settings, app.getString(R.string.Miles)));
        // Miles and then Kilometers are tapped, so the preference is seen to change both ways
        // whatever it held before.
        assertFalse(AppPreferences.isMetricDistance(app));
        tap(find(settings, app.getString(R.string.Kilometers)));
        assertTrue(AppPreferences.isMetricDistance(app));
        tap(find(settings, app.getString(R.string.Back)));
        // Back must dismiss the dialog, so the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(rowOf(find(loader, "Kurdistan spring")));
        Activity voyage = start(next(loader));
        // Runs the services that the voyage screen started, so their work is stored before the
        // guide is opened.
        runServices();
        tap(voyage.findViewById(R.id.guideRL));
        Activity home = start(next(voyage));
        runServices();
        tap(rowOf(find(home, "Sights")));
        Activity sights = start(next(home));
        tap(rowOf(find(sights, "Erbil Citadel")));
        // Tapping a place opens a dialog; its header must show the place's name.
        assertNotNull(find(ShadowDialog.getLatestDialog().findViewById(R.id.poiHeaderLL), "Erbil Citadel"));
    }
}
