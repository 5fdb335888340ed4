/*
 * Pages come from the cursor's rows. instantiateItem and destroyItem keep a position-to-fragment
 * map in step with the pages the pager holds. A closed or released cursor reads as zero pages.
 */
package com.velbevik.view.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pager with one fragment for each row of a cursor (a place's detail page for each place of a
 * list). The subclass makes the fragment of a row; the fragments on screen can be asked for by
 * position. The cursor stays its loader's: release() only lets it go.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    /**
     * Holds only pages currently instantiated; a position leaves the map when its page is
     * destroyed.
     */
    private final SparseArray<Fragment> liveFragments = new SparseArray<>();

    public CursorFragmentPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        this.cursor = cursor;
    }

    /**
     * @param cursor moved to the row of the page
     */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // Moves the shared cursor, so its current row is now this page's row; null for a position
        // past the end.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment restored from saved state without calling
        // getItem, so the map is filled here, where both cases pass.
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            liveFragments.put(position, (Fragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        liveFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * @return the fragment shown at this position, or null when it isn't made
     */
    public Fragment getFragment(int position) {
        return liveFragments.get(position);
    }

    public Object getItemAt(int position) {
        return getFragment(position);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Lets the cursor and the fragments go; the pager then has no page.
     */
    public void release() {
        // The cursor is not closed here; its owner closes it.
        cursor = null;
        liveFragments.clear();
    }
}
