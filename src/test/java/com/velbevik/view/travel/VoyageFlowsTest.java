package com.velbevik.view.travel;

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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.accommodation.ActionDialogFragment;
import com.velbevik.view.fragment.document.DocumentListDialog;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.flight.FlightFormFragment;
import com.velbevik.view.fragment.travel.FlightDetailFragment;
import com.velbevik.view.fragment.travel.TransportDetailFragment;
import com.velbevik.view.fragment.travel.TravelTransportDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The traveller's own changes to a voyage, from the voyage screen that the voyage loader opens, with
 * the servers' stand-in answering: a flight added through the transport form, its detail opened
 * from its row, edited and deleted there; the traveller's train deleted from its detail; the voyage's
 * documents, and one opened in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class VoyageFlowsTest {

    private Activity voyage;
    private View list;

    @Before
    public void openTheVoyage() throws Exception {
        freshInstall();
        logIn("ava@mail.example", "secret12");
        Activity loader = launch();
        tapRow(loader, "Kurdistan spring");
        voyage = start(next(loader));
        runServices();
        list = voyage.findViewById(R.id.recyclerViewList);
    }

    private FragmentManager fragments() {
        return ((FragmentActivity) voyage).getSupportFragmentManager();
    }

    /** The dialog fragment of that tag shown in the manager, or null. */
    private static View shown(FragmentManager manager, Object tag) {
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag.toString());
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** Fills the transport form (the departure and arrival places, a reservation, the day) and saves it. */
    private static void fill(View form, DialogFragment host, String from, String to, String day) throws Exception {
        ((EditText) form.findViewById(R.id.carRentalDep)).setText(from);
        ((EditText) form.findViewById(R.id.carRentalArrTV)).setText(to);
        ((EditText) form.findViewById(R.id.confirmationNumberETM)).setText("ZX-77");
        TowDateFragment dates = (TowDateFragment) host.getChildFragmentManager().findFragmentByTag("transport_form")
                .getChildFragmentManager().findFragmentById(R.id.dateFragment);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dates.setDates(format.parse(day + " 12:00"), format.parse(day + " 14:30"), form.getContext());
        form.findViewById(R.id.transportSaveBtn).performClick();
        settle();
        runServices();
    }

    /** Adds a transport of the type (its place in the menu's list) through the voyage's menu. */
    private void add(int type) throws Exception {
        rowOf(findInLists(list, "Add a flight or a stay")).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
        settle();
    }

    @Test
    public void aFlightIsAddedThroughTheFormEditedFromItsDetailAndDeleted() throws Exception {
        add(0);
        DialogFragment host = (DialogFragment) fragments().findFragmentByTag(FlightFormFragment.class.toString());
        fill(shown(fragments(), FlightFormFragment.class), host, "Vienna International", "Erbil International", "2030-04-05");
        assertNull(shown(fragments(), FlightFormFragment.class));

        // the voyage, fetched anew, lists the flight; its Info opens the flight's detail
        rowOf(findInLists(list, "Apr 5, 2030")).findViewById(R.id.infoTV).performClick();
        settle();
        FlightDetailFragment detail = null;
        for (Object fragment : fragments().getFragments()) {
            detail = fragment instanceof FlightDetailFragment ? (FlightDetailFragment) fragment : detail;
        }
        View shown = detail.getDialog().getWindow().getDecorView();
        assertNotNull(find(shown, "Vienna International"));
        // with the times of day it was sent with
        assertNotNull(find(shown.findViewById(R.id.timeDepartureTV), "12:00"));
        assertNotNull(find(shown.findViewById(R.id.arrivalEstimatedTV), "2:30"));

        // its creator may edit it: the form opens filled in, and the detail shows the change
        shown.findViewById(R.id.editBtn).performClick();
        settle();
        View form = shown(detail.getChildFragmentManager(), FlightFormFragment.class);
        assertEquals("Vienna International", ((EditText) form.findViewById(R.id.carRentalDep)).getText().toString());
        fill(form, (DialogFragment) detail.getChildFragmentManager().findFragmentByTag(FlightFormFragment.class.toString()),
                "Vienna Schwechat", "Erbil International", "2030-04-05");
        assertNotNull(find(shown, "Vienna Schwechat"));

        // and delete it: the voyage, fetched anew, lists it no more
        shown.findViewById(R.id.deleteBtn).performClick();
        settle();
        runServices();
        assertNull(findInLists(list, "Apr 5, 2030"));
    }

    @Test
    public void aFlightSavedOnADeviceInCentralKurdishIsSentWithTheServersDigits() throws Exception {
        add(0);
        DialogFragment host = (DialogFragment) fragments().findFragmentByTag(FlightFormFragment.class.toString());
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ckb-IQ"));
        try {
            fill(shown(fragments(), FlightFormFragment.class), host, "Vienna International", "Erbil International", "2030-04-06");
        } finally {
            Locale.setDefault(device);
        }
        assertNull(shown(fragments(), FlightFormFragment.class));
    }

    @Test
    public void aCarDroppedOffWhereItIsPickedUpOpensForEditingWithThatSwitchOn() throws Exception {
        // the menu's Car rental opens this form once Play services are found, which no host here has
        DialogFragment host = ActionDialogFragment.show(fragments(), -1, "car", null);
        settle();
        View form = shown(fragments(), ActionDialogFragment.class);
        if (!((CompoundButton) form.findViewById(R.id.sameAsPickedUpSB)).isChecked()) {
            form.findViewById(R.id.sameAsPickUpLL).performClick();
        }
        fill(form, host, "Erbil citadel", "", "2030-04-07");
        assertNull(shown(fragments(), ActionDialogFragment.class));

        rowOf(findInLists(list, "Apr 7, 2030")).findViewById(R.id.infoTV).performClick();
        settle();
        TransportDetailFragment detail = (TransportDetailFragment) fragments().findFragmentByTag(TransportDetailFragment.class.toString());
        detail.getDialog().getWindow().getDecorView().findViewById(R.id.editBtn).performClick();
        settle();
        View edit = shown(detail.getChildFragmentManager(), ActionDialogFragment.class);
        assertTrue(((CompoundButton) edit.findViewById(R.id.sameAsPickedUpSB)).isChecked());
    }

    @Test
    public void theTravellersTrainIsDeletedFromItsDetail() throws Exception {
        rowOf(findInLists(list, "Erbil → Duhok")).findViewById(R.id.infoTV).performClick();
        settle();
        View detail = shown(fragments(), TravelTransportDialog.class);
        assertNotNull(find(detail, "Erbil station"));
        detail.findViewById(R.id.waitingDeleteBtn).performClick();
        settle();
        runServices();
        assertNull(findInLists(list, "Erbil → Duhok"));
    }

    @Test
    public void theVoyagesDocumentsAreListedFromItsMenu() throws Exception {
        rowOf(findInLists(list, "Documents")).performClick();
        settle();
        View documents = shown(fragments(), DocumentListDialog.class.getName());
        assertNotNull(find(documents, "Travel insurance"));

        // a tap opens the app's own viewer
        tapRow(documents, "Travel insurance");
        assertNotNull(shown(fragments(), DocumentViewerDialog.class.getName()));
    }
}
