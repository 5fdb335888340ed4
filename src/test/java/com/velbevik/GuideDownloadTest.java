package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.freshInstall;
import static com.velbevik.Screens.launch;
import static com.velbevik.Screens.logIn;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.runServices;
import static com.velbevik.Screens.settle;
import static com.velbevik.Screens.start;
import static com.velbevik.Screens.tapRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.view.guide.GuideActivity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * A voyage opened from the voyage loader downloads its guide from the servers' stand-in through the
 * app's download queue, and its destination's guide button opens the guide home on the city, whose
 * places show their pictures. Once the second voyage's guide is held too, the guide home's "Other
 * guides" lists it, each guide's lists hold its own places, and a geofence alert lists the places of
 * both. The second voyage's guide downloads whole on a new install too.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuideDownloadTest {

    /** The tests after these reach no server, as before the stand-in started. */
    @AfterClass
    public static void leaveTheProxy() {
        StandIn.stop();
    }

    @Test
    public void aNewInstallWhoseFirstVoyageIsZagrosAutumnStoresDuhoksPlacesAndItsGuideButtonOpensThem() throws Exception {
        // Each test calls freshInstall itself instead of relying on what the test before left
        // behind.
        freshInstall();
        logIn("ava@mail.example", "secret12");
        Activity loader = launch();
        tapRow(loader, "Zagros autumn");
        // start(next(loader)) starts the intent that tapping the row fired, so the voyage screen
        // is the one the loader chose.
        Activity voyage = start(next(loader));
        // Lets the voyage's own loading finish before the guide button is pressed.
        runServices();

        voyage.findViewById(R.id.guideRL).performClick();
        settle();
        // The intent is taken now, but the activity is started only after the files are checked.
        Intent open = next(voyage);
        runServices();
        // the guide is whole, so the tap leaves no download to run
        assertTrue(ContentDownloader.getGuideFileStatus(RuntimeEnvironment.getApplication(), "duhok", false, 7001, false, true).isAllFilesPresent());
        Activity home = start(open);
        tapRow(home, "Sights");
        Activity sights = start(next(home));
        // Both places belong to Duhok's guide, which shows the first voyage's import stored its
        // places.
        assertNotNull(find(sights, "Duhok Dam"));
        assertNotNull(find(sights, "Duhok Bazaar"));
    }

    @Test
    public void aVoyagesGuideDownloadsEveryPartAndItsGuideButtonOpensTheCity() throws Exception {
        freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.getInstance(app);
        // nothing of the guide is on the device yet
        db.execSql("DELETE FROM ZDATADOWNLOAD");
        logIn("ava@mail.example", "secret12");
        Activity loader = launch();
        tapRow(loader, "Kurdistan spring");
        Activity voyage = start(next(loader));
        // the voyage's details (get_voyage), then the download queue that their import starts
        runServices();

        // the guide button opens the guide home and, the guide missing what its content named (its
        // map package, the zones' routing files), runs the queue again for them
        voyage.findViewById(R.id.guideRL).performClick();
        settle();
        Intent open = next(voyage);
        // The button must lead to GuideActivity even while parts of the guide are still missing.
        assertEquals(GuideActivity.class.getName(), open.getComponent().getClassName());
        runServices();

        // every file that the queue looks for is there, and what it fetched along the way is stored
        GuideFileStatus status = ContentDownloader.getGuideFileStatus(app, "kurdistan", false, 7001, false, true);
        assertTrue(status.isAllFilesPresent() && status.guideDataExist);
        // The English weather cache for kurdistan must exist as a file.
        assertTrue(new File(AppPaths.getInstance(app).getWeatherCachePath("kurdistan_weather_en")).isFile());
        // ZTRIP must hold rows with ZIDSHARE 801 and 802 after the download.
        assertTrue(db.exists("ZTRIP", "ZIDSHARE=801") && db.exists("ZTRIP", "ZIDSHARE=802"));

        Activity home = start(open);
        assertNotNull(find(home, "Sights"));
        assertNotNull(find(home, "Eat and drink"));
        tapRow(home, "Sights");
        Activity sights = start(next(home));
        assertNotNull(find(sights, "Erbil Citadel"));
        assertNotNull(find(sights, "Jalil Khayat Mosque"));

        // a place opened from the list shows its picture, and over it its name
        tapRow(sights, "Erbil Citadel");
        // The place opens in a dialog rather than an activity, so its header is looked up in the
        // latest dialog.
        assertNotNull(find(ShadowDialog.getLatestDialog().findViewById(R.id.poiHeaderLL), "Erbil Citadel"));
    }

    @Test
    public void onceBothGuidesAreHeldOtherGuidesListsTheOtherAndEachGuideListsItsOwnPlaces() throws Exception {
        freshInstall();
        // syncGuide stores a guide before the voyage's guide arrives; the home opened below shows
        // that first guide, with Erbil's places.
        Screens.syncGuide();
        // the second voyage's guide comes with the voyage
        logIn("ava@mail.example", "secret12");
        Activity loader = launch();
        tapRow(loader, "Zagros autumn");
        Activity voyage = start(next(loader));
        runServices();

        // Opened with no extras, the home shows the guide that syncGuide stored, as the asserts
        // below show.
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        home.findViewById(R.id.otherGuidesBtn).performClick();
        settle();
        // The Other guides button fires an intent whose data_web_view_key extra holds the page's
        // HTML; the page doubles as the assertion message, so a failure prints it.
        String page = next(home).getStringExtra("data_web_view_key");
        assertTrue(page, page.contains("<p>Duhok<a href=\"https://play.google.com/store/apps/details?id=com.velbevik.duhok\">"));
        tapRow(home, "Sights");
        Activity sights = start(next(home));
        assertNotNull(find(sights, "Erbil Citadel"));
        // Checks that the second guide's places don't leak into this guide's lists.
        assertNull(find(sights, "Duhok Dam"));
        // an alert entering a place of each guide opens a list of both
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // findRowId turns the ids 100 and 200 into ZPOI row ids before enter receives them.
        Screens.enter(db.findRowId(100, "ZPOI"), db.findRowId(200, "ZPOI"));
        // The alert is looked up by its notification id, and its contentIntent's saved intent is
        // started the way a tap would start it.
        Notification alert = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(900011);
        Activity alerted = start(shadowOf(alert.contentIntent).getSavedIntent());
        assertNotNull(find(alerted, "Erbil Citadel"));
        assertNotNull(find(alerted, "Duhok Dam"));

        // the voyage's guide button opens Duhok's guide, whose lists hold its own places
        voyage.findViewById(R.id.guideRL).performClick();
        settle();
        Activity duhok = start(next(voyage));
        tapRow(duhok, "Sights");
        sights = start(next(duhok));
        assertNotNull(find(sights, "Duhok Dam"));
        // The mirror of the earlier check: Duhok's lists leave Erbil's places out.
        assertNull(find(sights, "Erbil Citadel"));
    }
}
