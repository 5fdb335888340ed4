/*
 * Routes loader results for a trip map screen: the loader id decides whether a cursor fills the
 * banner gallery or the map fragment, and gallery loads trigger a fresh map load. The map fragment
 * is fetched by tag or created, attached synchronously and returned to the base class.
 * isExtraEnabled moves the gallery to the item for a given id.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.fragment.map.mapview.TripMapFragment;

public class TripMapActivity extends BaseTripMapActivity {

    private static final String CURRENT_FRAGMENT_MAP_TAG = "CURRENT_FRAGMENT_MAP";

    @Override
    public void onLoadFinished(Loader loader, final Object data) {
        // The data must be a Cursor, because the cast is unchecked.
        onCursorReady(loader, (Cursor) data);
    }

    @Override
    public final void onCursorReady(Loader loader, Cursor data) {
        if (isFinishing()) {
            return;
        }

        // Loaders 0 and 3 fill the banner gallery, then restart loader 4 so the map is reloaded
        // from the same data; ids not listed are ignored.
        switch (loader.getId()) {
            case 0:
                showCursor(data);
                getSupportLoaderManager().restartLoader(4, null, this);
                break;
            case 3:
                showCursorAndReset(data);
                getSupportLoaderManager().restartLoader(4, null, this);
                break;
            case 4:
                // Repeats the finishing check so the map is never bound once the activity is
                // closing.
                if (isFinishing()) {
                    return;
                }
                mapFragment.updateCursor(data);
                break;
        }
    }

    @Override
    protected final MapFragment2 createMapFragment() {
        // Reusing a fragment found by its tag avoids adding a second map when the manager already
        // holds one.
        Fragment mf = getSupportFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_MAP_TAG);
        if (mf == null) {
            getApplicationContext();
            mf = new TripMapFragment();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adding a fragment that is already added throws, so an existing one is only shown.
        if (!mf.isAdded()) {
            ft.add(R.id.map_fragment_container, mf, CURRENT_FRAGMENT_MAP_TAG);
        } else {
            ft.show(mf);
        }
        ft.commit();
        // Runs the commit now so the fragment is attached before it is returned.
        getSupportFragmentManager().executePendingTransactions();

        return (MapFragment2) mf;
    }

   @Override
    public final boolean isExtraEnabled(int position) {
        if (isFinishing()) {
            return false;
        }
        // The argument is treated as an item id and mapped to an adapter position; an id with no
        // match gives a negative p, the selection stays as it is, and true is still returned.
        final int p = ((PoiListAdapter) bannerGallery.getAdapter()).getPositionForId(position);
        if (p >= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    suppressSelection = true;
                    bannerGallery.setSelection(p);
                }
            });
        }
        return true;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.trip_map_activity;
    }
}
