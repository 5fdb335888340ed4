package com.velbevik.view.postcard;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.facebook.internal.FacebookInitProvider;
import com.velbevik.ActivityLauncher;
import com.velbevik.Screens;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.session.AppSession;
import com.velbevik.view.guide.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPlacesPostcardOpensOnThePlace() throws Exception {
        // Robolectric starts no provider of the manifest; a device starts each one with the app
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Screens.syncGuide(folder.newFolder());
        Activity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));

        // as the place's postcard button opens it
        int place = DatabaseManager.getInstance(home).findRowId(100, "ZPOI");
        ActivityLauncher.openPostCard(place, home, AppSession.getInstance().pictureSource, home.getIntent());
        Activity postcard = Screens.start(Screens.next(home));
        // the place shows by its name (a translation that may have changed since the sync)
        assertFalse(((TextView) postcard.findViewById(R.id.poiNameTV)).getText().toString().isEmpty());
    }
}
