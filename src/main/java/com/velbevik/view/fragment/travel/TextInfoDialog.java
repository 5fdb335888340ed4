/*
 * Shows a given HTML string in a dialog with a close button. show packs the HTML into the
 * arguments of a new Page and shows it without a title bar under a fixed tag. Page renders the
 * HTML and lets its links be tapped. The outer class only exists to hold show and Page, and its
 * private constructor keeps it from being instantiated.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;

/**
 * A page of HTML text (e.g. a trip's information) with a close button.
 */
public final class TextInfoDialog {

    private TextInfoDialog() {
    }

    public static void show(FragmentManager fm, String html) {
        Page dialog = new Page();
        Bundle args = new Bundle();
        args.putString(Page.ARG_HTML, html);
        dialog.setArguments(args);
        // Theme 0 lets DialogFragment choose its default theme for STYLE_NO_TITLE.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(fm, TextInfoDialog.class.getName());
    }

    /**
     * The dialog itself.
     */
    public static class Page extends DialogFragment {
        /**
         * The key is written by show and read back in onCreateView.
         */
        private static final String ARG_HTML = "html";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.text_info_dialog, container, false);
            TextView textTV = view.findViewById(R.id.infoTextTV);
            String html = getArguments() != null ? getArguments().getString(ARG_HTML) : null;
            // A null or empty string is shown as "" without calling Html.fromHtml.
            textTV.setText(StringUtils.isEmpty(html) ? "" : Html.fromHtml(html));
            // Without LinkMovementMethod the link spans from fromHtml would be drawn but would not
            // react to taps.
            textTV.setMovementMethod(LinkMovementMethod.getInstance());
            view.findViewById(R.id.infoCloseBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Allowing state loss means a tap after the host's state was saved does not
                    // throw.
                    dismissAllowingStateLoss();
                }
            });
            return view;
        }
    }
}
