/*
 * Each page is a plain View built from the cursor row at its position, and it is added to and
 * removed from the pager's container directly. swapCursor calls onCursorChanged before
 * notifyDataSetChanged so column indexes are ready when pages are rebuilt.
 */
package com.velbevik.view.adapter;

import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager with one view for each row of a cursor, made by newView and filled by bindView; each page
 * view is tagged with its position (findViewWithTag(position) finds it). The cursor stays its
 * loader's.
 */
public abstract class CursorPagerAdapter extends PagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Called with each new cursor, to read its column indexes.
     */
    public abstract void onCursorChanged(Cursor cursor);

    public abstract View newView(Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Takes a new cursor and returns the old one, unclosed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // newCursor may be null, and onCursorChanged receives it as it is.
        onCursorChanged(newCursor);
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Leaves the cursor on this page's row for newView and bindView.
        cursor.moveToPosition(position);
        View view = newView(cursor, container);
        bindView(view, cursor);
        // The tag is an Integer, so findViewWithTag must be given an Integer position, not text.
        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Page views are made again after a change of cursor.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every page be destroyed and made again on notifyDataSetChanged, so a
        // new cursor's rows replace the old views.
        return POSITION_NONE;
    }
}
