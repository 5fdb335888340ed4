/*
 * Full-screen dialog that shows the state of guide sync: how many locally modified items are
 * waiting to be shared and when the guide was last updated, with buttons to update, share, view
 * details and list shared items. Two background tasks read the database, one to decide whether the
 * shared-list button appears and one to fill in the count and the last-update text. Both tasks
 * touch views only after checking that the activity is not finishing and that the view fields,
 * which onDestroy clears, are still set. When a sync finishes, the counts are reloaded and a
 * parent fragment that implements SyncListener is told as well.
 */
package com.velbevik.view.fragment.dialogs;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.EnterTextDialogFragment.ConfirmCallback;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment.ResultListener;
import com.velbevik.view.fragment.dialogs.SyncProgressDialogFragment.SyncListener;

/**
 * The anonymous AsyncTasks below hold an implicit reference to this fragment; their onPostExecute
 * handlers check for a finishing activity and for cleared view fields before using it.
 */
@SuppressLint("StaticFieldLeak")
public class GuideUpdateFragment extends ResultDialogFragment implements ResultListener, SyncListener, ConfirmCallback {

    /**
     * View fields are assigned in onViewCreated and set back to null in onDestroy, so every
     * background callback must null-check them.
     */
    private TextView   lastUpdateText        = null;

    private TextView   itemsToShareText      = null;
    private View       shareButton           = null;
    private View       detailButton          = null;
    private View       listSharedButton      = null;

