/*
 * Shows a screen where the user rates a past order and writes a comment about it. onCreate reads
 * the order from a JSON string in the extras and fills the labels, the rating bar and the comment
 * box. The post button then calls saveRating, which sends the values through OrderTippingProvider.
 * On success it hands the submitted values back to the calling activity with setResult and closes
 * the screen. Telemetry calls are wrapped in empty catch blocks, so a logging failure never
 * interrupts the flow.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.welsanix.sky.grabsdk.util.CursusLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CursusTippingRatingActivity extends CursusActivityBase {
    public final static int REQUEST_RATING_COMMENT_RESULT = 2;
    /**
     * Set only when the extras hold an order that parses; the click handler, the telemetry block
     * and saveRating all read it.
     */
    private CursusOrder cursusOrder;
    private EditText commentTextEdit;
    private StyledTextView airportTextView;
    private StyledTextView storeTextView;
    private StyledTextView dateTextView;
    private RatingBar ratingBar;
    private Button postCommentButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup when the activity is already finishing at this point, so no layout, views or
        // listeners are created.
        if (isFinishing()) {
            return;
        }

        // Setup the layout
        setContentView(R.layout.activity_cursus_tipping_rating);
        // Find the layout views
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        this.storeTextView = (StyledTextView) findViewById(R.id.tipping_rating_comment_store);
        this.airportTextView = (StyledTextView) findViewById(R.id.tipping_rating_comment_airport);
        this.dateTextView = (StyledTextView) findViewById(R.id.tipping_rating_comment_date);
        this.ratingBar = (RatingBar) findViewById(R.id.tipping_rating_comment_rating);
        this.commentTextEdit = (EditText) findViewById(R.id.tipping_rating_comment_edittext);
        this.postCommentButton = (Button) findViewById(R.id.tipping_rating_comment_post_button);
        // Starts empty; a saved comment from the order overwrites this below when extras are
        // present.
        this.commentTextEdit.setText("");

        super.setSupportActionBar(this.toolbar);
        ActionBar actionbar = super.getSupportActionBar();
        // The bar returned here is the toolbar registered just above.
        actionbar.show();

        // Use the tinted back button as navigation icon
        this.toolbar.setNavigationIcon(this.getTintedBackButton());

        // get the order information passed in
        Bundle extras = this.initializeBundle(savedInstanceState);
        // Without extras no order data is applied and the views keep their layout defaults.
        if (extras != null) {
            try {
                // On a JSONException the catch below prints the trace and closes the screen, since
                // there is no order to rate.
                this.cursusOrder = CursusOrder.getCursusOrderFromJSON(new JSONObject(extras.getString("Intent_Order_Json_String_Key")));
                // Pass the store name to the action bar
                actionbar.setTitle(this.cursusOrder.getStoreName());
                // Set the toolbar title
                this.toolbar.setTitle(R.string.rating_activity_title);
                // Set the airport info
                this.airportTextView.setText(this.cursusOrder.getAirportIdent());
                // Set the date info
                this.dateTextView.setText(this.cursusOrder.getTransactionDateDisplay());
                // Set the current rating score
                float stars = this.cursusOrder.getStoreOrderRatingFloat();
                // Any stored rating at or below 0.1, such as 0 for an order never rated, is shown
                // as 5 stars; a stored 3.5 stays 3.5.
                this.ratingBar.setRating(stars > 0.1 ? stars : 5);
                // Set previous comment
                this.commentTextEdit.setText(this.cursusOrder.getStoreOrderComment());
                // set store name
                this.storeTextView.setText(this.cursusOrder.getStoreName());
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // Puts focus in the comment box so the user can type at once.
        commentTextEdit.requestFocus();

        // set up button action
        this.postCommentButton.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          try {
                                                              CursusLog _cursusLogger = new CursusLog();
                                                              // Logged before saving so the button press is
                                                              // recorded even if the save later fails.
                                                              _cursusLogger.logCustomerAction(CursusTippingRatingActivity.this, "60", "storeWaypointID:" + cursusOrder.getStoreWaypointID() + " - write review button");
                                                          } catch (Exception ae) {

                                                          }
                                                          // Runs after the telemetry try block whatever its
                                                          // outcome.
                                                          saveRating();
                                                      }
                                                  }
        );

        /** telemetry **/
        try {
            CursusLog _cursusLogger = new CursusLog();
            _cursusLogger.logCustomerAction(this, "60", "storeWaypointID:" + cursusOrder.getStoreWaypointID());
        } catch (Exception ae) {

        }
        /** End telemetry **/

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        if (item.getItemId() == android.R.id.home) {
            // Treats the toolbar's back arrow like the device back button; the call then still
            // falls through to the base handler.
            onBackPressed();
        }

        // Treat as normal menu press for other items
        return super.onOptionsItemSelected(item);
    }

    /**
     * Submit the rating to the Tipping API.
     */
    private void saveRating() {
        // All values are captured as final locals so the response callback sends back exactly what
        // was submitted.
        final String email = Grab.getLoginManager().getUserEmail(CursusTippingRatingActivity.this);
        final String waypointid = this.cursusOrder.getStoreWaypointID();
        final String orderid = this.cursusOrder.getOrderId();
        // The float rating is truncated to a whole number, so 3.5 stars is sent as "3".
        final String rating = "" + (int) this.ratingBar.getRating();
        // Surrounding whitespace is dropped, so "  Great  " is sent as "Great".
        final String comment = this.commentTextEdit.getText().toString().trim();

        /** telemetry - on 'submit' rating **/
        try {
            CursusLog _cursusLogger = new CursusLog();
            _cursusLogger.logCustomerAction(this, "60", "storeWaypointID:" + cursusOrder.getStoreWaypointID() + " - star:" + rating);
        } catch (Exception ae) {

        }
        /** End telemetry **/


        OrderTippingProvider orderTippingProvider = new OrderTippingProvider();
        // The callback receives the response; a null Error is treated as success.
        orderTippingProvider.saveOrderStarRating(this, email, orderid, waypointid, rating, comment, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> result) {
                if (result.Error == null) {
                    // The result carries the same comment, rating and order id strings that were
                    // sent.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Intent_Comment_Key", comment);
                    returnIntent.putExtra("Intent_Rating_Key", rating);
                    returnIntent.putExtra("Intent_Order_Id_Key", orderid);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    // On error the message is shown and the screen stays open, so the user can
                    // press post again.
                    alertMessage(result.Error.getMessage());
                }
            }
        });
    }
}
