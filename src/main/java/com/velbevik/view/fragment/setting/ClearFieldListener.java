/*
 * Handles the converter's clear key by posting a ClearFieldRunnable to the UI thread, which
 * empties the converter's input and result fields.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

final class ClearFieldListener implements View.OnClickListener {
    final TextView resultView;
    final CurrencyConverterFragment fragment;

    ClearFieldListener(CurrencyConverterFragment fragment, TextView resultView) {
        this.fragment = fragment;
        this.resultView = resultView;
    }

    @Override
    public final void onClick(View v) {
        fragment.getActivity().runOnUiThread(new ClearFieldRunnable(this));

    }
}
