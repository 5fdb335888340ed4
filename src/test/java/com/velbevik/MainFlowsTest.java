package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.next;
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
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.model.Itinerary;
import com.velbevik.model.VoyageQueries;
import com.velbevik.net.HttpClientProvider;
import com.velbevik.types.AddMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.setting.AppSettingsDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.TripActivity;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's main jobs, followed as a user does them from the first screens. The app's servers are
 * placeholder hosts: where a job needs an answer, the shared HTTP client answers it here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowsTest {

    private static final String ACCOUNT = "{\"authentication_token\":\"t-1\",\"first_name\":\"Ava\",\"last_name\":\"Ro\",\"username\":\"ava\","
            + "\"email\":\"ava@mail.example\",\"urlname\":\"ava\",\"avatar\":\"\",\"id\":5}";
    private static final String VOYAGES = "{\"voyages\":[{\"id\":41,\"name\":\"Kurdistan spring\",\"start_date\":\"2030-04-01\","
            + "\"end_date\":\"2030-04-10\",\"first_guide_sku\":\"erbil\",\"voyage_type\":\"default\",\"identifier\":\"KS-41\"}]}";
    private static final String TRIPS = "{\"trips\":[{\"id\":77,\"name\":\"Erbil weekend\",\"user_id\":5,\"start_date\":\"2030-04-02T00:00:00\","
            + "\"end_date\":\"2030-04-04T00:00:00\",\"visits\":[]}]}";

    @After
    public void dropAnswers() throws Exception {
        setClient(null);
    }

    @Test
    public void aLoginWithoutAStoredTripOpensTheTripLoader() throws Exception {
        answer(ACCOUNT);
        Itinerary.resetCurrent(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()));
        Activity login = logIn();
        assertEquals(LoadTripActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void aLoginThatReachesNoServerShowsTheErrorWhoseSettingsButtonOpensTheSettings() throws Exception {
        Activity login = logIn();
        assertNull(next(login));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(error.getWindow().getDecorView(), login.getString(R.string.You_are_not_connected_to_the_Internet)));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next(login).getAction());
    }

    @Test
    public void theVoyageLoaderListsTheVoyagesAndATapOpensTheVoyage() throws Exception {
        answer(VOYAGES);
        VoyageQueries.deleteAllVoyages(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()));
        Activity loader = start(new Intent(RuntimeEnvironment.getApplication(), GuideLoadVoyageActivity.class).putExtra("FORCE_DL", false));
        tapRow(loader, "Kurdistan spring");
        assertEquals(GuideVoyageActivity.class.getName(), next(loader).getComponent().getClassName());
    }

    @Test
    public void theVoyageShowsItsName() throws Exception {
        VoyageImporter.importVoyages(new JSONObject(VOYAGES), Robolectric.buildActivity(BaseMtripActivity.class).get());
        Activity voyage = start(new Intent(RuntimeEnvironment.getApplication(), GuideVoyageActivity.class));
        assertNotNull(find(voyage.getWindow().getDecorView(), "Kurdistan spring"));
    }

    @Test
    public void aTripChosenInTheTripLoaderOpensInTheTripScreen() throws Exception {
        answer(TRIPS);
        Activity loader = start(new Intent(RuntimeEnvironment.getApplication(), LoadTripActivity.class).putExtra("KY_PARENT_INTENT", new Intent()));
        tapRow(loader, "Erbil weekend");
        assertEquals(TripActivity.class.getName(), next(loader).getComponent().getClassName());
    }

    @Test
    public void aSubjectListShowsItsPlacesAndATapOpensThePlace() throws Exception {
        Screens.syncGuide();
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        ActivityLauncher.openGuideList(home, true, AddMode.values()[0], 9, 0);
        Intent open = next(home);
        assertEquals(GuideBrowserListActivity.class.getName(), open.getComponent().getClassName());
        Activity list = start(open);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerViewList);
        rows.getChildAt(0).performClick();
        settle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.addToTripBtn));
    }

    @Test
    public void theVoyageLoaderOpensTheSettings() throws Exception {
        Activity loader = start(new Intent(RuntimeEnvironment.getApplication(), GuideLoadVoyageActivity.class).putExtra("FORCE_DL", false));
        loader.findViewById(R.id.settingTv).performClick();
        settle();
        assertNotNull(((FragmentActivity) loader).getSupportFragmentManager().findFragmentByTag(AppSettingsDialog.class.toString()));
    }

    private Activity logIn() throws Exception {
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), TravelLoginActivity.class).putExtra("MODE_KEY", 44));
        ((EditText) login.findViewById(R.id.nameET)).setText("ava@mail.example");
        ((EditText) login.findViewById(R.id.couponET)).setText("secret12");
        login.findViewById(R.id.waitingValidationBtn).performClick();
        settle();
        return login;
    }

    /** The placeholder hosts answer with the given body, as the shared client's only server. */
    private static void answer(final String body) throws Exception {
        setClient(new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build()).build());
    }

    private static void setClient(OkHttpClient client) throws Exception {
        java.lang.reflect.Field field = HttpClientProvider.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(null, client);
    }
}
