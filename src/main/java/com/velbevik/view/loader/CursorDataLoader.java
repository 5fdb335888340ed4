/*
 * Pairs a loaded cursor with the trip read alongside it, so one background load can hand both to
 * the host while AsyncCursorLoader still closes the cursor.
 */
package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;

/**
 * AsyncCursorLoader whose result is a Result: a cursor together with an object read with it. The
 * result's cursor is closed like a loaded cursor.
 */
public abstract class CursorDataLoader extends AsyncCursorLoader {

    /**
     * A cursor and the object that it belongs to (the trip whose rows it holds).
     */
    public static final class Result<T> {
        public final Cursor cursor;
        public final T voyage;

        public Result(Cursor cursor, T voyage) {
            this.cursor = cursor;
            this.voyage = voyage;
        }

        public int getCount() {
            // A null or already closed cursor counts as zero rows instead of throwing.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }
    }

    public CursorDataLoader(Context context) {
        super(context);
    }
}
