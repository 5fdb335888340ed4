package com.velbevik.view.map;

import android.view.View;

/**
 * The owner reference is kept but the click goes to a static handler.
 */
final class MapViewClickListener implements View.OnClickListener {

    private final BaseMapFragment owner;

    public MapViewClickListener(BaseMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        BaseMapFragment.handleMapClick();
    }
}
