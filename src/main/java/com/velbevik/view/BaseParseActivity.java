/*
 * At most one progress dialog is kept per code, in a SparseArray. Requests from any thread are
 * posted to a main-looper Handler, so the dialogs are created and dismissed only on the main
 * thread. onDestroy drops the requests still queued and dismisses the dialogs that remain.
 */
package com.velbevik.view;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

/**
 * Messages from background work to the screen. Work posts a code and the screen reacts on the
 * main thread: 93 is the progress dialog of account requests, 95 the waiting dialog of loads.
 * postEmptyMessage(code) shows the dialog of the code and sendNotificationMessage(code) takes it
 * away again.
 */
public class BaseParseActivity extends BaseInAppActivity {

    /**
     * Carried in arg1 of each message, while what carries the dialog code.
     */
    private static final int SHOW = 1;
    private static final int HIDE = 0;

    private final SparseArray<ProgressDialog> progressDialogs = new SparseArray<ProgressDialog>();

    /**
     * Bound to the main looper, so posting works from background threads while the dialog work
     * stays on the UI thread.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == SHOW) {
                showProgressDialog(msg.what);
            } else {
                hideProgressDialog(msg.what);
            }
        }
    };

    /**
     * Asks, from any thread, for the dialog of the code to be shown.
     */
    public final void postEmptyMessage(int what) {
        messageHandler.sendMessage(messageHandler.obtainMessage(what, SHOW, 0));
    }

    /**
     * Tells, from any thread, that the work of the code is over: its dialog is dismissed.
     */
    public final void sendNotificationMessage(int what) {
        messageHandler.sendMessage(messageHandler.obtainMessage(what, HIDE, 0));
    }

    /**
     * Shows the progress dialog of the code, once; the user can't dismiss it.
     */
    public void showProgressDialog(int what) {
        // Showing a code that is already shown does nothing. Showing it twice and hiding it once
        // leaves no dialog.
        if (isFinishing() || progressDialogs.get(what) != null) {
            return;
        }

        try {
            ProgressDialog dialog = new ProgressDialog(this);
            // Code 93 gets the "please wait" text and every other code gets the loading text.
            dialog.setMessage(getString(what == 93 ? R.string.start_please_wait : R.string.start_loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            // The dialog is stored only after show succeeds, so a failed show leaves no entry and
            // a later call tries again.
            progressDialogs.put(what, dialog);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    public void hideProgressDialog(int what) {
        ProgressDialog dialog = progressDialogs.get(what);
        // The entry is removed before dismiss, so a failed dismiss still forgets the dialog. An
        // unknown code does nothing.
        progressDialogs.remove(what);

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
    }

    public final void showProgress(int what) {
        showProgressDialog(what);
    }

    public final void hideProgress(int what) {
        hideProgressDialog(what);
    }

    public final void showWaitingDialog(int what) {
        showProgressDialog(what);
    }

    public final void hideWaitingDialog(int what) {
        hideProgressDialog(what);
    }

    @Override
    protected void onDestroy() {
        // Dropping the queued messages stops a pending show from creating a dialog after the
        // screen is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < progressDialogs.size(); i++) {
            try {
                progressDialogs.valueAt(i).dismiss();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
        progressDialogs.clear();

        super.onDestroy();
    }
}
