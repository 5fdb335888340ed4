/*
 * Builds a one-screen notice from three optional extras and closes on OK. closedReason picks one
 * of three branches. The store name and opening time only fill in text and fall back to generic
 * strings when empty.
 */
package com.welsanix.sky.grabsdk;

import android.os.Bundle;
import android.view.View;

/**
 * Tells why an item cannot be ordered now: the store is closed (with the time it opens), the
 * store could not be reached ("error"), or the item is served at other hours
 * ("itemUnavailable").
 */
public class StoreClosedActivity extends CursusActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, no layout is set and no views
        // are looked up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_store_closed);

        Bundle extras = initializeBundle(savedInstanceState);
        String restaurantName = extras != null ? extras.getString("restaurantName", "") : "";
        String openingTime = extras != null ? extras.getString("openingTime", "") : "";
        // Missing extras leave the name and time empty and make the reason "closed".
        String closedReason = extras != null ? extras.getString("closedReason", "closed") : "closed";

        StyledTextView title = (StyledTextView) findViewById(R.id.store_closed_title);
        StyledTextView message = (StyledTextView) findViewById(R.id.store_closed_message);

        // Any reason other than "itemUnavailable" or "error", including an unknown string, falls
        // through to the closed branch.
        if ("itemUnavailable".equals(closedReason)) {
            title.setText(R.string.store_closed_item_unavailable_title);
            message.setText(R.string.store_closed_item_unavailable);
        } else if ("error".equals(closedReason)) {
            // The error title uses the bare store name, not the closed-title format, and falls
            // back to the generic closed string when the name is empty.
            title.setText(StringHelpers.isNullOrEmpty(restaurantName) ? getString(R.string.retail_closed) : restaurantName);
            message.setText(R.string.store_closed_error);
        } else {
            // For the name "Gate Café" the title is store_closed_title_format filled with that
            // name; an empty name shows retail_closed instead.
            title.setText(StringHelpers.isNullOrEmpty(restaurantName) ? getString(R.string.retail_closed)
                    : String.format(getString(R.string.store_closed_title_format), restaurantName));
            // The opening time is inserted as given and is not parsed; without one, a generic
            // closed message is shown.
            message.setText(StringHelpers.isNullOrEmpty(openingTime) ? getString(R.string.store_closed_message)
                    : String.format(getString(R.string.store_closed_opens_at_format), openingTime));
        }

        findViewById(R.id.store_closed_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only way out besides Back; finishing returns to the screen underneath.
                finish();
            }
        });
    }
}
