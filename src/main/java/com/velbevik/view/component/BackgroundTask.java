/*
 * Runs one unit of background work per instance on a shared pool of threads and hands the result
 * back through a Handler. execute moves the task from PENDING to RUNNING, calls onPreExecute on
 * the calling thread and submits the task's FutureTask, whose worker calls doInBackground2 on a
 * pool thread. When the future completes, its done hook posts the result to the shared handler,
 * which calls onPostExecute and marks the task FINISHED. Because execute checks the status, each
 * instance runs at most once.
 */
package com.velbevik.view.component;

import android.os.Handler;
import android.os.Message;

import com.velbevik.tools.AppPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {

    private static final int FINISH_MESSAGE = 1;
    private static final int CANCEL_MESSAGE = 3;

    /**
     * Status codes held in the task's status field; values returns a copy, so callers can't change
     * the shared array.
     */
    public static final class Status2 {
        public static final int PENDING = 1;
        public static final int RUNNING = 2;
        public static final int FINISHED = 3;

        private static final int[] allStates = new int[]{PENDING, RUNNING, FINISHED};

        public static int[] values() {
            return allStates.clone();
        }

        protected Status2() {
        }
    }

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    /**
     * Names pool threads in creation order, "AsyncTask #1", then "AsyncTask #2" and so on; the
     * atomic counter keeps the numbers distinct when threads are created at the same time.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + this.counter.getAndIncrement());
        }
    };

    /**
     * Core and maximum pool size are both AppPreferences.buildType, so the pool never grows past
     * that count. Tasks beyond the running threads wait in the unbounded work queue.
     */
    private static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(AppPreferences.buildType,
                    AppPreferences.buildType, 10, TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * Shared by every task. A Handler built with no arguments binds to the looper of the thread
     * that creates it, here the thread that first loads this class, so handleMessage and
     * onPostExecute run on that thread.
     */
    private static final ResultHandler handler = new ResultHandler();

    /**
     * Carries the finishing task and its payload; for a finish message data[0] is the result.
     */
    private static final class TaskMessage<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskMessage(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * volatile because execute writes it on the caller's thread and the handler writes FINISHED on
     * the handler's thread.
     */
    private volatile int status = Status2.PENDING;

    private static final class ResultHandler extends Handler {
        private ResultHandler() {
        }

        @Override
        public final void handleMessage(Message msg) {
            @SuppressWarnings("unchecked") BackgroundTask.TaskMessage obj =
                    (BackgroundTask.TaskMessage) msg.obj;
            switch (msg.what) {
                case FINISH_MESSAGE: {
                    BackgroundTask task = obj.task;
                    // A cancelled future passes null instead of the result, and FINISHED is set
                    // only after onPostExecute returns.
                    task.onPostExecute(obj.task.future.isCancelled() ? null : obj.data[0]);
                    task.status = Status2.FINISHED;
                }
            }
        }
    };

    private final WorkerCallable<Params, Result> worker =
            new WorkerCallable<Params, Result>() {
                @Override
                public final Result call() throws Exception {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    return doInBackground2();
                }
            };

    private final FutureTask<Result> future = (new FutureTask<Result>(this.worker) {
        // FutureTask calls this once the work has ended, so get returns without waiting. An
        // exception thrown by doInBackground2 arrives wrapped in ExecutionException and is
        // rethrown with its original cause.
        @SuppressWarnings("unchecked")
        @Override
        protected final void done() {
            Object result = null;
            try {
                result = get();
            } catch (InterruptedException e) {
                // Ignore
            } catch (ExecutionException e) {
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // Cancellation posts CANCEL_MESSAGE and returns early, so no finish message is
                // sent.
                BackgroundTask.handler.obtainMessage(CANCEL_MESSAGE, new BackgroundTask.TaskMessage
                        (BackgroundTask.this, null))
                        .sendToTarget();
                return;
            } catch (Throwable e) {
                throw new RuntimeException("An error occured while executing doInBackground()", e);
            }
            BackgroundTask.handler.obtainMessage(FINISH_MESSAGE, new BackgroundTask.TaskMessage
                    (BackgroundTask.this, result))
                    .sendToTarget();
        }
    });

    @SuppressWarnings("unchecked")
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        switch (status) {
            case Status2.RUNNING:
                throw new IllegalStateException("Cannot execute task: the task is already " +
                        "running.");
            case Status2.FINISHED:
                throw new IllegalStateException("Cannot execute task: the task has already been " +
                        "executed (a task can be executed only once)");
        }
        // The status is set before onPreExecute, so a second execute call made from inside
        // onPreExecute already throws.
        this.status = Status2.RUNNING;
        onPreExecute();
        this.worker.params = params;
        // Returns at once; the work may wait in the unbounded queue until a pool thread is free.
        BackgroundTask.executor.execute(this.future);
        return this;
    }

    protected abstract Result doInBackground2();

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result inResult) {
    }

    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {

        Params[] params;

    }
}
