/*
 * Dialog that saves the current itinerary. If the itinerary has no name, it first asks for one
 * with ItineraryNameDialog; otherwise it starts auto-sync action 11 right away. A result with id
 * 570139 carries the entered name in extra. An empty name opens an error dialog whose id is
 * R.string.Missing_informations, and its result reopens the name prompt. The save is reported as
 * done in onDownloadAborted, the DownloadProgressDialog hook, which shows a toast, tells a
 * SaveListener and dismisses.
 */
package com.velbevik.view.fragment.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.ItineraryNameDialog;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment.ResultListener;

public class SaveItineraryDialogFragment extends DownloadProgressDialog implements ResultListener {

    /**
     * Same pattern as the other dialogs: any existing instance under the class-name tag is removed
     * before a new one is shown.
     */
    public static SaveItineraryDialogFragment show2(FragmentManager fm) {
        ResultDialogFragment.removeFragmentByTag(fm, SaveItineraryDialogFragment.class.toString());
        final SaveItineraryDialogFragment dialog = new SaveItineraryDialogFragment();
        dialog.setArguments(new Bundle());
        dialog.show(fm, SaveItineraryDialogFragment.class.toString());
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DatabaseManager dbHelper = getDbHelper();
        final Itinerary itinerary = Itinerary.getCurrent(dbHelper);
        // An unnamed itinerary cannot be saved yet, so the name prompt is shown in the child
        // fragment manager and sync waits for its result.
        if (StringUtils.isEmpty(itinerary.name)) {
            ItineraryNameDialog.newInstance(
                    getString(R.string.Name_your_itinerary_before_saving)).show(
                    getChildFragmentManager(), ItineraryNameDialog.class.toString());
        } else {
            // Uses the same action code 11 as the rename path in onCancel2.
            AutoSyncLauncher.startAutoSyncAction(getActivity().getApplicationContext(), 11);
        }
    }

    @Override
    public final void onConfirm(int id, String extra, Object data) {
        // A confirm with id 570139 closes the dialog without saving; printTrace only logs.
        if (id == 570139) {
            AppUtils.printTrace();
            dismiss();
        }
    }

    public interface SaveListener {
        void onSaved();
    }

    @Override
    public final void onCancel2(int id, String extra, Object data) {
        // The error dialog was opened with this string id as its result id, so its result reopens
        // the name prompt, this time on the activity's fragment manager.
        if (id == R.string.Missing_informations) {
            ItineraryNameDialog.newInstance(
                    getString(R.string.Name_your_itinerary_before_saving)).show(
                    getActivity().getSupportFragmentManager(),
                    ItineraryNameDialog.class.toString());
        } else if (id == 570139) {
            if (StringUtils.isEmpty(extra)) {
                ActivityLauncher.showErrorDialog(
                        getActivity().getSupportFragmentManager(),
                        getString(R.string.OK),
                        getString(R.string.Please_fill_every_fields),
                        R.string.Missing_informations);
            } else {
                final DatabaseManager dbHelper = getDbHelper();
                final Itinerary itinerary = Itinerary.getCurrent(dbHelper);
                // The comparison ignores case, so renaming "Trip" to "trip" writes nothing; sync
                // still starts below in either case.
                if (!extra.equalsIgnoreCase(itinerary.name)) {
                    itinerary.name = extra;
                    // Listeners are notified only when the database update reports success.
                    if (Itinerary.updateName(dbHelper, extra, itinerary.id, itinerary.idShare)) {
                        Itinerary.notifyChanged(dbHelper);
                    }
                }
                AutoSyncLauncher.startAutoSyncAction(getActivity().getApplicationContext(), 11);
            }
        }
    }

    @Override
    public final void onDismissed(int id) {
    }

    @Override
    protected final void onDownloadAborted() {
        GuideUtils.showShortToastRes(getActivity(), R.string.Your_Itinerary_has_been_saved);
        // A parent fragment takes priority; the activity is notified only when the parent is not a
        // SaveListener, so exactly one listener at most is called.
        if (getParentFragment() instanceof SaveListener) {
            ((SaveListener) getParentFragment()).onSaved();
        } else if (getActivity() instanceof SaveListener) {
            ((SaveListener) getActivity()).onSaved();
        }
        dismiss();
    }
}
