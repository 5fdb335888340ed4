/*
 * Runs the screen shown after an order, where the customer picks a tip (10, 15 or 20 percent of
 * the order total, or a custom amount), picks a saved card, and then sends the tip or declines it
 * before a thank-you view replaces the tipping view; the screen also lets them rate the store.
 * onCreate parses the order JSON passed in, writes the incoming rating into it, and builds header,
 * body and footer helpers that bind views from one layout. The shared cursusOrderJSON is the
 * running record: rating, comment and tip amount are written into it, and it is handed back to the
 * caller as a string extra with RESULT_OK. The body loads cards asynchronously and enables its tip
 * buttons only once at least one card arrives. Rating opens a separate rating activity, whose
 * result returns through onActivityResult.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar field and initializeBundle, getTintedBackButton and alertMessage are not declared
 * here, so they come from CursusActivityBase.
 */
public class CursusTippingActivity extends CursusActivityBase {


    /**
     * Result code sent when the user taps continue shopping, so the caller can tell it apart from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_CONTINUE_SHOPPING = 3;

    /**
     * onCreate reads this key as an int from the incoming bundle, but onActivityResult reads it as
     * a String from the rating screen's result.
     */
    public static final String INTENT_RATING_KEY = "Intent_Rating_Key";
    public static final String INTENT_COMMENT_KEY = "Intent_Comment_Key";

    /**
     * Carries the order as a JSON string both into this screen and back out in results.
     */
    public static final String INTENT_ORDER_JSON_STRING_KEY = "Intent_Order_Json_String_Key";
    public static final String INTENT_ORDER_ID_KEY = "Intent_Order_Id_Key";


    private LinearLayout tippingBodyTippingContainer;
    private LinearLayout tippingBodyThankYouContainer;

    StyledTextView tipGoesToTextView;

    private TippingBody bodyContainer;
    private TippingHeader headerContainer;
    private TippingFooter footerContainer;

    /**
     * Set only after the rating screen returns RESULT_OK; it decides whether the up button hands
     * the updated JSON back.
     */
    private boolean ratingChanged = false;
    /**
     * True when the order could not be tipped on entry; a rating result then closes this screen at
     * once.
     */
    private boolean wasAlreadyTipped = false;
    private CursusOrder cursusOrder;
    /**
     * Mutable JSON copy of the order; cursusOrder is parsed from it once in onCreate, so later
     * puts change only the JSON.
     */
    private JSONObject cursusOrderJSON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning skips inflating and
        // binding views.
        if(isFinishing())
            return;

        setContentView(R.layout.activity_cursus_tipping);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        toolbar.setNavigationIcon(getTintedBackButton());


        tippingBodyTippingContainer = (LinearLayout)findViewById(R.id.tipping_body_tipping_container);
        tippingBodyThankYouContainer = (LinearLayout)findViewById(R.id.tipping_body_thankyou_container);

        Bundle values = initializeBundle(savedInstanceState);

