/*
 * Reuses the post card picture chooser as it stands, changing only the layout it shows and
 * switching its keep option off.
 */
package com.velbevik.view;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.postcard.DialogChangePicturePostCardActivity;

/**
 * Chooses a new picture for a place (ID_POI_KEY): from the album (81) or the camera (84). The
 * picture's Uri goes back to the caller as the result data (request 83). There is no "keep" button:
 * the place's own picture is the one being replaced.
 */
public class DialogChangePicturePoiActivity extends DialogChangePicturePostCardActivity {

    @Override
    public int getLayoutId() {
        // Layout shown in place of the post card chooser's own.
        return R.layout.dialog_change_picture_poi_activity;
    }

    @Override
    public boolean isKeepButtonAllowed() {
        return false;
    }
}
