package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.GuideBundle;
import com.velbevik.model.Itinerary;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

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

    /** The row of a list that holds the view. */
    public static View rowOf(View view) {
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

    /** The app as a new user has it (no account, voyage or trip stored), its servers' stand-in answering anew. */
    public static void freshInstall() throws Exception {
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
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** The screen that the launcher opens now. */
    public static Activity launch() throws Exception {
        return start(next(start(new Intent(RuntimeEnvironment.getApplication(), GuideContainerSplashScreenActivity.class))));
    }

    /** Logs in on the travel login that the launcher opens; returns that screen. */
    public static Activity logIn(String email, String password) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.nameET)).setText(email);
        ((EditText) login.findViewById(R.id.couponET)).setText(password);
        login.findViewById(R.id.waitingValidationBtn).performClick();
        settle();
        return login;
    }

    /** Runs each service that the app started, as the system would, until none is left. */
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            Method handle = null;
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

    /** The shown text view that holds the text, scrolling the screen's lists through their rows. */
    public static View findInLists(View root, String text) throws Exception {
        View found = find(root, text);
        if (found == null && root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; found == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                found = find(list, text);
            }
        }
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = findInLists(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /**
     * A guide (one city, subject 9 with its places 100 and 101 in two categories, sorted by name
     * downwards) stored through the guide's own sync.
     */
    public static void syncGuide(File folder) throws Exception {
        String main = entry(folder, "main.json", "{\"Guide\":{\"id\":7,\"name\":\"Erbil\",\"product_sku\":\"erbil\",\"filter_by_city\":1,"
                + "\"has_genius\":0,\"filter_by_city_area\":0,\"is_app\":1,\"subject_conf_id\":3,\"language_conf_id\":4,\"timestamp\":100,"
                + "\"City\":[{\"id\":11,\"name\":\"Erbil\",\"guide_id\":7,\"position\":1,"
                + "\"BoundingBox\":{\"id\":21,\"center_latitude\":36.19,\"center_longitude\":44.01,\"min_latitude\":36.1,\"max_latitude\":36.3,"
                + "\"min_longitude\":43.9,\"max_longitude\":44.1}}]}}");
        String languages = entry(folder, "language_conf.json", "{\"Language\":[{\"id\":1,\"code\":\"en\",\"name\":\"English\",\"position\":1}],"
                + "\"LanguageConfItem\":[{\"id\":1,\"language_conf_id\":4,\"language_id\":1}]}");
        String subjects = entry(folder, "subject_conf.json", "{\"SubjectConfItem\":[{\"id\":5,\"subject_conf_id\":3,\"subject_id\":9,\"position\":1}],"
                + "\"SubjectConfCategoryItem\":[{\"id\":6,\"subject_conf_id\":3,\"category_id\":2},{\"id\":7,\"subject_conf_id\":3,\"category_id\":3}]}");
        String subjectNames = entry(folder, "subject_conf_en.json", "{\"Subject\":[{\"id\":9,\"name\":\"Sights\",\"is_active\":1,\"sort_key_conf_id\":8}],"
                + "\"Category\":[{\"id\":2,\"subject_id\":9,\"name\":\"Museums\"},{\"id\":3,\"subject_id\":9,\"name\":\"Markets\"}]}");
        String sortItems = entry(folder, "sort_conf.json", "{\"SortKeyConfItem\":[{\"id\":1,\"sort_key_conf_id\":8,\"sort_key_id\":2,\"ascend\":0}]}");
        String sortNames = entry(folder, "sort_en.json", "{\"SortKey\":[{\"id\":2,\"name\":\"Name\",\"sort_key\":\"name\"}]}");
        String pois = entry(folder, "city_main.json", "{\"Poi\":[{\"id\":100,\"name\":\"Citadel\",\"latitude\":36.19,\"longitude\":44.009,"
                + "\"city_id\":11,\"subject_id\":9,\"category_id\":2,\"rating\":4,\"number_of_votes\":3},{\"id\":101,\"name\":\"Bazaar\","
                + "\"latitude\":36.191,\"longitude\":44.011,\"city_id\":11,\"subject_id\":9,\"category_id\":3}]}");
        String poiNames = entry(folder, "city_en.json", "{\"PoiTranslation\":[{\"id\":500,\"lang\":\"en\",\"name\":\"Erbil Citadel\",\"poi_id\":100},"
                + "{\"id\":501,\"lang\":\"en\",\"name\":\"Erbil Bazaar\",\"poi_id\":101}]}");
        String index = "{\"timestamp\":100,\"main\":" + main + ",\"language_conf\":{\"id\":4,\"main\":" + languages + "},"
                + "\"subject_conf\":{\"id\":3,\"main\":" + subjects + ",\"languages\":{\"en\":" + subjectNames + "}},"
                + "\"sort_key_conf\":[{\"id\":8,\"main\":" + sortItems + ",\"languages\":{\"en\":" + sortNames + "}}],"
                + "\"cities\":{\"11\":{\"subjects\":{\"9\":{\"id\":40,\"main\":" + pois + ",\"languages\":{\"en\":" + poiNames + "}}}}}}";
        GuideDao dao = new GuideDao(CoreDataStack.getInstance(RuntimeEnvironment.getApplication()), folder.getPath());
        GuideDao.MAPPER.readValue(index, GuideBundle.class).syncGuide(new String[]{"en"}, "erbil", "en", dao, null, false, false, true);
        assertEquals(0, dao.getSyncErrors());
    }

    private static String entry(File folder, String name, String json) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return "{\"url\":\"" + file.toURI() + "\",\"timestamp\":100}";
    }
}
