/*
 * A framework DialogFragment, shown through the activity's framework fragment manager rather than
 * the support one. It reuses the promotion detail layout with the title and detail text replaced.
 * Before adding the view it removes the title bar, and closing works through the close text or a
 * tap outside. On each resume it sizes the window to 80% of the screen width and 60% of its
 * height, centred.
 */
package com.welsanix.sky.grabsdk;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Tells the duty-free purchase limitations of a store or item (shown from the limitations row),
 * in the same dialog as a promotion's details.
 */
public class DutyFreeLimitationsDialogFragment extends DialogFragment {

    public static void showDutyFreeLimitationsDialog(FragmentActivity activity) {
        // The fixed tag names this dialog in the fragment manager.
        new DutyFreeLimitationsDialogFragment().show(activity.getFragmentManager(), "duty_free_limitations");
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        int screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        int screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        // Integer division comes first, e.g. a 1080 by 1920 screen gives (1080/10)*8 = 864 by
        // (1920/10)*6 = 1152. This is set in onResume because the dialog's window is in place by
        // then.
        window.setLayout((screenWidth / 10) * 8, (screenHeight / 10) * 6);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must be called before the window gets its content, which is why it sits
        // here before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog dismisses it.
        getDialog().setCanceledOnTouchOutside(true);

        // Reuses the promotion dialog's layout, so the ids below belong to that layout.
        View view = inflater.inflate(R.layout.retail_promotion_detail_dialog, container, false);
        ((StyledTextView) view.findViewById(R.id.retail_promotion_detail_dialog_title)).setText(R.string.duty_free_limitations_title);
        ((StyledTextView) view.findViewById(R.id.retail_promotion_detail_dialog_detail)).setText(R.string.duty_free_limitations_detail);
        view.findViewById(R.id.retail_promotion_detail_close_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
