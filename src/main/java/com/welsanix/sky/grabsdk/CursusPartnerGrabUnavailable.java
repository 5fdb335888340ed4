/*
 * A dead-end screen. After the base onCreate it shows a layout whose close button finishes the
 * activity.
 */
package com.welsanix.sky.grabsdk;

import android.os.Bundle;
import android.view.View;

/**
 * Shown instead of the shopping home when the service no longer knows the host's partner code:
 * ordering is not available, and the screen only closes.
 */
public class CursusPartnerGrabUnavailable extends CursusActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate finishes the screen when Grab is not initialized; stopping here avoids
        // setting up views for a closing screen.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_partner_grab_unavailable);
        findViewById(R.id.partner_grab_unavailable_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
