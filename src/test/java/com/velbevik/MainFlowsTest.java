/*
 * Follows login, password reset, voyage and guide-list flows from the launcher as a user does,
 * against StandIn, which freshInstall resets before each test. Each test types into a screen's
 * fields, taps a button, lets Screens.settle run the looper, then checks the dialog shown last,
 * read through dialog(), or the Intent the screen started next. The offline test removes the JVM's
 * proxy and calls StandIn.start in finally, so the tests after it reach the server again.
 */
package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.findInLists;
import static com.velbevik.Screens.freshInstall;
import static com.velbevik.Screens.launch;
import static com.velbevik.Screens.logIn;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.runServices;
import static com.velbevik.Screens.settle;
import static com.velbevik.Screens.start;
import static com.velbevik.Screens.tapRow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.net.HttpClientProvider;
import com.velbevik.types.AddMode;
import com.velbevik.view.account.LoginMtripActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.setting.AppSettingsDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.TripActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * The app's main jobs, followed as a user does them from the first screens, with the servers'
 * stand-in answering for the app's servers (its seed account: ava@mail.example, secret12).
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowsTest {

    @Before
    public void newUser() throws Exception {
        // Logs out, deletes voyages and the current trip, clears started services and resets
        // StandIn, so each test starts as a new user whatever ran before.
        freshInstall();
    }

    /** The text of the dialog shown last. */
    private static View dialog() {
        // The whole decor view is returned so find can search the dialog's title, message and
        // buttons alike.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aLoginOnTheTravelLoginOpensTheTripLoaderWhichListsTheAccountsTrips() throws Exception {
        // logIn launches through the splash screen, fills the email and password fields, taps
        // validate and settles.
        Activity login = logIn("ava@mail.example", "secret12");
        Intent open = next(login);
        // A successful login starts the trip loader.
        assertEquals(LoadTripActivity.class.getName(), open.getComponent().getClassName());

        Activity trips = start(open);
        // The trip name comes from the seed account held by StandIn.
        tapRow(trips, "Erbil weekend");
        assertEquals(TripActivity.class.getName(), next(trips).getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheCodesMessageAndStaysOnTheLogin() throws Exception {
        Activity login = logIn("ava@mail.example", "secret13");
        // A refused password starts no screen; the dialog's message is formatted with the email
        // typed.
        assertNull(next(login));
        assertNotNull(find(dialog(), login.getString(R.string.Sorry__it_appears_the_password_you_entered_for_STRING_is_incorrect, "ava@mail.example")));

        // an empty password is refused by the screen's own check
        ((EditText) login.findViewById(R.id.couponET)).setText("");
        // The same validate button, now with an empty password, which the screen refuses before
        // any request.
        login.findViewById(R.id.waitingValidationBtn).performClick();
        settle();
        assertNull(next(login));
        assertNotNull(find(dialog(), login.getString(R.string.You_must_provide_a_valid_password)));
    }

    @Test
    public void aLoginThatReachesNoServerShowsTheErrorWhoseSettingsButtonOpensTheSettings() throws Exception {
        // no proxy: the placeholder host has no address
        System.clearProperty("https.proxyHost");
        // evictAll closes pooled connections, so the next request opens a new connection without
        // the proxy instead of reusing one made through it.
        HttpClientProvider.getClient().connectionPool().evictAll();
        try {
            Activity login = logIn("ava@mail.example", "secret12");
            assertNull(next(login));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(find(error.getWindow().getDecorView(), login.getString(R.string.You_are_not_connected_to_the_Internet)));
            // The error's negative button starts the wireless settings, checked by its action.
            error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
            assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next(login).getAction());
        } finally {
            // StandIn.start runs again so later tests reach the server as before.
            StandIn.start();
        }
    }

    @Test
    public void forgotPasswordSendsTheResetMailToAKnownAddressOnly() throws Exception {
        // On a fresh install the launcher opens the travel login, whose forgot-password button
        // uses the nameET address.
        Activity login = launch();
        EditText email = login.findViewById(R.id.nameET);
        email.setText("ava@mail.example");
        login.findViewById(R.id.waitingForgotPasswordBtn).performClick();
        settle();
        assertNotNull(find(dialog(), login.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "ava@mail.example")));

        // An address StandIn does not know; the message is formatted with it.
        email.setText("bo@mail.example");
        login.findViewById(R.id.waitingForgotPasswordBtn).performClick();
        settle();
        assertNotNull(find(dialog(), login.getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, "bo@mail.example")));
    }

    @Test
    public void aWrongPasswordOnTheAccountLoginKeepsItOpenAndItsForgotPasswordSendsTheResetMail() throws Exception {
        // the account login that a voyage's document asks for
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginMtripActivity.class));
        ((EditText) login.findViewById(R.id.yourEmailET)).setText("ava@mail.example");
        ((EditText) login.findViewById(R.id.couponET)).setText("secret13");
        // The account login has its own email field and joinMtripBtn, not the launcher's fields.
        login.findViewById(R.id.joinMtripBtn).performClick();
        settle();
        // OK on the wrong-password dialog only closes it.
        find(dialog(), login.getString(R.string.OK)).performClick();
        settle();
        // The screen must still be open after the dialog closes.
        assertFalse(login.isFinishing());

        // A second try with the same wrong password shows a dialog that offers forgot_password.
        login.findViewById(R.id.joinMtripBtn).performClick();
        settle();
        find(dialog(), login.getString(R.string.forgot_password)).performClick();
        settle();
        assertNotNull(find(dialog(), login.getString(R.string.start_password_reset_sent, "ava@mail.example")));
    }

    @Test
    public void afterALoginTheLauncherListsTheAccountsVoyagesAndATapShowsTheVoyagesDetails() throws Exception {
        // Once logged in, the launcher opens the voyage loader instead of the login.
        logIn("ava@mail.example", "secret12");
        Activity loader = launch();
        assertEquals(GuideLoadVoyageActivity.class, loader.getClass());
        assertNotNull(find(loader, "Zagros autumn"));
        tapRow(loader, "Kurdistan spring");
        Intent open = next(loader);
        assertEquals(GuideVoyageActivity.class.getName(), open.getComponent().getClassName());

        // the voyage screen fetches the voyage's details (get_voyage) and lists them
        Activity voyage = start(open);
        // The voyage's details are fetched by a started service; Robolectric never runs started
        // services, so runServices runs it by hand.
        runServices();
        View list = voyage.findViewById(R.id.recyclerViewList);
        // findInLists scrolls the RecyclerView, since rows not laid out yet are invisible to find.
        assertNotNull(findInLists(list, "KS-41"));
        // the header's dates end on the voyage's last day
        assertTrue(((TextView) voyage.findViewById(R.id.voyageDatesTV)).getText().toString().endsWith("10, 2030"));
        assertNotNull(findInLists(list, "Vienna → Erbil"));
        assertNotNull(findInLists(list, "Erbil → Vienna"));
        assertNotNull(findInLists(list, "Erbil Rotana"));
    }

    @Test
    public void aSubjectListShowsItsPlacesAndATapOpensThePlace() throws Exception {
        Screens.syncGuide();
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        // The same list the home opens in the first AddMode; the numbers are passed as they are.
        ActivityLauncher.openGuideList(home, true, AddMode.values()[0], 9, 0);
        Intent open = next(home);
        assertEquals(GuideBrowserListActivity.class.getName(), open.getComponent().getClassName());
        Activity list = start(open);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerViewList);
        rows.getChildAt(0).performClick();
        settle();
        // Tapping the first place opens its dialog, recognised by its addToTripBtn.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.addToTripBtn));
    }

    @Test
    public void theVoyageLoaderOpensTheSettings() throws Exception {
        // The loader is started directly with FORCE_DL false.
        Activity loader = start(new Intent(RuntimeEnvironment.getApplication(), GuideLoadVoyageActivity.class).putExtra("FORCE_DL", false));
        loader.findViewById(R.id.settingTv).performClick();
        settle();
        // The settings dialog is a fragment tagged with AppSettingsDialog.class.toString(), not
        // the class's plain name, so the lookup uses the same form.
        assertNotNull(((FragmentActivity) loader).getSupportFragmentManager().findFragmentByTag(AppSettingsDialog.class.toString()));
    }
}
