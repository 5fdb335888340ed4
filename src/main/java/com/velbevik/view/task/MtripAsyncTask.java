/*
 * Wraps one private AsyncTask, Worker, whose callbacks forward to the overridable methods of the
 * outer object. Because Worker is created together with the object, each MtripAsyncTask runs at
 * most once, as AsyncTask rejects a second execute.
 */
package com.velbevik.view.task;

import android.os.AsyncTask;

/**
 * Background job of a screen: execute() runs the work off the UI thread; onStarted, onProgress
 * (with what the work publishes) and the result callback run on the UI thread. The work checks
 * isStopped() to end early after cancel(). Subclasses name the work loadInBackground or
 * doInBackground, and the result callback onFinished or onPostResult: each name hands on to the
 * other, so the one that a task overrides is the one that runs.
 */
public abstract class MtripAsyncTask {

    private final Worker task = new Worker();

    private final class Worker extends AsyncTask<Void, Object, Object> {
        @Override
        protected void onPreExecute() {
            onStarted();
        }

        @Override
        protected Object doInBackground(Void... params) {
            return loadInBackground();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFinished(result);
        }

        @Override
        protected void onCancelled(Object result) {
            MtripAsyncTask.this.onCancelled();
        }

        void publishValues(Object... values) {
            publishProgress(values);
        }
    }

    public final void execute() {
        // Runs on the shared thread pool, so tasks run in parallel rather than one after another
        // on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void cancel() {
        // true interrupts the worker thread; after cancellation the result goes to onCancelled,
        // and onFinished is not called.
        task.cancel(true);
    }

    protected final boolean isStopped() {
        return task.isCancelled();
    }

    /**
     * Sends values from the work to onProgress.
     */
    protected final void publish(Object... values) {
        // Goes through Worker because publishProgress is protected in AsyncTask and cannot be
        // reached from the outer class.
        task.publishValues(values);
    }

    protected Object loadInBackground() {
        return doInBackground();
    }

    protected Object doInBackground() {
        return null;
    }

    protected void onStarted() {
    }

    protected void onProgress(Object[] progress) {
    }

    protected void onFinished(Object result) {
        onPostResult(result);
    }

    protected void onPostResult(Object result) {
    }

    protected void onCancelled() {
    }
}