    /**
     * Any dialog already registered under the class-name tag is removed first, so showing this
     * again does not stack a second copy; the arguments bundle is left empty.
     */
    public static GuideUpdateFragment show(FragmentManager fm) {
        removeFragmentByTag(fm, GuideUpdateFragment.class.toString());
        final GuideUpdateFragment dialog = new GuideUpdateFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fm, GuideUpdateFragment.class.toString());
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsEvents.logActivityView("Update sync");
        // Decides off the main thread whether the shared-list button may appear; it stays hidden
        // unless the database already exists.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected final Boolean doInBackground(Void ... arg0) {
                Boolean dbAlreadyExist = null;
                try {
                    final DatabaseManager dbHelper = getDbHelper();
                    dbAlreadyExist = dbHelper.dbAlreadyExists();
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    // Any failure counts as "no database", which keeps the shared-list button
                    // hidden rather than crashing.
                    dbAlreadyExist = Boolean.FALSE;
                }
                return dbAlreadyExist;
            }

            @Override
            protected final void onPostExecute(Boolean dbAlreadyExist) {
                super.onPostExecute(dbAlreadyExist);
                // listSharedButton is set to GONE in onViewCreated, so this callback can only
                // reveal the button, never hide it.
                if (!isActivityFinishing() && dbAlreadyExist && listSharedButton != null) {
                    listSharedButton.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.guide_update_sync_activity, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        rootView.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // A child progress fragment may already exist under this tag, for example after the
        // fragment is recreated; reusing it avoids adding a duplicate to the container.
        Fragment f = fm.findFragmentByTag(DownloadProgressViewFragment.class.toString());
        if (f == null) {
            f = new DownloadProgressViewFragment();
        }
        if (!f.isAdded()) {
            ft.add(R.id.dl_fragment_container, f, DownloadProgressViewFragment.class.toString());
        } else {
            ft.show(f);
        }
        ft.commit();
        rootView.findViewById(R.id.updateTB).setOnClickListener(new UpdateClickListener(this));
        lastUpdateText = (TextView) rootView.findViewById(R.id.lastUpdateTV);

        itemsToShareText = (TextView) rootView.findViewById(R.id.itemToBeShareTV);
        shareButton = rootView.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new ShareClickListener(this));
        detailButton = rootView.findViewById(R.id.detailBtn);
        detailButton.setOnClickListener(new DetailClickListener(this));
        // Counts are loaded asynchronously and fill the views set just above; the calls after this
        // do not depend on its result.
        refreshSyncCounts();

        listSharedButton = rootView.findViewById(R.id.listSharedBtn);
        listSharedButton.setVisibility(View.GONE);
        listSharedButton.setOnClickListener(new ListSharedClickListener(this));
        rootView.findViewById(R.id.promoCodeTV).setVisibility(View.GONE);
    }

    /**
     * Loads the modified-item count and the last-update text into a two-slot array in the
     * background; if loading fails the array is null and the views keep their current content.
     */
    private void refreshSyncCounts() {
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected final Object[] doInBackground(Void ... arg0) {
                Object[] result = null;
                try {
                    final DatabaseManager dbHelper = getDbHelper();
                    result = new Object[] {
                        dbHelper.getModifiedItemsCount(), GuideUtils.getLastUpdateText(dbHelper)
                    };
                } catch (final Exception e) {
                    AppUtils.logException(e, false);
                    result = null;
                }
                return result;
            }

            @Override
            protected final void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                if (isActivityFinishing() || itemsToShareText == null || detailButton == null || shareButton == null || result == null || lastUpdateText == null) {
                    return;
                }
                // The count is parsed from its string form, so any numeric type returned works;
                // for example 3 becomes "3", a red badge and enabled buttons, while 0 gives a
                // green badge with share and detail disabled.
                final int modifiedCounts = Integer.valueOf(result[0].toString()).intValue();
                itemsToShareText.setText(String.format("%d", modifiedCounts));
                if (modifiedCounts > 0) {
                    itemsToShareText.setBackgroundResource(R.drawable._bkg_button_circle_red);
                    detailButton.setEnabled(true);
                    shareButton.setEnabled(true);
                } else {
                    itemsToShareText.setBackgroundResource(R.drawable._bkg_button_circle_green);
                    detailButton.setEnabled(false);
                    shareButton.setEnabled(false);
                }
                // A missing last-update text is shown as an empty string instead of "null".
                final String lastUpdateTextStr = result[1] != null ? result[1].toString() : "";
                lastUpdateText.setText(lastUpdateTextStr);

                lastUpdateText.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these references makes any background task still running skip its view updates
        // when it completes.
        lastUpdateText = null;
        detailButton = null;
        itemsToShareText = null;
        lastUpdateText = null;
        shareButton = null;
        listSharedButton = null;
    }

    @Override
    public final void onCancel2(int id, String extra, Object data) {
        // Only the result with id 470139 is handled; its extra text is passed to
        // ViewUtils.redeemCoupon, which receives this fragment as its callback.
        if (id == 470139) {
            ViewUtils.redeemCoupon((BaseMtripActivity) getActivity(), extra, this);
        }
    }

    @Override
    public final void onConfirm() {
        // ConfirmCallback's no-argument confirm sends the user back through the splash screen and
        // finishes the current activity.
        ActivityLauncher.openSplashScreenAndFinish(getActivity());
    }

    @Override
    public final void onSyncFinished() {
        // The counts are reloaded because a finished sync changes both the pending-item count and
        // the last-update text.
        refreshSyncCounts();
        GuideUtils.showShortToastRes(getActivity(), R.string.Your_guide_is_up_to_date__);
        if (getParentFragment() instanceof SyncListener) {
            ((SyncListener) getParentFragment()).onSyncFinished();
        }
    }

    // Starts a sync when online; while the travel content is still downloading only a notice is shown
    static void checkConnectionAndSync(GuideUpdateFragment fragment) {
        // Nothing happens when checkInternetConnection returns false.
        if (((BaseMtripActivity) fragment.getActivity()).checkInternetConnection(R.string.You_are_not_connected_to_the_Internet)) {
            ((BaseMtripActivity) fragment.getActivity()).getApplicationContext();
            if (((BaseMtripActivity) fragment.getActivity()).isDownloadInProgress()) {
                ((BaseMtripActivity) fragment.getActivity())
                        .showMessage(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
                return;
            }
            final AppPreferences preferences = AppPreferences.getInstance(fragment.getActivity().getApplicationContext());
            AppSettings.getInstance(fragment.getActivity().getApplicationContext());
            // The per-city key for the last pop-up time is reset to -1 before the sync layer
            // dialog is shown.
            preferences.putLong("KY_LAST_POP_UP_DISPLAY_" + AppSettings.getCity(), -1L);
            ActivityLauncher.showLayerDialog(fragment);
        }
    }

    /**
     * Opens the same sync layer as checkConnectionAndSync but without the connection or download
     * checks.
     */
    static void startSync(GuideUpdateFragment fragment) {
        ActivityLauncher.showLayerDialog(fragment);
    }

    static void showSyncDetails(GuideUpdateFragment fragment) {
        // The details dialog is placed in this fragment's child fragment manager, so it is nested
        // inside this dialog.
        ShareItemsDialog.newInstance(fragment.getChildFragmentManager());
    }

    static void openSharedList(GuideUpdateFragment fragment) {
        // The cast requires the host activity to be a BaseMtripActivity; any other host throws
        // ClassCastException.
        ActivityLauncher.openSharedList((BaseMtripActivity) fragment.getActivity());
    }

    /**
     * The remaining ResultListener callbacks are required by the interface and deliberately do
     * nothing.
     */
    @Override
    public final void onConfirm(int id, String extra, Object data) {
    }

    @Override
    public final void onDismissed(int id) {
    }
}
