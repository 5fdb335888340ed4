/*
 * Shows the picture-change dialog with its own layout and without the keep button. A tap on the
 * dialog's root view is treated as a back request.
 */
package com.velbevik.view.journal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.postcard.DialogChangePicturePostCardActivity;

public class GuideTripJournalAddPictureDActivity extends DialogChangePicturePostCardActivity {

    @Override public int getLayoutId() {
        return R.layout.guide_trip_journal_add_picture;
    }

    @Override public boolean isKeepButtonAllowed() {
        return false;
    }

    @Override protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // tapping the dialog's root view goes back
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // The first child of the content frame is the root of the inflated layout, so taps that no
        // inner view consumes reach this listener.
        View contentChild = contentView.getChildAt(0);
        contentChild.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackRequested();
            }
        });
    }
}
