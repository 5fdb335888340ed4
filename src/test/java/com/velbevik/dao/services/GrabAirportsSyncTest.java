/*
 * Drives the auto-sync service under Robolectric. The first test calls onHandleIntent with action
 * 45556, then polls until the file at getGrabConfPath appears and compares its content. The second
 * test runs AutoSyncResultProcedure directly with null and with an empty JSON object and expects
 * no file. The file is deleted before each test, so its existence shows only what that test's run
 * wrote.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.velbevik.handler.AppPaths;
import com.velbevik.tools.StringUtils;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.GrabStyles;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/**
 * Action 45556 of the auto-sync service: the shopping SDK asks its server (the servers' stand-in)
 * for its active airports and hands the reply to the service, which keeps the list in the GRAB_CONF
 * file; a failed call (the SDK hands over null) leaves no file, so the next action 45556 asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabAirportsSyncTest {

    private AutoSyncManadgerIntentService service;
    private File conf;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric builds and creates the service, and the tests call its methods directly on
        // the test thread.
        service = Robolectric.buildService(AutoSyncManadgerIntentService.class).create().get();
        conf = new File(AppPaths.getInstance(context).getGrabConfPath());
        conf.delete();
    }

    @Test
    public void theSdksActiveAirportsAreKeptInTheConfFile() throws Exception {
        StandIn.start().reset();
        // the host's part: the SDK is started before the app asks it anything
        Grab.initialize(RuntimeEnvironment.getApplication(), "partner", new GrabStyles(), new Grab.OnInitalizeCompleteListener() {
            @Override
            public void onInitalizeComplete() {
            }
        });

        service.onHandleIntent(new Intent().putExtra("action", 45556));
        // The reply arrives asynchronously, so the test runs the main looper's pending tasks and
        // sleeps 20 ms in turn, at most 500 times (about 10 seconds), and stops as soon as the
        // file exists. If it never appears, the FileInputStream below throws and the test fails.
        for (int i = 0; i < 500 && !conf.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        FileInputStream in = new FileInputStream(conf);
        // The file must hold exactly this JSON array, with the codes in this order.
        assertEquals("[\"EBL\",\"ISU\"]", StringUtils.readStream(in));
    }

    @Test
    public void aFailedCallLeavesNoFile() throws Exception {
        // The procedure is run on its own, without the SDK or the looper, so only its handling of
        // the reply is tested.
        new AutoSyncResultProcedure(service).execute(null);
        assertFalse(conf.exists());

        // a reply without airports writes nothing either
        new AutoSyncResultProcedure(service).execute(new JSONObject("{}"));
        assertFalse(conf.exists());
    }
}
