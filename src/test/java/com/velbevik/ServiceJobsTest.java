/*
 * Each test starts from freshInstall, drives one screen or service through the Screens helpers and
 * Robolectric's shadows, and checks what the app showed, started or kept: a toast, a dialog, the
 * next started activity, a preference, or what a StandIn site recorded. Dialogs and toasts are
 * read as the latest that Robolectric recorded, so each check follows the tap that produced them,
 * and tap runs settle so the screen's posted work is done first. The city setting is saved before
 * each test and put back after it. StandIn is stopped once, after the whole class.
 */
package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.findInLists;
import static com.velbevik.Screens.freshInstall;
import static com.velbevik.Screens.launch;
import static com.velbevik.Screens.logIn;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.rowOf;
import static com.velbevik.Screens.runServices;
import static com.velbevik.Screens.settle;
import static com.velbevik.Screens.start;
import static com.velbevik.Screens.tapRow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Kurdistan_tourism.guide.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.location.LocationProvider;
import com.velbevik.services.MyFirebaseInstanceIDService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.EnterTextDialogFragment;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.account.JoinMtripActivity;
import com.velbevik.view.fragment.dialogs.GuideUpdateFragment;
import com.velbevik.view.fragment.login.LoginGuideDialog;
import com.velbevik.view.fragment.login.RegisterGuideDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MorePanelListActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Push;
import standin.StandIn;

