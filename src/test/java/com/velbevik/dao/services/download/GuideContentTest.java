/*
 * Before each test it starts and resets StandIn, clears ZDATADOWNLOAD so no file counts as already
 * stored, and imports the guide "kurdistan" in English from the app's import directory. The first
 * test reads places back through Poi and checks opening hours, price text and a tag query. The
 * second deletes the map package and a graphic and checks that getGuideFileStatus reports them
 * missing. It then runs DownloadTasks.downloadGuideData and expects the guide data reported
 * present while the extra data is still missing. StandIn.stop runs once after all tests.
 */
package com.velbevik.dao.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.common.DateUtils;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.model.Poi;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * The stand-in's guide content as the app stores it: the hours, prices and tags of its places are
 * what their readers find, and the download queue looks for the map packages and graphics that the
 * content names.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideContentTest {

    private Context context;
    private DatabaseManager db;

    @Before
    public void importGuide() throws Exception {
        StandIn.start().reset();
        context = RuntimeEnvironment.getApplication();
        db = DatabaseManager.getInstance(context);
        db.execSql("DELETE FROM ZDATADOWNLOAD");
        assertTrue(CoreDataStack.getInstance(context).importContent(new String[]{"en"}, "kurdistan",
                AppPaths.getInstance(context).getImportDir(), null, false, true, false));
    }

    /**
     * Maps the place's id to its ZPOI row id and loads the place from that row; the ids are those
     * of the imported content.
     */
    private Poi place(int id) {
        return Poi.findById(db.findRowId(id, "ZPOI"), db);
    }

    /**
     * Builds a local time on the given day of the month at the given hour, with minutes at zero.
     * clear() first drops the seconds and milliseconds that getInstance carries from now, so equal
     * arguments always give equal dates.
     */
    private static Date day(int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, dayOfMonth, hour, 0);
        return c.getTime();
    }

    @AfterClass
    public static void leaveTheProxy() {
        StandIn.stop();
    }

    @Test
    public void theHoursPricesAndTagsOfThePlacesAreWhatTheirReadersFind() {
        // the textile museum opens Saturday to Thursday, 9:00 to 15:30
        Poi museum = place(101);
        assertTrue(museum.isOpen(day(4, 10), db));                        // a Monday
        // With DateUtils.EVENING as the third argument, the same morning moment is reported
        // closed.
        assertFalse(museum.isOpen(day(4, 10), db, DateUtils.EVENING));
        assertFalse(museum.isOpen(day(8, 10), db));                       // a Friday

        String prices = place(100).buildInfo(db, context);
        // The label, the amount and the payment place must all be in buildInfo's text; the whole
        // text is the failure message.
        assertTrue(prices, prices.contains("Adult") && prices.contains("5000") && prices.contains("at the gate"));

        // only the bazaar has the tag "Shopping"
        Cursor shopping = Poi.queryPage(db, null, 9, 2, null, null, true);
        try {
            assertEquals(1, shopping.getCount());
            shopping.moveToFirst();
            assertEquals("Qaysari Bazaar", shopping.getString(shopping.getColumnIndex("ZA_ZNAME")));
        } finally {
            shopping.close();
        }
    }

    @Test
    public void theQueueLooksForTheMapPackagesAndGraphicsThatTheContentNames() {
        AppPaths paths = AppPaths.getInstance(context);
        // Both files are deleted first, so the status reflects a device without them whatever an
        // earlier run downloaded.
        new File(paths.getMapFilePath("kurdistan.map")).delete();
        new File(paths.getGraphicsDir(), "kurdistan_metro.png").delete();
        GuideFileStatus status = ContentDownloader.getGuideFileStatus(context, "kurdistan", false, -1, false, false);
        assertFalse(status.guideDataExist);
        assertFalse(status.extraDataExist);

        // isReady always returns true, so nothing stops the download.
        SyncCallback running = new SyncCallback() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void onDataReady(int[] id, String city, GuideFileStatus result) {
            }
        };
        // downloadGuideData must report success and leave a non-empty map file.
        assertTrue(DownloadTasks.downloadGuideData(status, running, db));
        assertTrue(new File(paths.getMapFilePath("kurdistan.map")).length() > 0);
        status = ContentDownloader.getGuideFileStatus(context, "kurdistan", false, -1, false, false);
        assertTrue(status.guideDataExist);
        // Only the guide data flag turns true; extraDataExist is expected to stay false after this
        // call.
        assertFalse(status.extraDataExist);
    }
}
