/*
 * Shows the postcard layout and logs an analytics view, and registers no location receiver. Back
 * starts the parent intent passed in the "KY_PARENT_INTENT" extra. If that step fails, it logs the
 * exception and opens the guide activity.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.view.BaseMtripActivity;

public class PostCardActivity extends BaseMtripActivity {

	@Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        AnalyticsEvents.logActivityView("Postcard");
        // The sync-pending flag is set from stored preferences before the layout is inflated.
        setSyncPending(this.loadPreferences().syncPending);
        setContentView(R.layout.guide_post_card_activity);
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }
    
	@Override
	public final void onLocationResult(int resultCode, int errorCode, Location location) {
		
	}

	@Override
	public final void onBackRequested() {
		try{
			// Any exception while reading or starting the parent intent goes to the catch below.
			final Intent intent = getIntent().getParcelableExtra("KY_PARENT_INTENT");
	        startActivity(intent);
	        // This activity finishes only after the parent intent starts; the fallback path does
	        // not call finish.
	        finish();
		} catch(Exception ex){
			AppUtils.logException(ex, false);
			ActivityLauncher.openGuideActivity(this);
		}		
	}

}
