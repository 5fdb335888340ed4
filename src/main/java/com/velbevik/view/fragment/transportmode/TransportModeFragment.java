/*
 * Transport mode selector that keeps all of its parent's button wiring and only swaps in map
 * layouts. The no-metro map layout is used when AppState's isLoadingData flag is false, and the
 * metro map layout otherwise.
 */
package com.velbevik.view.fragment.transportmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppState;

public final class TransportModeFragment extends TransportModeSelectFragment {

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View containerView;
        // The inherited onViewCreated reads the same flag to decide whether to look up subwayBtn.
        // So both layouts need walkBtn and carBtn, and the metro one also needs subwayBtn.
        if (!AppState.getInstance(getActivity().getApplicationContext()).isLoadingData) {
            containerView = inflater.inflate(R.layout.transport_mode_view_fragment_no_metro_map, container, false);
        } else {
            containerView = inflater.inflate(R.layout.transport_mode_view_fragment_map, container, false);
        }
        return containerView;
    }
}