/**
 * The app's jobs on its other servers, each from the screen or service that offers it, with the
 * servers' stand-in answering: a coupon code on the update screen, the weather row of the More
 * panel and the distance unit of its settings, a new account, the guide profile's login and
 * register dialogs, the voyage menu's partner links, and the device's push binding.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * The Robolectric application, shared by every test of the class; AppSettings, AppPreferences
     * and the screens are all given this context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String city;

    @Before
    public void newUser() throws Exception {
        // freshInstall runs before the city is read, so the saved value is a fresh install's city
        // and not one that an earlier test set.
        freshInstall();
        city = AppSettings.getCity();
    }

    /** The guide's city is the app's singleton: the tests after these find it as it was. */
    @After
    public void leaveTheCity() {
        // JUnit runs @After even when the test failed, so a test's setCity never reaches the next
        // test.
        AppSettings.setCity(city, app);
    }

    /** The tests after these reach no server, as before the stand-in started. */
    @AfterClass
    public static void leaveTheProxy() {
        // Static and run once after the last test of the class, so every test here shares one
        // running StandIn.
        StandIn.stop();
    }

    /**
     * Reads whichever dialog was shown last, whatever opened it, so it must be called right after
     * the action whose dialog is wanted.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The view of the dialog fragment of that tag in the activity. */
    private static View shown(Activity activity, String tag) {
        // The activity must be a FragmentActivity and the tag must name a DialogFragment that was
        // already added; the callers pass the class name as the tag, which is the tag the dialogs
        // are found under.
        return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** The message of the app's last toast (its own view). */
    private static String toast() {
        // The text is read through R.id.messageTV in the toast's own view, so this works only for
        // toasts built on that layout and not for a plain text toast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString();
    }

    private static void tap(View view) throws Exception {
        // performClick runs the listener at once; settle then lets the work that it posted finish
        // before the caller asserts.
        view.performClick();
        settle();
    }

    /** Submits the form without the field, which the screen's own check marks, then with it. */
    private static void submitWithout(View form, int field, String text, View submit) throws Exception {
        // The first submit has the field empty; the non-null error proves the form's validation
        // stopped it before the second submit, which has the text.
        tap(submit);
        assertNotNull(((EditText) form.findViewById(field)).getError());
        type(form, field, text);
        tap(submit);
    }

    private static void type(View form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    @Test
    public void aCouponCodeEnteredOnTheUpdateScreenIsCheckedThenUsed() throws Exception {
        // the app's guide is open: its in-app product is the city's
        AppSettings.setCity("kurdistan", app);
        // The update screen is reached as a user reaches it, through its row in the More panel.
        Activity more = start(new Intent(app, MorePanelListActivity.class));
        tapRow(more, more.getString(R.string.Update_Content___Sync));
        // The row puts its panel in fragment_container, and the update screen is a child of that
        // panel, so it is looked up in the panel's child manager.
        Fragment panel = ((FragmentActivity) more).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The tag is Class.toString(), which gives "class " followed by the name, not getName();
        // it is matched as the panel added it.
        Fragment update = panel.getChildFragmentManager().findFragmentByTag(GuideUpdateFragment.class.toString());

        enterCoupon(update, "NOPE-42");
        assertEquals(more.getString(R.string.Your_coupon_code_is_not_valid), toast());
        // A refused code starts no screen, so next returns null.
        assertNull(next(more));

        enterCoupon(update, "zagros-spring");
        assertEquals(more.getString(R.string.Your_coupon_code_has_been_applied), toast());
        // Once the code is accepted, the app restarts through its splash screen.
        assertEquals(GuideContainerSplashScreenActivity.class.getName(), next(more).getComponent().getClassName());
    }

    /** Types the code in the update screen's coupon dialog (its entry is hidden: README, Known limits) and confirms it. */
    private static void enterCoupon(Fragment update, String code) throws Exception {
        // The dialog is shown on the update fragment's child manager so that its result goes back
        // to that fragment.
        EnterTextDialogFragment.showNameDialog(update.getChildFragmentManager());
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textET)).setText(code);
        // The positive button confirms the text in textET; tap settles, so the server's answer and
        // its toast are in before the caller reads them.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theWeatherRowShowsTheCitysConditionsByItsNameThenByThePosition() throws Exception {
        AppSettings.setCity("duhok", app);
        // The cached weather for this city and language is deleted, so the screen has to fetch it
        // and cannot show a file from an earlier run.
        new File(AppPaths.getInstance(app).getWeatherCachePath("duhok_weather_en")).delete();
        try {
            // no position known: the city's weather by its name, in the unit chosen, and its days
            Activity more = start(new Intent(app, MorePanelListActivity.class));
            // The unit is read after the screen starts, so the expected texts follow whichever
            // unit is the default: 16 °C is 60.8 °F, which is shown as 61°.
            boolean celsius = AppPreferences.isCelsiusTemperature(app);
            View weather = more.findViewById(R.id.fragment_container_weather);
            assertNotNull(find(weather, "Scattered clouds"));
            assertEquals(celsius ? "16°" : "61°", ((TextView) weather.findViewById(R.id.weatherTemp)).getText().toString());
            // The forecast row holds one child view per day, and two days are expected.
            assertEquals(2, ((ViewGroup) weather.findViewById(R.id.weatherForcastLL)).getChildCount());

            // in Duhok, a tap on the unit loads it again, by the position, in the other unit
            LocationProvider.getInstance().update(fix(36.87, 42.99));
            // With a position now known, the tap both flips the unit and loads the weather by that
            // position rather than by the city's name.
            tap(weather.findViewById(R.id.switchTemperatureUnitLL));
            assertEquals(celsius ? "61°" : "16°", ((TextView) weather.findViewById(R.id.weatherTemp)).getText().toString());

            // far from any city that the weather service knows, the row shows no weather
            LocationProvider.getInstance().update(fix(60, -30));
            // This second tap flips the unit back, and it loads by a position at 60 N, 30 W, for
            // which no conditions are expected.
            tap(weather.findViewById(R.id.switchTemperatureUnitLL));
            assertNull(find(weather, "Scattered clouds"));
        } finally {
            // the device's fix is the app's singleton: the tests after this one start without it
            Field instance = LocationProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set; time, accuracy and the other fields keep the
        // defaults of a new Location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    /** Where kilometres are the default: miles are the choice that is kept, and the distances shown are in miles. */
    @Test
    @Config(qualifiers = "en-rGB")
    public void milesChosenInTheSettingsAreKeptAndUsed() throws Exception {
        // The qualifier en-rGB picks the locale whose default unit the test overrides.
        Activity more = start(new Intent(app, MorePanelListActivity.class));
        tapRow(more, more.getString(R.string.Settings));
        // the toggle takes a touch, not a click
        dialog().findViewById(R.id.secondTB).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The try begins after the toggle, so the finally always clears the key that the toggle
        // wrote.
        try {
            // the settings opened again read the choice where the distances of the app's next start read it
            tapRow(more, more.getString(R.string.Settings));
            // Opening the settings again builds a new dialog, which reads the saved choice, so a
            // checked toggle shows that the choice was kept.
            assertTrue(((ToggleButton) dialog().findViewById(R.id.secondTB)).isChecked());
            // the guide home's geofence settings give their radius (500 m) in miles
            Screens.syncGuide();
            Activity home = start(new Intent(app, GuideActivity.class));
            Screens.rowOf(findInLists(home.getWindow().getDecorView(), "Sights")).findViewById(R.id.geofenceBtn).performClick();
            settle();
            // 500 m is 0.5 km, and 0.5 / 1.609 is about 0.3107, which is shown with two decimals
            // as 0.31 followed by the mile label.
            assertNotNull(find(dialog(), home.getString(R.string.Tracking_Radius) + ": 0.31 " + home.getString(R.string.mi)));
        } finally {
            // the preferences are the app's singleton: the tests after this one find no choice
            AppPreferences.getInstance(app).resetKey("distance_unit_key");
        }
    }

    @Test
    public void aNewAccountMadeOnTheJoinScreenIsToBeConfirmedAndItsMailSentAgain() throws Exception {
        // the sign-up mode of the join screen (README, Known limits: nothing opens it)
        Activity join = start(new Intent(app, JoinMtripActivity.class).putExtra("MODE_KEY", 55));
        View form = join.getWindow().getDecorView();
        type(form, R.id.yourEmailET, "noor@mail.example");
        // couponET and confirmPasswordET get the same text before the form is submitted.
        type(form, R.id.couponET, "zagros9");
        type(form, R.id.confirmPasswordET, "zagros9");
        submitWithout(form, R.id.nameET, "noor", join.findViewById(R.id.waitingJoinMtripBtn));
        // A successful sign-up shows the confirmation AlertDialog, which is the latest dialog once
        // submitWithout has settled.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(confirm.getWindow().getDecorView(), join.getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__)));

        // "Resend": the account server knows the new address and mails it again
        tap(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The server's answer opens a new dialog, so dialog() now reads that one and not the
        // confirmation.
        assertNotNull(find(dialog(), join.getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account)));
    }

    @Test
    public void theGuideLoginSignsTheProfileInKeepsItsGuidesAndSendsAPasswordReset() throws Exception {
        // the dialog that message 933 opens on a screen of the app (README, Known limits: nothing sends it)
        Activity host = launch();
        // The dialog is shown under its class name as the tag, which is how shown finds it next.
        LoginGuideDialog.showDialog(((FragmentActivity) host).getSupportFragmentManager());
        settle();
        View form = shown(host, LoginGuideDialog.class.getName());
        type(form, R.id.emailET, "lena@mail.example");
        type(form, R.id.passwordET, "wander2031");
        tap(form.findViewById(R.id.waitingSignInBtn));
        // The wrong password differs from the right one only in its last digit; this message is a
        // literal string, not a resource.
        assertEquals("The e-mail or the password is wrong", toast());

        type(form, R.id.passwordET, "wander2030");
        tap(form.findViewById(R.id.waitingSignInBtn));
        // After the login, the account's guides are kept as a JSON array in the preference
        // MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY.
        JSONArray guides = new JSONArray(AppPreferences.getInstance(app).getString("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY"));
        // Joining the two skus into one string checks both the guides and their order in a single
        // assertion.
        assertEquals("kurdistan duhok", guides.getJSONObject(0).getString("sku") + " " + guides.getJSONObject(1).getString("sku"));

        // The reset uses the email that is still in the form, which is what the message then
        // quotes.
        tap(form.findViewById(R.id.waitingForgotPasswordBtn));
        assertNotNull(find(dialog(), host.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "lena@mail.example")));
    }

    @Test
    public void theRegisterDialogMakesAProfile() throws Exception {
        Activity host = launch();
        LoginGuideDialog.showDialog(((FragmentActivity) host).getSupportFragmentManager());
        settle();
        // The login dialog's register button opens RegisterGuideDialog, which is found under its
        // own class name.
        tap(shown(host, LoginGuideDialog.class.getName()).findViewById(R.id.registerBtn));
        View form = shown(host, RegisterGuideDialog.class.getName());
        type(form, R.id.firstNameET, "Noor");
        type(form, R.id.lastNameET, "Aziz");
        type(form, R.id.passwordET, "mountains30");
        type(form, R.id.emailET, "noor@mail.example");
        // The city is the field that is left empty first, so the register form's own validation is
        // checked before the profile is sent.
        submitWithout(form, R.id.cityET, "Erbil", form.findViewById(R.id.waitingSubmitBtn));
        assertEquals(host.getString(R.string.Thank_you_for_registering), toast());
    }

    @Test
    public void theVoyageMenusAirportLinksOpenThePartnersPagesSignedIn() throws Exception {
        // The login comes before launch, so the loader lists this account's trips.
        logIn("ava@mail.example", "secret12");
        Activity loader = launch();
        tapRow(loader, "Zagros autumn");
        Activity voyage = start(next(loader));
        // runServices lets the voyage screen's background loads finish before the menu list is
        // read.
        runServices();
        View list = voyage.findViewById(R.id.recyclerViewList);

        tap(rowOf(findInLists(list, "Airport lounges")));
        // Only the prefix is compared, up to the ticket parameter, so the ticket value that the
        // server issues is not fixed by the test.
        assertTrue(next(voyage).getStringExtra("url_web_view_key").startsWith("https://www.airporttravel.example/lounges?sso_ticket="));
        tap(rowOf(findInLists(list, "Airport account")));
        assertTrue(next(voyage).getStringExtra("url_web_view_key").startsWith("https://my.airporttravel.example/sso?ticket="));
    }

    @Test
    public void theDeviceIsBoundToItsUserForPushAndUnboundAtLogout() throws Exception {
        // The push site of the running StandIn records every binding and unbinding that the app
        // sends it.
        Push push = (Push) StandIn.start().site("api.tourapp.example");
        // the app's language, as the settings keep it, and a traveller logged in
        AppPreferences.getInstance(app).setLanguage2("en", app);
        logIn("ava@mail.example", "secret12");

        // the push service hands the device a new token: the app binds it to its user
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        runServices();
        // The token is read after the service has run, so it is the same token that the service
        // bound.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("user_5", push.binding(token).getString("identity"));

        // a logout (as the trip loader's, when the server no longer knows the session) unbinds it
        AppPreferences.getInstance(app).logout(app, DatabaseManager.getInstance(app));
        // Each unbinding is recorded as the identity and the token joined by a single space.
        assertTrue(push.unbound().contains("user_5 " + token));
    }
}
