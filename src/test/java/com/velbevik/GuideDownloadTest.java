package com.velbevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.guide.GuideActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/**
 * A voyage's guide downloads through the app's download queue from the servers' stand-in, and
 * the guide home then shows the city.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {

    private static final String VOYAGES = "{\"voyages\":[{\"id\":41,\"name\":\"Kurdistan spring\",\"start_date\":\"2030-04-01\","
            + "\"end_date\":\"2030-04-10\",\"first_guide_sku\":\"erbil\",\"voyage_type\":\"default\"}]}";
    private static final String DETAILS = "{\"voyage\":{\"id\":41,\"voyage_type\":\"default\",\"voyage_items\":["
            + "{\"destinations\":{\"id\":7001,\"name\":\"Erbil\",\"guide_id\":7,\"guide_name\":\"Erbil\",\"guide_sku\":\"erbil\","
            + "\"start_date\":\"2030-04-01T00:00:00\",\"end_date\":\"2030-04-05T00:00:00\"}}]}}";

    /** The tests after these reach no server, as before the stand-in started. */
    @AfterClass
    public static void leaveTheProxy() {
        StandIn.stop();
    }

    @Test
    public void aVoyagesGuideDownloadsEveryPartAndItsHomeShowsTheCity() throws Exception {
        StandIn.start().reset();
        Context app = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.getInstance(app);
        // nothing of the guide is on the device yet
        db.execSql("DELETE FROM ZDATADOWNLOAD");
        VoyageImporter.importVoyages(new JSONObject(VOYAGES), Robolectric.buildActivity(BaseMtripActivity.class).get());
        VoyageImporter.saveVoyageDetails(db, new JSONObject(DETAILS), 41, true, null);

        // as the importer starts it after a voyage's details; the second time (the next sync of the
        // voyage) fetches what the content named (its map package, the zones' routing files, the
        // product picture)
        download(app);
        download(app);

        // every file that the queue looks for is there, and what it fetched along the way is stored
        GuideFileStatus status = ContentDownloader.getGuideFileStatus(app, "erbil", false, 7001, false, true);
        assertTrue(status.isAllFilesPresent() && status.guideDataExist);
        assertTrue(new File(AppPaths.getInstance(app).getWeatherCachePath("erbil_weather_en")).isFile());
        assertTrue(db.exists("ZTRIP", "ZIDSHARE=801") && db.exists("ZTRIP", "ZIDSHARE=802"));

        Activity home = Screens.start(new Intent(app, GuideActivity.class));
        assertNotNull(Screens.find(home, "Sights"));
        assertNotNull(Screens.find(home, "Eat and drink"));
        Screens.tapRow(home, "Sights");
        Activity sights = Screens.start(Screens.next(home));
        assertNotNull(Screens.find(sights, "Erbil Citadel"));
        assertNotNull(Screens.find(sights, "Jalil Khayat Mosque"));
    }

    /** Runs the download queue as the importer starts it after a voyage's details. */
    private static void download(Context app) throws Exception {
        DownloadStarter.startImport(app, true);
        Intent download = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<DownloadManadgerCTIntentService> queue = Robolectric.buildService(DownloadManadgerCTIntentService.class, download)
                .create().startCommand(0, 1);
        for (int i = 0; i < 1200 && !Shadows.shadowOf(queue.get()).isStoppedBySelf(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        queue.destroy();
    }
}
