/*
 * Runs the path from the home guide screen to a place's postcard. The guide data is synced,
 * GuideActivity is started, the place's row id is looked up, and ActivityLauncher.openPostCard is
 * asked to open the card. The activity that call requested from home is then started and searched
 * for the place's name.
 */
package com.velbevik.view.postcard;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookInitProvider;
import com.velbevik.ActivityLauncher;
import com.velbevik.Screens;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.session.AppSession;
import com.velbevik.view.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A place's postcard opens on the place: its Facebook button asks the Facebook SDK, which the
 * manifest starts through the SDK's init provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PostCardTest {

    @Test
    public void aPlacesPostcardOpensOnThePlace() throws Exception {
        // Robolectric starts no provider of the manifest; a device starts each one with the app
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The sync comes first, before any screen starts and before the place lookup below.
        Screens.syncGuide();
        Activity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));

        // as the place's postcard button opens it
        int place = DatabaseManager.getInstance(home).findRowId(100, "ZPOI");
        // The home activity serves both as the context and as the source of the current intent;
        // Screens.next(home) then picks up the activity this call asked home to start.
        ActivityLauncher.openPostCard(place, home, AppSession.getInstance().pictureSource, home.getIntent());
        Activity postcard = Screens.start(Screens.next(home));
        // The place's name must appear somewhere in the postcard's views.
        assertNotNull(Screens.find(postcard, "Erbil Citadel"));
    }
}
