/*
 * Prompt offering retry or cancel that returns the choice to the starting activity as a result:
 * RESULT_OK for retry, RESULT_CANCELED for cancel or the back button. It finishes right after
 * either choice, so the caller decides what retrying does.
 */
package com.welsanix.sky.grabsdk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NoConnectionActivity extends CursusActivityBase {
    private Button btnRetry;
    private Button btnCancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished this activity. Returning here skips inflating
        // the layout and wiring buttons for an activity that is closing.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.common_no_connection_msg);

        btnRetry= (Button)findViewById(R.id.common_no_connection_retry_btn);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish so the caller receives it.
                setResult(RESULT_OK);
                finish();
            }
        });

        btnCancel = (Button)findViewById(R.id.common_no_connection_cancel_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        //GRAB STYLES
        if(Grab.getGrabStyles()!=null && Grab.getGrabStyles().getActivityViewBackgroundColor() != 0){
            findViewById(R.id.common_no_connection_main_bg).setBackgroundColor(Grab.getGrabStyles().getActivityViewBackgroundColor());
            btnRetry.setTextColor(Grab.getGrabStyles().getActivityViewBackgroundColor());
            btnCancel.setTextColor(Grab.getGrabStyles().getActivityViewBackgroundColor());
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
