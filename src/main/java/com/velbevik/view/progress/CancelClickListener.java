/*
 * Routes taps on the progress screen's cancel button to ActivityLauncher.showAbortDownloadDialog
 * for the one activity it holds, without finishing anything itself.
 */
package com.velbevik.view.progress;

import android.view.View;

import com.velbevik.ActivityLauncher;

final class CancelClickListener implements View.OnClickListener {
    
    private final ShareJournalProgressActivity activity;

    public CancelClickListener(final ShareJournalProgressActivity shareJournalProgressActivity) {
	    this.activity = shareJournalProgressActivity;
	    
    }

	@Override
	public final void onClick(View view) {
		ActivityLauncher.showAbortDownloadDialog(activity);
	}
}
