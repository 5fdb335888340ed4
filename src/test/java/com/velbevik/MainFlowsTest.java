package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.GuideBundle;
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

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's main jobs, followed as a user does them from the first screens. The app's servers are
 * placeholder hosts: where a job needs an answer, the shared HTTP client answers it here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        syncGuide();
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

    private static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        return activity;
    }

    private static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper while the app's background work finishes. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void tapRow(Activity activity, String text) throws Exception {
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        settle();
    }

    private static View find(View view, String text) {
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

    /** A guide (one city, subject 9 with one place, 100) stored through the guide's own sync. */
    private void syncGuide() throws Exception {
        String main = entry("main.json", "{\"Guide\":{\"id\":7,\"name\":\"Erbil\",\"product_sku\":\"erbil\",\"filter_by_city\":1,"
                + "\"has_genius\":0,\"filter_by_city_area\":0,\"is_app\":1,\"subject_conf_id\":3,\"language_conf_id\":4,\"timestamp\":100,"
                + "\"City\":[{\"id\":11,\"name\":\"Erbil\",\"guide_id\":7,\"position\":1,"
                + "\"BoundingBox\":{\"id\":21,\"center_latitude\":36.19,\"center_longitude\":44.01,\"min_latitude\":36.1,\"max_latitude\":36.3,"
                + "\"min_longitude\":43.9,\"max_longitude\":44.1}}]}}");
        String languages = entry("language_conf.json", "{\"Language\":[{\"id\":1,\"code\":\"en\",\"name\":\"English\",\"position\":1}],"
                + "\"LanguageConfItem\":[{\"id\":1,\"language_conf_id\":4,\"language_id\":1}]}");
        String subjects = entry("subject_conf.json", "{\"SubjectConfItem\":[{\"id\":5,\"subject_conf_id\":3,\"subject_id\":9,\"position\":1}],"
                + "\"SubjectConfCategoryItem\":[{\"id\":6,\"subject_conf_id\":3,\"category_id\":2}]}");
        String subjectNames = entry("subject_conf_en.json", "{\"Subject\":[{\"id\":9,\"name\":\"Sights\",\"is_active\":0}],"
                + "\"Category\":[{\"id\":2,\"subject_id\":9,\"name\":\"Museums\"}]}");
        String pois = entry("city_main.json", "{\"Poi\":[{\"id\":100,\"name\":\"Citadel\",\"latitude\":36.19,\"longitude\":44.009,"
                + "\"city_id\":11,\"subject_id\":9,\"category_id\":2}]}");
        String poiNames = entry("city_en.json", "{\"PoiTranslation\":[{\"id\":500,\"lang\":\"en\",\"name\":\"Erbil Citadel\",\"poi_id\":100}]}");
        String index = "{\"timestamp\":100,\"main\":" + main + ",\"language_conf\":{\"id\":4,\"main\":" + languages + "},"
                + "\"subject_conf\":{\"id\":3,\"main\":" + subjects + ",\"languages\":{\"en\":" + subjectNames + "}},"
                + "\"cities\":{\"11\":{\"subjects\":{\"9\":{\"id\":40,\"main\":" + pois + ",\"languages\":{\"en\":" + poiNames + "}}}}}}";
        GuideDao dao = new GuideDao(CoreDataStack.getInstance(RuntimeEnvironment.getApplication()), folder.newFolder().getPath());
        GuideDao.MAPPER.readValue(index, GuideBundle.class).syncGuide(new String[]{"en"}, "erbil", "en", dao, null, false, false, true);
        assertEquals(0, dao.getSyncErrors());
    }

    private String entry(String name, String json) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return "{\"url\":\"" + file.toURI() + "\",\"timestamp\":100}";
    }
}
