/*
 * Shows a screen whose only content is a text handed in by the launching intent, and closes on
 * back. The layout is set and the text filled when the base class starts background services.
 */
package com.velbevik.view.travel;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.view.BaseMtripActivity;

public class GuideAboutYourVoyageActivity extends BaseMtripActivity {

    @Override
    public final void onBackRequested() {
        finish();
    }

    @Override
    public final void onLocationResult(int requestingActivity, int resultCode, Location locationResult) {

    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        setContentView(R.layout.guide_about_your_voyage);

        AnalyticsEvents.logActivityView("About travel");

        TextView description = (TextView) findViewById(R.id.descriptionTV);
        // The text comes from the "KY_TEXT" extra; when the intent lacks it, getStringExtra
        // returns null and the view shows no text.
        description.setText(getIntent().getStringExtra("KY_TEXT"));
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }
}
