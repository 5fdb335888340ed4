/*
 * Handles the cancel button of a download progress dialog by opening a confirmation message dialog
 * instead of stopping the download directly.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;

final class CancelDownloadClickListener implements View.OnClickListener {
    private final DownloadProgressDialog dialog;

    public CancelDownloadClickListener(final DownloadProgressDialog fragment) {
        super();
        this.dialog = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The confirmation is added to the progress dialog's child fragment manager, so it lives
        // inside that dialog; 560 is passed through as given.
        ActivityLauncher.showMessageDialog(
                dialog.getChildFragmentManager(),
                dialog.getString(R.string.Cancel),
                dialog.getString(R.string.OK),
                dialog.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__),
                560, null);
    }
}