        // Defaults to 5 only when no bundle is available; Bundle.getInt returns 0 if the key is
        // absent from an existing bundle.
        int rating = 5;
        if(values != null) {
            rating = values.getInt(INTENT_RATING_KEY);
            String currentOrderJSONString = values.getString(INTENT_ORDER_JSON_STRING_KEY);

            StringBuilder b = new StringBuilder("rating: ");
            b.append(rating);
            b.append(" order with length of: ");
            b.append(currentOrderJSONString.length());

            try {
                cursusOrderJSON = new JSONObject(currentOrderJSONString);
                // Written as a string before the order object is built, so both the parsed order
                // and any returned JSON carry the incoming rating.
                cursusOrderJSON.put("storeOrderRating", String.valueOf(rating));
                cursusOrder = CursusOrder.getCursusOrderFromJSON(cursusOrderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The helpers look views up with findViewById, so they must be built after setContentView;
        // building the body also starts the card request.
        headerContainer = new TippingHeader(this, cursusOrder);
        bodyContainer = new TippingBody(this, cursusOrder);
        footerContainer = new TippingFooter(this, rating, cursusOrder);

        tipGoesToTextView = (StyledTextView)findViewById(R.id.tipping_body_tip_goes_to);

        // With no tip window (for example tipWindowMinutes 0) or an order not valid for a tip, the
        // thank-you view shows at once and the tip recipient label is hidden.
        if(cursusOrder.tipWindowMinutes <= 0
                || !cursusOrder.isValidForTip()){
            showThanksScreen();
            wasAlreadyTipped = true;
            tipGoesToTextView.setVisibility(View.GONE);
        }

        try {
            // Logging is wrapped so any failure in it cannot stop the screen from opening.
            CursusLog cursusLog = new CursusLog();
            cursusLog.logCustomerAction(CursusTippingActivity.this, "59", cursusOrder.getAirportIdent());
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Without a rating change no result is set, so the caller receives the default
            // RESULT_CANCELED.
            if(ratingChanged) {
                Intent data = new Intent();
                data.putExtra(INTENT_ORDER_JSON_STRING_KEY, cursusOrderJSON.toString());
                setResult(RESULT_OK, data);
            }
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the store name, airport ident and gate labels, then loads the store thumbnail.
     */
    private class TippingHeader {
        private CircleImageView thumbnailImageView;
        private StyledTextView nameTextView;
        private StyledTextView airportTextView;
        private StyledTextView gateTextView;

        public TippingHeader(Activity activity, CursusOrder order){
            thumbnailImageView = (CircleImageView)findViewById(R.id.tipping_header_thumbnail);
            nameTextView = (StyledTextView)findViewById(R.id.tipping_header_storename);
            airportTextView = (StyledTextView)findViewById(R.id.tipping_header_airport);
            gateTextView = (StyledTextView)findViewById(R.id.tipping_header_gate);

            nameTextView.setText(order.getStoreName());
            airportTextView.setText(order.getAirportIdent());
            gateTextView.setText(order.getGateToStore());

            asyncLoadImage(order);

        }

        /**
         * Builds the image URL by appending "CursusMenuImages/" and the image name to the base
         * from WebserviceHandler.getImageUrl(); it skips the request when the order has no image
         * name.
         */
        private void asyncLoadImage(CursusOrder order){
            if(order.storeImageName == null)
                return;

            Grab.getInstance().getImageLoader().get(String.format("%sCursusMenuImages/%s", WebserviceHandler.getImageUrl(), order.storeImageName), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader can call onResponse immediately with a null bitmap
                    // before the load finishes, so only a real bitmap replaces the placeholder.
                    if(response.getBitmap() != null) {
                        thumbnailImageView.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only printed, and the thumbnail keeps whatever the layout shows.
                    if(error != null)
                        error.printStackTrace();
                }

            });
        }

    }

    /**
     * Holds the four tip options, the card spinner and the tip and no-tip buttons; selectedButton
     * is shared by every click listener and always points at the option currently highlighted.
     */
    private class TippingBody {
        /**
         * Used as the context for dialogs and requests without holding the activity strongly.
         */
        private WeakReference<CursusTippingActivity> activity;

        TippingBodyPercentButton selectedButton;
        StyledTextView continueShoppingTextView;

        Spinner spinner;
        Button noTipButton;
        Button tipButton;
        CursusTippingSpinnerModel selectedSpinnerModel;
        private CursusTippingSpinnerAdapter spinnerAdapter;

        TippingBodyPercentButton percent10Button;
        TippingBodyPercentButton percent15Button;
        TippingBodyPercentButton percent20Button;
        TippingBodyPercentButton percentCustomButton;

        private ArrayList<CursusTippingSpinnerModel> spinnerModelArrayList = new ArrayList<>();

        public TippingBody(CursusTippingActivity activity, final CursusOrder order){

            this.activity = new WeakReference<>(activity);

            // Each preset's amount is percent × order total, for example 0.15 × 40.00 = 6.00; the
            // custom option starts at 0 so its amount label stays hidden.
            percent10Button = createPercentButton(R.id.tipping_body_10_percent_container, order, 0.1f);
            percent15Button = createPercentButton(R.id.tipping_body_15_percent_container, order, 0.15f);
            percent20Button = createPercentButton(R.id.tipping_body_20_percent_container, order, 0.20f);
            percentCustomButton = createPercentButton(R.id.tipping_body_custom_container, order, 0f);
            percentCustomButton.isCustom = true;

            continueShoppingTextView = (StyledTextView)findViewById(R.id.tipping_body_continue_shopping);

            spinner = (Spinner)findViewById(R.id.tipping_body_spinner);
            noTipButton = (Button)findViewById(R.id.tipping_body_notip_button);
            tipButton = (Button)findViewById(R.id.tipping_body_tip_button);

            setupButtons();

            // Preselecting 15 percent means confirming without tapping an option tips 15 percent.
            selectedButton = percent15Button;
            selectedButton.setSelected(true);

            // Runs last because setupSpinner may strip the option listeners that
            // createPercentButton has just attached.
            reloadCards();
        }

        private void setupButtons(){
            noTipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTip();
                }
            });

            tipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Amount and percent are captured when the dialog opens, so the amount sent
                    // matches the message; %1$.02f shows 6.0 as "6.00".
                    final float amount = selectedButton.tippingAmount;
                    final float percent = selectedButton.percent;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity.get())
                            .setTitle(R.string.app_name)
                            .setMessage(String.format("Confirming a tip of %1$.02f for %2$s?", amount, cursusOrder.getStoreName()))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The card token is taken from the spinner's selection at the
                                    // moment Yes is tapped.
                                    sendTip(percent, amount, selectedSpinnerModel.CardToken);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                }
            });

            continueShoppingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SAVE CURSUS LOG
                    try {
                        CursusLog cursusLog = new CursusLog();
                        cursusLog.logCustomerAction(CursusTippingActivity.this, "62", "storeWaypointID:"+cursusOrder.getStoreWaypointID());
                    } catch (Exception e) {
                    }

                    // Returns RESULT_CONTINUE_SHOPPING with no data and closes the screen.
                    setResult(RESULT_CONTINUE_SHOPPING, null);
                    finish();
                }
            });
        }

        /**
         * Wraps one option layout and attaches a click handler that moves the highlight to it; for
         * the custom option it also opens an amount dialog.
         */
        private TippingBodyPercentButton createPercentButton(int id, final CursusOrder order, final float percent){
            LinearLayout layout = (LinearLayout)findViewById(id);
            final TippingBodyPercentButton button = new TippingBodyPercentButton(layout, order, percent);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final EditText input;
                    final InputMethodManager imm;

                    // Remembered so that cancelling, or entering less than 0.01, puts the
                    // highlight back on the previous option.
                    final TippingBodyPercentButton lastButton = selectedButton;

                    if(selectedButton != null) {
                        selectedButton.setSelected(false);
                    }

                    selectedButton = button;
                    selectedButton.setSelected(true);

                    if(selectedButton.isCustom){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
                        builder.setTitle(CursusTippingActivity.this.getResources().getString(R.string.tipping_body_tip));
                        builder.setMessage(CursusTippingActivity.this.getResources().getString(R.string.tipping_body_enter_the_tip_amount));

                        // Set up the input
                        input = new EditText(activity.get());

                        // Accept a decimal number
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        builder.setView(input);

                        // Set up the buttons
                        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String str = input.getText().toString();
                                // Empty input becomes "0", which falls below the threshold and
                                // reverts the selection.
                                if(StringHelpers.isNullOrEmpty(str))
                                    str = "0";
                                // The input type allows only digits and one decimal point, so a
                                // single "." can still reach here; it is treated as no tip.
                                float value;
                                try {
                                    value = Float.parseFloat(str);
                                } catch (NumberFormatException e) {
                                    value = 0;
                                }
                                // For example "0.005" reverts to the previous option, while "2.5"
                                // stores 2.5 and shows it; the custom option's percent stays 0
                                // either way.
                                if(value < 0.01){
                                    selectedButton.setSelected(false);
                                    selectedButton = lastButton;
                                    selectedButton.setSelected(true);
                                }else {
                                    selectedButton.tippingAmount = value;
                                    selectedButton.resetAmount();
                                }
                                input.clearFocus();
                                // Toggles the keyboard back, pairing with the forced show made
                                // when the dialog opened.
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedButton.setSelected(false);
                                selectedButton = lastButton;
                                selectedButton.setSelected(true);

                                input.clearFocus();

                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                dialog.cancel();
                            }
                        });

                        builder.show();

                        // Focus and the forced keyboard come after show() so the field is ready
                        // for typing at once.
                        input.requestFocus();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            });

            return button;
        }

        /**
         * State and views of one tip option: its percent, its money amount, its container, and a
         * custom flag.
         */
        private class TippingBodyPercentButton {
            public float percent;
            public float tippingAmount;
            public View parentView;
            private StyledTextView percentTextView;
            private StyledTextView amountTextView;
            public boolean isCustom = false;

            public TippingBodyPercentButton(View parentView, final CursusOrder order, float percent){
                this.percent = percent;
                // The total comes as a string and is parsed here, for example 0.20 × "23.50" gives
                // 4.7.
                this.tippingAmount = percent * Float.parseFloat(order.getTotalCost());
                this.parentView = parentView;
                this.percentTextView = (StyledTextView)parentView.findViewById(R.id.tipping_body_percent);
                this.amountTextView = (StyledTextView)parentView.findViewById(R.id.tipping_body_amount);

                resetAmount();
            }

            /**
             * Selected options get a green background and white text; others get light gray with
             * gray text. The amount label is null-checked before it is styled.
             */
            public void setSelected(boolean selected){
                if(selected){
                    parentView.setBackground(getResources().getDrawable(R.drawable.rounded_corner_cursus_green));
                    percentTextView.setTextColor(getResources().getColor(R.color.cursus_white_text));
                    if(amountTextView != null) {
                        amountTextView.setTextColor(getResources().getColor(R.color.cursus_white_text));
                    }
                }else{
                    parentView.setBackground(getResources().getDrawable(R.drawable.rounded_corner_light_gray));
                    percentTextView.setTextColor(getResources().getColor(R.color.grab_text_gray));
                    if(amountTextView != null) {
                        amountTextView.setTextColor(getResources().getColor(R.color.grab_text_gray));
                    }
                }
            }

            public void resetAmount(){
                // A zero amount (the custom option before input) hides the amount label instead of
                // showing a zero value.
                if(this.tippingAmount == 0){
                    this.amountTextView.setVisibility(View.GONE);
                    return;
                }
                // Formatted with the currency symbol of the current airport.
                amountTextView.setText(CurrencyFormatter.format(this.tippingAmount, CursusData.retrieveCurrencySymbolForCurrentAirport()));
                this.amountTextView.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Fetches the customer by login email and turns each entry of the "braintrees" array into
         * a card model. The list is cleared first so repeated loads do not duplicate cards, and
         * setupSpinner runs in finally so the controls are set even after an error.
         */
        private void reloadCards(){
           new CustomerProvider().getCustomer(activity.get(), Grab.getLoginManager().getUserEmail(activity.get()), true, new Procedure<HttpGenericResponse<JSONObject>>() {
                    @Override
                    public void execute(HttpGenericResponse<JSONObject> passObject) {
                        try {
                            spinnerModelArrayList.clear();
                            if(passObject.Error == null){
                                JSONArray jsonArray = passObject.ResponseObject.getJSONArray("braintrees");

                                for(int i =0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    CursusTippingSpinnerModel model = new CursusTippingSpinnerModel();
                                    model.CardToken = object.getString("btCardToken");
                                    model.CardName = object.getString("cardDescription");
                                    // Falls back to the card holder name when the description is
                                    // empty or only whitespace.
                                    if(StringHelpers.isNullOrEmpty(model.CardName.trim())){
                                        model.CardName = object.getString("cardHolderName");
                                    }
                                    model.CardType = object.getString("cardType");
                                    model.CardMaskedNumber = object.getString("cardMaskedNumber");

                                    spinnerModelArrayList.add(model);
                                }
                            }else{
                                // On a request error the list stays empty, so setupSpinner will
                                // disable the tip controls.
                                alertMessage(passObject.Error.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            setupSpinner();
                        }
                    }
                });
            }

            /**
             * With no cards, removes the click listeners from all four options and disables the
             * spinner. The tip and no-tip buttons are enabled only when at least one card is
             * loaded.
             */
            private void setupSpinner() {

                if(spinnerModelArrayList.size() == 0){
                    percent10Button.parentView.setOnClickListener(null);
                    percent15Button.parentView.setOnClickListener(null);
                    percent20Button.parentView.setOnClickListener(null);
                    percentCustomButton.parentView.setOnClickListener(null);
                    spinner.setEnabled(false);
                }
                tipButton.setEnabled(spinnerModelArrayList.size() > 0);
                noTipButton.setEnabled(spinnerModelArrayList.size() > 0);

                spinnerAdapter = new CursusTippingSpinnerAdapter(activity.get(), R.layout.cursus_tipping_spinner, spinnerModelArrayList, getResources());
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter and this handler share spinnerModelArrayList, so the
                        // position maps straight to the chosen card.
                        selectedSpinnerModel = spinnerModelArrayList.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        selectedSpinnerModel = null;
                    }
                });
            }
    }

    /**
     * Binds the rating bar and the write-review link; both open the rating screen with the current
     * order JSON.
     */
    private class TippingFooter {
        CursusTippingActivity parent;
        RatingBar ratingBar;
        StyledTextView writeReviewButton;

        public TippingFooter(CursusTippingActivity parent, int currentRating, final CursusOrder order) {
            this.parent = parent;
            ratingBar = (RatingBar) findViewById(R.id.tipping_footer_rating);
            writeReviewButton = (StyledTextView) findViewById(R.id.tipping_footer_write_review);

            ratingBar.setRating(currentRating);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Skips setRating calls made in code, such as the ones in this constructor and
                    // in onActivityResult, so they do not reopen the rating screen.
                    if(!fromUser) return;
                    try {
                        // SAVE CURSUS LOG
                        try {
                            CursusLog cursusLog = new CursusLog();
                            cursusLog.logCustomerAction(CursusTippingActivity.this, "60", "storeWaypointID:"+ cursusOrder.getStoreWaypointID()+" - star:"+rating);
                        } catch (Exception e) {
                        }

                        // The rating is truncated to an int (3.5 becomes "3") and stored before
                        // the rating screen opens, so that screen receives it.
                        cursusOrderJSON.put("storeOrderRating", "" + (int)rating);
                        openRatingActivity();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            writeReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SAVE CURSUS LOG
                    try {
                        CursusLog cursusLog = new CursusLog();
                        cursusLog.logCustomerAction(CursusTippingActivity.this, "61", "storeWaypointID:"+ cursusOrder.getStoreWaypointID());
                    } catch (Exception e) {
                    }

                    openRatingActivity();
                }
            });
        }

        private void openRatingActivity(){
            Intent intent = new Intent(parent.getApplicationContext(), CursusTippingRatingActivity.class);
            intent.putExtra(INTENT_ORDER_JSON_STRING_KEY, cursusOrderJSON.toString());
            // request code 2: rating screen
            parent.startActivityForResult(intent, CursusTippingRatingActivity.REQUEST_RATING_COMMENT_RESULT);
        }
    }

    /**
     * Handles only the rating screen's request, and only with RESULT_OK; the returned rating and
     * comment strings go into the order JSON, and the rating bar is synced.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ){
        if(requestCode == CursusTippingRatingActivity.REQUEST_RATING_COMMENT_RESULT) {
            if(resultCode != RESULT_OK) return;
            String rating = data.getStringExtra(INTENT_RATING_KEY);
            String comment = data.getStringExtra(INTENT_COMMENT_KEY);

            try {
                cursusOrderJSON.put("storeOrderRating", rating);
                cursusOrderJSON.put("storeOrderComment", comment);
                ratingChanged = true;
                // A rating that is not a number is caught here; the JSON still holds it, but the
                // bar keeps its old value.
                footerContainer.ratingBar.setRating(Float.parseFloat(rating));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch(NumberFormatException e){
                e.printStackTrace();
            }

            // When tipping was not possible, the updated JSON goes back at once and the screen
            // closes.
            if(wasAlreadyTipped) {
                Intent intent = new Intent();
                intent.putExtra(INTENT_ORDER_JSON_STRING_KEY, cursusOrderJSON.toString());
                setResult(RESULT_OK, intent);
                this.finish();
            }

        }
    }


    /**
     * On success, stores the amount as "orderTip" in the order JSON and shows the thank-you view.
     * On failure it alerts and leaves the tipping view, so the user can try again.
     */
    private void sendTip(float percent, final float amount, String cardToken){

        new OrderTippingProvider().saveTipping(this, percent, amount, cardToken, cursusOrder.getOrderId(), Grab.getLoginManager().getUserEmail(this), new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> passobject) {
                Exception exception = passobject.Error;
                if (exception == null) {
                    try {
                        cursusOrderJSON.put("orderTip", amount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    showThanksScreen();

                } else {
                    alertMessage(exception.getMessage());

                }
            }
        });

    }


    private void cancelTip(){
        // Records that no tip is given; only a successful response switches to the thank-you view.
        new OrderTippingProvider().saveNoTipping(this, cursusOrder.getOrderId(), Grab.getLoginManager().getUserEmail(this), new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> passobject) {
                Exception exception = passobject.Error;
                if (exception == null) {
                    showThanksScreen();
                } else {
                    alertMessage(exception.getMessage());

                }
            }
        });
    }

    /**
     * Swaps only the two body containers; the tip recipient label is hidden separately, in
     * onCreate.
     */
    private void showThanksScreen(){
        tippingBodyTippingContainer.setVisibility(View.GONE);
        tippingBodyThankYouContainer.setVisibility(View.VISIBLE);
    }
}
