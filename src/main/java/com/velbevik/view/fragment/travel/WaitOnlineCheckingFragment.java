/*
 * Dialog fragment that inflates the wait-for-online-check-in layout and wires its back button to
 * close the dialog.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

public final class WaitOnlineCheckingFragment
        extends ResultDialogFragment
{

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View root = inflater.inflate(R.layout.voyage_transport_wait_online_checking, container);

        // Back is the only control wired here, and a click just calls dismiss.
        root.findViewById(R.id.backBtn).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(android.view.View v) {

                dismiss();

            }

        });

        return root;

    }

}
