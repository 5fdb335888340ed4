/*
 * Holds a button and a hidden spinner stacked in a frame; a tap, performClick or setWaiting runs
 * the set task. setWaiting checks the task, calls its start step, swaps the button for the spinner
 * and runs the background step on AsyncTask's thread pool. onPostExecute restores the button, and
 * the task's result decides whether the whole view becomes disabled. The waiting flag blocks a
 * second run while one is in progress, and both setEnabled and showWaiting keep the inner button
 * disabled during that time.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Button that runs a task: a tap checks the task, starts it, and shows a spinner in place of the
 * button while its background work runs; the result then goes back to the task on the UI thread.
 * When the task answers that it is finished, the button stays disabled; otherwise it can be
 * tapped again. Its label is the layout's android:text.
 */
public class WaitingButton extends FrameLayout {

    /**
     * The work of a WaitingButton, in four steps: a check, a start (UI thread), the background work,
     * and the result (UI thread). The callers name each step in several ways (see below); each name
     * hands on to the next one, so the one that a task overrides is the one that runs.
     *
     * @param <R> type of the background work's result
     */
    public interface WaitingTask<R> {

        /**
         * @return false to leave the task unstarted (invalid input, no network, a question asked)
         */
        default boolean validate() {
            // Each default returns the next one in the chain, ending in runClear, which returns
            // true, so a task with no override always passes the check.
            return canStart();
        }

        default boolean canStart() {
            return canExecute();
        }

        default boolean canExecute() {
            return isWaitingEnabled();
        }

        default boolean isWaitingEnabled() {
            return isRetryable();
        }

        default boolean isRetryable() {
            return runClear();
        }

        default boolean runClear() {
            return true;
        }

        /**
         * The start chain ends in disableButton, which does nothing by default.
         */
        default void onStart() {
            onPreExecute();
        }

        default void onPreExecute() {
            onTaskStarted();
        }

        default void onTaskStarted() {
            disableButton();
        }

        default void disableButton() {
        }

        /**
         * Runs off the UI thread.
         */
        default Object doInBackground() {
            // The background chain ends in clearInBackground, which returns null.
            return runInBackground();
        }

        default Object runInBackground() {
            return runTask();
        }

        default Object runTask() {
            return clearInBackground();
        }

        default Object clearInBackground() {
            return null;
        }

        /**
         * @return true when the task is finished for good, false to let the button be tapped again
         */
        default boolean onResult(R result) {
            // The result chain ends in onClearFinished, which returns false, so by default the
            // button can be tapped again.
            return onFinished(result);
        }

        default boolean onFinished(R result) {
            return onPostExecute(result);
        }

        default boolean onPostExecute(R result) {
            return onTaskFinished(result);
        }

        default boolean onTaskFinished(R result) {
            return onClearFinished(result);
        }

        default boolean onClearFinished(R result) {
            return false;
        }
    }

    private final AppCompatButton button;

    private final ProgressBar progress;

    /**
     * Kept as a raw type so tasks with any result type can be set; setWaiting passes the result on
     * unchecked.
     */
    private WaitingTask task;

    /**
     * True from the start of a run until onPostExecute.
     */
    private boolean waiting;

    public WaitingButton(Context context) {
        this(context, null);
    }

    public WaitingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new AppCompatButton(context);
        if (attrs != null) {
            // Reads only android:text from the layout's attributes, and the array is recycled
            // straight after.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            button.setText(a.getText(0));
            a.recycle();
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setWaitingTask(WaitingTask task) {
        this.task = task;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner button stays disabled during a run, even when the frame is enabled again.
        button.setEnabled(enabled && !waiting);
    }

    @Override
    public boolean performClick() {
        // The superclass call runs the frame's own click listener, then the task is started; true
        // is returned because the click is always handled.
        super.performClick();
        start();
        return true;
    }

    /**
     * Runs the task, as a tap does; does nothing while the task runs or when the check fails.
     */
    public void start() {
        setWaiting(false);
    }

    /**
     * Runs the task (the keyboard's Send key does it, as a tap would).
     *
     * @param skipCheck true to run it without the task's check
     */
    @SuppressWarnings("unchecked")
    public void setWaiting(boolean skipCheck) {
        final WaitingTask current = task;
        // The check is asked only when no run is in progress and the view is enabled, so validate
        // isn't called for taps that would be ignored.
        if (current == null || waiting || !isEnabled() || (!skipCheck && !current.validate())) {
            return;
        }
        current.onStart();
        // Sets the waiting flag before the background work is queued, so a second tap in between
        // returns early.
        showWaiting(true);
        // The task is held in a final local, so a setWaitingTask call during a run doesn't change
        // which task gets the result.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return current.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                showWaiting(false);
                // A true result disables the frame, and with it the inner button, until
                // setEnabled(true) is called.
                if (current.onResult(result)) {
                    setEnabled(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showWaiting(boolean waiting) {
        this.waiting = waiting;
        // INVISIBLE keeps the button's space, so the frame keeps its size while the spinner shows.
        button.setVisibility(waiting ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(waiting ? View.VISIBLE : View.GONE);
        button.setEnabled(isEnabled() && !waiting);
    }
}
