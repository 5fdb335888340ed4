/*
 * Skobbler map page that supplies only its layout, map_view_sk_new, and the screen name "Map"; all
 * other behaviour comes from its base class.
 */
package com.velbevik.view.fragment.map;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.view.map.BaseMapFragment;

/**
 * The map page of the guide's home (GuideD1Activity): the guide's region on the Skobbler map,
 * with the markers of its POIs, loaded for the part of the map on screen.
 */
public class MapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

    @Override
    protected int getLayoutResId() {
        return R.layout.map_view_sk_new;
    }

    @Override
    protected String getScreenName() {
        return "Map";
    }
}
