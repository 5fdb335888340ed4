/*
 * Shows the postcard layout in the startBackgroundServices hook after the base class has run, and
 * logs a Postcard view each time it does.
 */
package com.velbevik.view.postcard;

import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.view.BaseMtripActivity;

/**
 * Postcard editor for a picture of the travel journal (PostCardFragment; extras ID_POI_KEY,
 * MODE_KEY and file_name_key, the picture). It is opened over the journal album, so back simply
 * returns there, unlike PostCardActivity, which starts its parent intent again.
 */
public class PostCardJournalActivity extends BaseMtripActivity {

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        AnalyticsEvents.logActivityView("Postcard");
        setContentView(R.layout.guide_post_card_activity);
    }

    @Override
    public final void onBackRequested() {
        // Finishes without setting a result, so a caller that asked for one gets the default
        // canceled result.
        finish();
    }
}
