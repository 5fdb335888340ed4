/*
 * Click handler for the uberButton revealed by ModeLoadTask. It reports mode 4 to the parent
 * fragment if that fragment implements ModeSelectionListener, otherwise to the activity, and does
 * nothing if neither does.
 */
package com.velbevik.view.fragment.transportmode;

import android.view.View;

final class ModeButtonClickListener implements View.OnClickListener {
	final TransportModeSelectFragment.ModeLoadTask task;

	ModeButtonClickListener(final TransportModeSelectFragment.ModeLoadTask task) {
		super();
		this.task = task;
	}

	@Override
	public final void onClick(final View arg0) {
        if (task.fragment.getParentFragment() instanceof TransportModeSelectFragment.ModeSelectionListener) {
            ((TransportModeSelectFragment.ModeSelectionListener) task.fragment.getParentFragment())
                    .onModeSelected(4);
		} else if (task.fragment.getActivity() instanceof TransportModeSelectFragment.ModeSelectionListener) {
            ((TransportModeSelectFragment.ModeSelectionListener) task.fragment.getActivity()).onModeSelected(4);
        }
    }
}
