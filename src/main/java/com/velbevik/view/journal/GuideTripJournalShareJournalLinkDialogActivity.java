/*
 * Dialog-style screen offering to share the journal link by mail or Facebook. Mail sharing goes
 * through PictureShareHelper with the journal data source and the database. Facebook sharing goes
 * through the base class under request 311. Cancel, back, or a tap on the root's first child
 * closes the screen.
 */
package com.velbevik.view.journal;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.view.BaseFacebookActivity;

public class GuideTripJournalShareJournalLinkDialogActivity extends BaseFacebookActivity {
    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        setContentView(R.layout.guide_trip_journal_share_journal_link_dialog);
        findViewById(R.id.shareByMailBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PictureShareHelper.shareJournalLink(GuideTripJournalShareJournalLinkDialogActivity.this, getOrCreateDao(), DatabaseManager.getInstance(getApplicationContext()));
            }
        });
        findViewById(R.id.shareByFacebookBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                requestFacebookShare(311);
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackRequested();
            }
        });
        ((ViewGroup) findViewById(16908290)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackRequested();
            }
        });
    }

    @Override
    public final void onBackRequested() {
        setResult(-1);
        finish();
    }

    @Override
    public final void onLocationResult(int action, int requestId, Location location) {
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }
}
