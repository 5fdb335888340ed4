/*
 * Shows download progress inside a screen. The receiver listens on the local broadcast only
 * between onResume and onPause. It reads each broadcast's mode and int array extra and drives two
 * progress bars, a percent label and a speed label. It also switches the whole view between GONE
 * and VISIBLE. The view fields are set in onCreateView and cleared in onDestroyView, so the
 * receiver checks getView before touching them.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

/**
 * The progress of a running download or sync, inside a screen rather than as a dialog. It reads
 * the same local broadcasts as DownloadProgressDialog ("com.velbevik.dl2", extra fbMode: 123 file
 * progress [max, current, speed], 124 overall progress [max, current], 121 and 125 finished, 122
 * aborted) and hides itself when no download runs.
 */
public class DownloadProgressViewFragment extends Fragment {

    private ProgressBar mainBar;
    private ProgressBar fileBar;
    private TextView percentText;
    private TextView speedText;

    /**
     * It is registered only while resumed, so broadcasts sent while paused are missed and the view
     * shows whatever the next broadcast reports.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after the view is destroyed must not touch the cleared bar
            // and label fields.
            if (intent == null || getView() == null) {
                return;
            }
            int[] info = intent.getIntArrayExtra("BRODCAST_INFO_INTENT");
            switch (intent.getIntExtra("fbMode", -1)) {
                case 121:
                case 122:
                case 125:
                    getView().setVisibility(View.GONE);
                    break;
                case 123:
                    // At least max and current are needed, and max must be positive; otherwise the
                    // broadcast is ignored and the view keeps its state.
                    if (info != null && info.length > 1 && info[0] > 0) {
                        getView().setVisibility(View.VISIBLE);
                        fileBar.setMax(info[0]);
                        fileBar.setProgress(info[1]);
                        // The speed entry is optional, and a two-entry array blanks the speed
                        // label.
                        speedText.setText(info.length > 2 ? AppUtils.formatSpeed(info[2], context.getApplicationContext()) : "");
                    }
                    break;
                case 124:
                    if (info != null && info.length > 1 && info[0] > 0) {
                        getView().setVisibility(View.VISIBLE);
                        mainBar.setMax(info[0]);
                        mainBar.setProgress(info[1]);
                        // Take current 30,000,000 of max 60,000,000. Times 100 as int it would
                        // overflow, but as long it is 3,000,000,000 / 60,000,000 = 50, shown as
                        // 50%.
                        percentText.setText((int) (info[1] * 100L / info[0]) + "%");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_progress_view, container, false);
        mainBar = view.findViewById(R.id.downloadMainBar);
        fileBar = view.findViewById(R.id.downloadFileBar);
        percentText = view.findViewById(R.id.downloadPercentTV);
        speedText = view.findViewById(R.id.downloadSpeedTV);
        // Nothing is shown until a progress broadcast says that a download runs.
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering through the application context ties the broadcast manager to the
        // application rather than the activity; onPause removes this same receiver instance.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.velbevik.dl2"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainBar = null;
        fileBar = null;
        percentText = null;
        speedText = null;
    }
}
