package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.velbevik.handler.AppPaths;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Action 45556 of the auto-sync service: the shopping SDK's reply with its active airports is
 * handed to the service, which keeps the list in the GRAB_CONF file; a failed call (the SDK
 * hands over null) leaves no file, so the next action 45556 asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabAirportsSyncTest {

    private AutoSyncManadgerIntentService service;
    private File conf;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AutoSyncManadgerIntentService.class).create().get();
        conf = new File(AppPaths.getInstance(context).getGrabConfPath());
        conf.delete();
    }

    @Test
    public void theSdksAirportsAreKeptInTheConfFile() throws Exception {
        new AutoSyncResultProcedure(service).execute(new JSONObject("{\"airportIdents\":[\"ATL\",\"JFK\"],\"Error\":null}"));

        FileInputStream in = new FileInputStream(conf);
        assertEquals("[\"ATL\",\"JFK\"]", StringUtils.readStream(in));
    }

    @Test
    public void aFailedCallLeavesNoFile() throws Exception {
        new AutoSyncResultProcedure(service).execute(null);
        assertFalse(conf.exists());

        // a reply without airports writes nothing either
        new AutoSyncResultProcedure(service).execute(new JSONObject("{}"));
        assertFalse(conf.exists());
    }
}
