/*
 * Shows download progress in a dialog by listening for local broadcasts with one action and
 * mapping each broadcast's "fbMode" code to a UI change. A broadcast can dismiss the dialog, abort
 * it, update the main or secondary progress bar, or pass a message or file-copy event to the
 * hosting activity. Views are looked up in onViewCreated. The receiver is registered in onResume
 * and unregistered in onPause, so updates arrive only while the dialog is resumed. onDestroy drops
 * every view and the receiver. Subclasses supply onDownloadAborted, which runs just before
 * dismissal on an abort broadcast.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

/**
 * Base dialog that shows download progress from local broadcasts on "com.velbevik.dl2"; subclasses
 * decide what an abort does.
 */
public abstract class DownloadProgressDialog extends ResultDialogFragment implements ResultDialogFragment.ResultListener {

    /**
     * Package-private, unlike the other views; it holds the main percentage text written on code
     * 124.
     */
    TextView primaryTitleText;

    private TextView secondaryText;

    private TextView speedText;

    private ProgressBar mainProgressBar;

    private ProgressBar secondaryProgressBar;

    /**
     * Only broadcasts carrying exactly this action reach progressReceiver.
     */
    private final IntentFilter intentFilter2 = new IntentFilter("com.velbevik.dl2");
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the layout to container when container is non-null.
        return inflater.inflate(R.layout.mtrip_progress_dialog, container);
    }

    /**
     * Broadcast code to catch event of download
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (null == intent) {
                return;
            }
            AppUtils.logTrace();
            // Broadcasts are dropped once the host activity is finishing, so no view is touched
            // during teardown.
            if (isActivityFinishing()) {
                return;
            }

            try {
                // A missing extra yields -1, which falls to default and changes nothing.
                int intExtra = intent.getIntExtra("fbMode", -1); //$NON-NLS-1$
                int[] infoIntExtra;

                switch (intExtra) {
                    // Dismisses without calling onDownloadAborted; code 125 below behaves the same
                    // way.
                    case 121:
                        AppUtils.logTrace();
                        dismiss();
                        break;

                    // The subclass hook runs first, while the dialog is still attached, and the
                    // dismissal follows.
                    case 122:
                        onDownloadAborted();
                        dismiss();
                        break;

                    // The extra array is [max, current] with an optional third speed value. For
                    // example, [200, 50] gives 0.25, then 25, and the text shows "25%". Under 1%
                    // truncates to 0 and hides the bar and text, but the text is made visible
                    // again after its label is set. A max of 0 gives NaN or Infinity; NaN casts to
                    // 0.
                    case 123:
                        if (!isActivityFinishing()
                                && (secondaryProgressBar != null)
                                && (secondaryText != null)
                                && ((infoIntExtra = intent.getIntArrayExtra("BRODCAST_INFO_INTENT")) != null)) { //$NON-NLS-1$
                            secondaryProgressBar.setMax(infoIntExtra[0]);
                            secondaryProgressBar.setProgress(infoIntExtra[1]);
                            final double progressPercentage = infoIntExtra[1] / (double) infoIntExtra[0];
                            final int progress = (int) (progressPercentage * 100);
                            if (progress == 0) {
                                secondaryProgressBar.setVisibility(View.GONE);
                                secondaryText.setVisibility(View.GONE);
                            } else {
                                secondaryProgressBar.setVisibility(View.VISIBLE);
                                secondaryText.setVisibility(View.VISIBLE);
                            }
                            // When a third element is present it is formatted as a speed;
                            // otherwise any old speed text is cleared.
                            if ((infoIntExtra.length > 2) && (speedText != null)) {
                                speedText.setText(AppUtils.formatSpeed(infoIntExtra[2], getActivity()
                                        .getApplicationContext()));
                            } else if (speedText != null) {
                                speedText.setText(""); //$NON-NLS-1$
                            }
                            secondaryText.setText(String.format("%d%%", progress)); //$NON-NLS-1$
                            secondaryText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The percentage is floored near 1% of max. For example, with max 1000 and
                    // current 3, maxa is 10 and maxed is 10, so the value is 10/1000*100 = 1 and
                    // the text shows "1%". With current 500 the text shows "50%". The secondary
                    // bar and text become INVISIBLE, so they keep their layout space.
                    case 124:
                        if (!isActivityFinishing()
                                && (mainProgressBar != null)
                                && (primaryTitleText != null)
                                && ((infoIntExtra = intent.getIntArrayExtra("BRODCAST_INFO_INTENT")) != null) //$NON-NLS-1$
                                && (secondaryProgressBar != null)
                                && (secondaryText != null)) {
                            mainProgressBar.setMax(infoIntExtra[0]);
                            mainProgressBar.setProgress(infoIntExtra[1]);
                            final double base = infoIntExtra[1];
                            final double maxa = Math.abs(infoIntExtra[0] / 100.00);
                            final double maxed = Math.max(base, maxa);
                            final int progress = (int) (maxed / infoIntExtra[0] * 100);
                            primaryTitleText.setText(progress + "%"); //$NON-NLS-1$
                            if (progress == 0) {
                                mainProgressBar.setVisibility(View.GONE);
                                primaryTitleText.setVisibility(View.GONE);
                            } else {
                                mainProgressBar.setVisibility(View.VISIBLE);
                                primaryTitleText.setVisibility(View.VISIBLE);
                            }
                            secondaryProgressBar.setVisibility(View.INVISIBLE);
                            secondaryText.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case 125:
                        AppUtils.logTrace();
                        dismiss();
                        break;

                    // These codes are recognised but deliberately produce no UI change.
                    case 126:
                    case 129:
                        break;

                    // The host is cast to BaseMtripActivity; any other host throws
                    // ClassCastException, which the catch below logs.
                    case 130:
                        ((BaseMtripActivity) getActivity()).showInfoMessage(
                                intent.getStringExtra("BRODCAST_INFO_INTENT")); //$NON-NLS-1$
                        break;

                    case 131:
                        ((BaseMtripActivity) getActivity()).onFileCopyProgress(intent);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure while handling one broadcast is logged, and the receiver stays
                // registered for the next one.
                AppUtils.logException(e, false);
            }

        }

    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        primaryTitleText = (TextView) view.findViewById(R.id.primaryTitleTV);
        secondaryText = (TextView) view.findViewById(R.id.secondaryTV);
        speedText = (TextView) view.findViewById(R.id.speedTV);
        if (speedText != null) {
            speedText.setText(""); //$NON-NLS-1$
        }
        mainProgressBar = (ProgressBar) view.findViewById(R.id.main_bar);
        secondaryProgressBar = (ProgressBar) view.findViewById(R.id.secondary_bar);

        // Both bars start at 2 of 100, so a sliver shows before the first broadcast. main_bar,
        // secondary_bar and cancelBtn are used without null checks, so the layout must contain
        // them. The secondary bar stays hidden until a code 123 broadcast arrives.
        mainProgressBar.setMax(100);
        mainProgressBar.setProgress(2);
        secondaryProgressBar.setMax(100);
        secondaryProgressBar.setProgress(2);
        secondaryProgressBar.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.cancelBtn).setOnClickListener(new CancelDownloadClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application context's LocalBroadcastManager is used here and in onPause, so
        // unregistering hits the same instance that registered.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                progressReceiver, intentFilter2);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                progressReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By this point onPause has already unregistered the receiver.
        progressReceiver = null;
        mainProgressBar = null;
        secondaryProgressBar = null;
        primaryTitleText = null;
        secondaryText = null;
        speedText = null;
    }

    /**
     * Called on code 122 before the dialog dismisses itself.
     */
    protected abstract void onDownloadAborted();

    /**
     * Results reported through ResultListener are ignored here unless a subclass overrides this.
     */
    @Override
    public void onDismissed(int dismissCode) {
    }
}
