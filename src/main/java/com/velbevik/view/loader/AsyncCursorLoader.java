/*
 * Keeps the last delivered result and owns the cursor inside it: deliverResult swaps the cache and
 * closes the cursor it displaces, and onStartLoading redelivers the cache before any reload.
 * onCanceled and onReset close results that will not be shown. close handles a bare Cursor or a
 * CursorDataLoader.Result and ignores any other object.
 */
package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader whose subclass queries in loadInBackground, off the UI thread. When the result is a
 * cursor, the loader owns it: it keeps the last one to give it again on restart, and closes it when
 * a newer one arrives, when the load is cancelled and when the loader is reset.
 * The type parameter is left open because the subclasses declare loadInBackground as returning
 * Object or Cursor, and their hosts take the loader as a Loader of Cursor.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AsyncCursorLoader extends AsyncTaskLoader {

    private Object result;

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object data) {
        // A reset loader has no host any more, so the arriving cursor is closed at once.
        if (isReset()) {
            close(data);
            return;
        }
        Object old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the host holds the new one, and never when the cache
        // is delivered again from onStartLoading.
        if (old != null && old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        close(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        close(result);
        result = null;
    }

    private static void close(Object data) {
        Cursor cursor = data instanceof CursorDataLoader.Result ? ((CursorDataLoader.Result) data).cursor
                : data instanceof Cursor ? (Cursor) data : null;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
