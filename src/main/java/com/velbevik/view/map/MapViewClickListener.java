package com.velbevik.view.map;

import android.view.View;

/**
 * Passes a click on the map's balloon to its fragment.
 */
final class MapViewClickListener implements View.OnClickListener {

    private final BaseMapFragment owner;

    public MapViewClickListener(BaseMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.handleMapClick();
    }
}
