/*
 * Progress dialog that starts an import sync as soon as its view exists. The sync is given the
 * application context, the POI-translation setting, a progress flag and the current city. A
 * ProgressHandler that holds the dialog weakly can start the sync again, and message 444 also
 * marks the view as ready. When the base class reports the download as aborted, a parent
 * SyncListener such as GuideUpdateFragment is told that sync finished, and the dialog is
 * dismissed. A result with id 560 starts a download with settings instead and closes the dialog.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment.ResultListener;

import java.lang.ref.WeakReference;

public class SyncProgressDialogFragment extends DownloadProgressDialog implements ResultListener {

    public interface SyncListener {
        void onSyncFinished();
    }

    public static SyncProgressDialogFragment show(FragmentManager fm) {
        ResultDialogFragment.removeFragmentByTag(fm, SyncProgressDialogFragment.class.toString());
        final SyncProgressDialogFragment dialog = new SyncProgressDialogFragment();
        dialog.setArguments(new Bundle());
        dialog.show(fm, SyncProgressDialogFragment.class.toString());
        return dialog;
    }

    /**
     * Passed to the sync as its progress flag; onViewCreated sets it to true before calling
     * startSync.
     */
    private boolean viewReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.mtrip_progress_dialog, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        viewReady = true;
        startSync();
    }

    private void startSync() {
        // Requires an attached activity; both callers run only after the view exists or while the
        // activity is not finishing.
        Context context = getActivity().getApplicationContext();
        boolean translated = AppSettings.isPoiTranslated(context);
        boolean showProgress = viewReady;
        // getInstance is called before the static getCity() read, the same order used in
        // GuideUpdateFragment.
        AppSettings.getInstance(context);
        AutoSyncLauncher.startImportSync(context, translated, showProgress, false, AppSettings.getCity());
    }

    private final static class ProgressHandler extends Handler {

        /**
         * A weak reference means a queued message does not keep a closed dialog reachable; once it
         * is collected, messages are ignored.
         */
        private final WeakReference<SyncProgressDialogFragment> dialogRef;

        public ProgressHandler(SyncProgressDialogFragment dialog) {
            dialogRef = new WeakReference<SyncProgressDialogFragment>(dialog);
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                final SyncProgressDialogFragment dialog = dialogRef.get();
                // Messages are dropped if the dialog is gone or its activity is finishing; any
                // exception is logged and not rethrown.
                if (dialog != null && !dialog.isActivityFinishing()) {
                    if (msg.what == 444) {
                        dialog.viewReady = true;
                        dialog.startSync();
                    } else {
                        dialog.startSync();
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the handler reference when the dialog is destroyed.
        progressHandler = null;
    }

    @Override
    public final void onCancel2(int id, String extra, Object data) {
        // Result id 560 replaces the sync with a download started from the current settings, then
        // closes this dialog.
        if (id == 560) {
            DownloadStarter.startDownloadWithSettings(getActivity().getApplicationContext());
            dismiss();
        }
    }

    @Override
    public final void onConfirm(int id, String extra, Object data) {
    }

    @Override
    public final void onDismissed(int id) {
    }

    @Override
    protected final void onDownloadAborted() {
        AppUtils.printTrace();
        // The parent is notified before dismiss, so a GuideUpdateFragment parent reloads its
        // counts while this dialog is still attached.
        if (getParentFragment() instanceof SyncListener) {
            ((SyncListener) getParentFragment()).onSyncFinished();
        }
        dismiss();
    }

    /**
     * Created in a field initializer, so each instance has its own handler bound to itself from
     * construction.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

}
