/*
 * Collects a guest's card number, expiry, zip code, security code and name, checks them after
 * every edit, and submits the cart as a guest order once the user confirms. Each field's
 * TextWatcher reformats its text in place and then calls validateFields. validateFields sets the
 * check marks and card logo, and enables continue only when all five fields pass. Continue opens
 * an order summary dialog, and its confirm callback calls placeOrder. The reply either clears the
 * cart and opens orders, or replaces the form with an error panel that has a retry action.
 */
package com.welsanix.sky.grabsdk;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.GuestCheckout.OrderConfirmationDialogFragment;
import com.welsanix.sky.grabsdk.countryselector.CountrySelectorActivity;
import com.welsanix.sky.grabsdk.countryselector.CursusCountry;
import com.welsanix.sky.grabsdk.util.CursusLog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabGuestBillingActivity extends CursusActivityBase implements OrderConfirmationDialogFragment.DialogConfirmListener, OrderConfirmationDialogFragment.DialogCancelListener {

    private final String TAG = "GrabBillingActivity";
    /**
     * Fetched once in onCreate; supplies the summary dialog's figures and builds the order request
     * from the form text.
     */
    GrabCart currentCart;
    /**
     * Request codes let onActivityResult tell the country picker (100) from the card scanner
     * (200); any other code is handed to the superclass.
     */
    private final int COUNTRY_SELECTOR_REQUEST_CODE = 100;
    private int MY_SCAN_REQUEST_CODE = 200;
    EditText codeBox;
    EditText zipBox;
    EditText expDateBox;
    EditText cardNumberBox;
    EditText nameBox;
    ImageView zipCountryFlagImageView;
    ImageView zipCountryArrowImageView;
    Button continueButton;
    ScrollView scrollView;
    RelativeLayout useCameraArea;
    ImageView creditCardImage;
    private LinearLayout mPlaceOrderErrorLayout;
    private TextView mPlaceOrderError;
    private Button mPlaceOrderRetry;
    private Button mGoBackToRestaurants;

    /**
     * Card brand detected by the card number formatter, NONE until then; it picks the logo and is
     * passed to security code formatting and validation.
     */
    private Validation.creditCardType cardType = Validation.creditCardType.NONE;
    /**
     * One tinted check icon shared by all five fields as their right-hand drawable.
     */
    ScaleDrawable drawGreenCheck;
    private WeakReference<GrabGuestBillingActivity> weakActivityRef;

    // Country code used for zip code validation, defaults to device country code, or US
    private String mZipCodeLocal = "us";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves every view field unset, so nothing below may run.
        if (isFinishing()) {
            // Guard against this activity possibly killing itself early in the lifecycle
            return;
        }

        weakActivityRef = new WeakReference<>(this);

        setContentView(R.layout.activity_guest_billing);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Billing");

        // The back arrow only finishes this screen; the cart is left as it is.
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.guest_billing_main_scroll);

        cardNumberBox = (EditText) findViewById(R.id.cardNumberBox);
        // beforeTextChanged and onTextChanged are empty in every watcher here; all work happens in
        // afterTextChanged, once the edit has landed.
        cardNumberBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs before validateFields so the checks use the brand detected from the freshly
                // formatted number.
                cardType = Formatting.formatCreditCardNumber(s);
                validateFields();
            }
        });
        expDateBox = (EditText) findViewById(R.id.expDateBox);
        expDateBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Formatting.formatDateEditable(s);
                validateFields();
            }
        });
        zipBox = (EditText) findViewById(R.id.zipBox);
        zipBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims to the maximum length for the current zip country. Picking another country
                // later only revalidates; it does not trim text already typed.
                Validation.limitZipCodeToMaxLength(s, mZipCodeLocal);
                validateFields();
            }
        });

        codeBox = (EditText) findViewById(R.id.codeBox);
        codeBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the brand from the last card number edit. Changing the card number
                // afterwards revalidates the code but does not reformat it until this field is
                // edited again.
                Formatting.formatSecurityCode(s, cardType);
                validateFields();
            }
        });

        nameBox = (EditText) findViewById(R.id.nameBox);
        nameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name gets no formatting, only revalidation.
                validateFields();
            }
        });

        String countryCode = Locale.getDefault().getCountry();
        // For example, a device country of "US" gives "us"; an empty country gives "us" too.
        mZipCodeLocal = !StringHelpers.isNullOrEmpty(countryCode) ? countryCode.toLowerCase() : "us";

        zipCountryFlagImageView = (ImageView) findViewById(R.id.activity_guest_billing_country_flag);
        zipCountryArrowImageView = (ImageView) findViewById(R.id.activity_guest_billing_country_arrow);

        // The flag and the arrow both open the same country picker.
        zipCountryFlagImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectZipCodeCountry();
            }
        });

        zipCountryArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectZipCodeCountry();
            }
        });


        continueButton = (Button) findViewById(R.id.continueButton);
        // validateFields enables this button only when all five fields pass, so the dialog is
        // reached only with valid input.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationView();
            }
        });

        // Zero means no custom color, so the layout's own background stays. Otherwise the
        // background is built from this color, a pressed shade derived from it, and light gray.
        if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
            int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            continueButton.setBackground(Utils.getButtonBackgroundWithStates(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), pressedColor, pressedColor, getResources().getColor(R.color.grab_text_light_gray), getResources().getColor(R.color.grab_text_light_gray), Utils.convertDpToPixelInt(this, 3.0f), 0));
        }

        mPlaceOrderErrorLayout = (LinearLayout) findViewById(R.id.guest_billing_llPlaceOrderErrorLayout);
        mPlaceOrderError = (TextView) findViewById(R.id.guest_billing_tvPlaceOrderError);
        mPlaceOrderRetry = (Button) findViewById(R.id.guest_billing_btnRetryPlacingOrder);
        mGoBackToRestaurants = (Button) findViewById(R.id.guest_billing_btnGoBackToRestaurants);

        // The error panel's second action leaves for the main menu without placing the order.
        mGoBackToRestaurants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainMenu(null);
            }
        });

        creditCardImage = (ImageView) findViewById(R.id.guest_billing_creditCardImage);
        useCameraArea = (RelativeLayout) findViewById(R.id.guest_billing_useCameraArea);
        useCameraArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging errors are swallowed so the scan always starts.
                try {
                    CursusLog logger = new CursusLog();
                    logger.logCustomerAction(GrabGuestBillingActivity.this, "55", "");
                } catch (Exception e) {   }
                StartScan();
            }
        });

        // A ScaleDrawable at level 0 draws nothing, hence level 1. mutate() gives this instance
        // its own state, so the green tint does not spread to other drawables loaded from the same
        // resource.
        drawGreenCheck = (ScaleDrawable) getResources().getDrawable(R.drawable.icon_check_scaled);
        drawGreenCheck.setLevel(1);
        drawGreenCheck.mutate().setColorFilter(getResources().getColor(R.color.primaryColor_green), PorterDuff.Mode.SRC_IN);

        currentCart = GrabCartHelper.getShoppingCart();


        StyledTextView paymentMessageTextView = (StyledTextView) findViewById(R.id.guest_billing_intl_payment_disclaimer);
        // Guarded because the view may be absent from the layout; with no stored message the
        // disclaimer is blank.
        if(paymentMessageTextView != null) {
            paymentMessageTextView.setText((SharedPreferencesKeys.getSharedPreferencesCommon()).getString(SharedPreferencesKeys.paymentMessage, ""));
        }

        // Must come after the flag views, card image, check icon and continue button are found,
        // because it ends in validateFields, which touches all of them.
        updateUIForCountryCode(mZipCodeLocal);

        validateFields();

        // Logging errors are ignored so they cannot break screen setup.
        try {
            CursusLog l = new CursusLog();
            l.logCustomerAction(this, "21", "");
        } catch(Exception e) {}
    }

    /**
     * Passes the current code so the picker can show it; the choice comes back through
     * onActivityResult under COUNTRY_SELECTOR_REQUEST_CODE.
     */
    private void selectZipCodeCountry() {

        Intent countryIntent = new Intent(getBaseContext(), CountrySelectorActivity.class);
        countryIntent.putExtra("COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY", mZipCodeLocal);
        startActivityForResult(countryIntent, COUNTRY_SELECTOR_REQUEST_CODE);
    }

    //Shows confirmation dialog on continueButton click, prompting the user for additional confirmation
    private void showConfirmationView() {
        // Stays false when the cached "cursus" file fails to parse as JSON.
        boolean hasMultipleLocations = false;
        try {
            JSONObject mainJson = new JSONObject(CursusData.readFromFile(this, "cursus"));
            hasMultipleLocations = CursusData.storeHasMultipleLocationsAtCurrentAirport(mainJson, currentCart.getStoreID(), currentCart.getStoreWaypointID());
        } catch (JSONException e) {    }

        // The summary figures come straight from the cart's order cost; nothing is recomputed
        // here.
        OrderConfirmationDialogFragment dialog = OrderConfirmationDialogFragment.getInstance(currentCart.getStoreName(), currentCart.getStoreNearGate(), currentCart.getStorePrepTime(), currentCart.getOrderCost().getSubTotalCostBeforeDiscount(), currentCart.getOrderCost().getTaxes(), currentCart.getOrderCost().getDiscount(), currentCart.getOrderCost().getOrderTotal(), hasMultipleLocations);
        // The dialog calls back into onDialogConfirmed or onDialogCancelled on this activity.
        dialog.setCancelListener(this);
        dialog.setConfirmListener(this);
        dialog.show(getSupportFragmentManager(), "order_confirmation");
    }

    /**
     * Runs all five checks before touching the UI, so each mark reflects its own field even when
     * an earlier field fails. Returns true and enables continue only when every check passes.
     */
    private boolean validateFields() {

        boolean isValidCreditCardNumberFields = Validation.validateCreditCardNumberField(cardNumberBox, cardType);
        boolean isValidExperidationDateFeilds = Validation.validateCreditCardExpiration(expDateBox);
        boolean isValidZipCodeFields = Validation.validateZipCodeInternational(zipBox.getText().toString(), mZipCodeLocal);
        boolean isValidCreditCardSecurityFields = Validation.validateCreditCardSecurityCode(codeBox, cardType);
        boolean isValidNameFields = Validation.validateNameField(nameBox);

        // NONE or any other unlisted brand hides the logo.
        switch (cardType) {
            case DISCOVER:
                creditCardImage.setImageResource(R.drawable.cc_discover);
                creditCardImage.setVisibility(View.VISIBLE);
                break;
            case AMEX:
                creditCardImage.setImageResource(R.drawable.cc_amex);
                creditCardImage.setVisibility(View.VISIBLE);
                break;
            case VISA:
                creditCardImage.setImageResource(R.drawable.cc_visa);
                creditCardImage.setVisibility(View.VISIBLE);
                break;
            case MASTER_CARD:
                creditCardImage.setImageResource(R.drawable.cc_mastercard);
                creditCardImage.setVisibility(View.VISIBLE);
                break;
            default:
                creditCardImage.setVisibility(View.GONE);
                break;
        }

        if (isValidCreditCardNumberFields) {
            showValidationCheck(cardNumberBox);
        } else {
            hideValidationCheck(cardNumberBox);
        }
        if (isValidExperidationDateFeilds) {
            showValidationCheck(expDateBox);
        } else {
            hideValidationCheck(expDateBox);
        }
        if (isValidZipCodeFields) {
            showValidationCheck(zipBox);
        } else {
            hideValidationCheck(zipBox);
        }
        if (isValidCreditCardSecurityFields) {
            showValidationCheck(codeBox);
        } else {
            hideValidationCheck(codeBox);
        }
        if (isValidNameFields) {
            showValidationCheck(nameBox);
        } else {
            hideValidationCheck(nameBox);
        }

        if (isValidCreditCardNumberFields && isValidExperidationDateFeilds && isValidZipCodeFields && isValidCreditCardSecurityFields && isValidNameFields) {
            continueButton.setEnabled(true);
            return true;
        }
        continueButton.setEnabled(false);
        return false;
    }

    /**
     * Puts the shared check at the field's right end with no gap before it.
     */
    private void showValidationCheck(EditText field) {
        field.setCompoundDrawablesWithIntrinsicBounds(null, null, drawGreenCheck, null);
        field.setCompoundDrawablePadding(0);
    }

    private void hideValidationCheck(EditText field) {
        field.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * This callback and the retry button are the only callers of placeOrder.
     */
    @Override
    public void onDialogConfirmed() {
        placeOrder();
    }

    /**
     * Cancelling leaves the form as it was, so the user can edit and press continue again.
     */
    @Override
    public void onDialogCancelled() {
    }

    //Begins Using Camera for scanning credit card info
    private void StartScan() {
        // The scanner must capture expiry and security code, but not a postal code.
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        //Parameters for card.io
        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", true);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is used; a cancelled picker keeps the current country.
        if (requestCode == COUNTRY_SELECTOR_REQUEST_CODE) { // Country selected

            if (resultCode == RESULT_OK) {

                String countryCode = data.getStringExtra("COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY");
                updateUIForCountryCode(countryCode);
            }

        } else if (requestCode == MY_SCAN_REQUEST_CODE) { // card.io scan response

            // The scan's result code is not checked; the card is used whenever the intent carries
            // a scan result.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                // Setting text fires the field's TextWatcher, so the scanned number is
                // reformatted, its brand detected and all fields revalidated, as with typing.
                cardNumberBox.setText(scanResult.getFormattedCardNumber());

                if (scanResult.isExpiryValid()) {
                    // Takes the last two digits of a four-digit year. For example, 2027 and month
                    // 3 give "27" and "03", so the box receives "03/27".
                    String cardYear = String.valueOf(scanResult.expiryYear );
                    cardYear = cardYear.substring(2, 4);
                    String cardMonth = String.valueOf(scanResult.expiryMonth);

                    if(cardMonth.length() < 2) {
                        cardMonth = "0" + cardMonth;
                    }

                    expDateBox.setText(cardMonth + "/" + cardYear);
                }

                // Copied only when the scanner returned a code; otherwise any typed code stays.
                if (scanResult.cvv != null) {
                    //Contains 3-4 digit security code.
                    codeBox.setText(scanResult.cvv);
                }

                String postalCode = scanResult.postalCode;

                // Copied only when present; a null leaves the typed zip untouched.
                if (postalCode != null) {

                    zipBox.setText(postalCode);
                }


            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the request from the current field text and the cart, posts it, and handles the reply
     * in a callback. Also re-run by the retry button, which sends whatever the form holds then.
     */
    private void placeOrder() {

        try {
            CursusLog l = new CursusLog();
            l.logCustomerAction(this, "43", "guest:" + currentCart.getUserEmail());
            l.logCustomerAction(this, "43", "kobp:" + WebserviceHandler.getKOBP());
        } catch(Exception e) {}

        JSONObject orderJSON = currentCart.buildOrderRequestWithCreditCard(nameBox.getText().toString(), zipBox.getText().toString(), cardNumberBox.getText().toString(), expDateBox.getText().toString(), codeBox.getText().toString());
        OrderProvider orderProvider = new OrderProvider();

        // Use newly created version of checkout guest
        orderProvider.saveGuestCheckoutOrderV2(this, orderJSON, true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> data) {
                // Success needs no transport error and an "exception" value that is missing,
                // empty, or the text "null" in any case; for example, "NULL" still counts as
                // success.
                if (null == data.Error) {
                    try {

                        // has() guards getString, which throws JSONException for a missing key; a
                        // missing field therefore reads as null.
                        String exceptionMessage = data.ResponseObject.has("exception") ? data.ResponseObject.getString("exception") : null;
                        if (null == exceptionMessage || 0 == exceptionMessage.compareToIgnoreCase("null") || 0 == exceptionMessage.compareToIgnoreCase("")) {

                            try {
                                CursusLog l = new CursusLog();
                                l.logCustomerAction(GrabGuestBillingActivity.this, "67", "success orderID:" + data.ResponseObject.getString("orderID"));
                                l.logCustomerAction(GrabGuestBillingActivity.this, "67", "kobp:" + WebserviceHandler.getKOBP());
                            } catch(Exception e){}

                            // The cart is cleared before the listener and history update. The
                            // bundle then asks the main menu to open orders, and to finish after
                            // launch when that is configured.
                            GrabCartHelper.clearShoppingCart();

                            if (Grab.getOnGrabOrderListener() != null) {
                                JSONObject orderData = OrderHelper.getOrderDetails(data.ResponseObject);
                                Grab.getOnGrabOrderListener().onGrabOrderSuccessful(orderData);
                            }
                            OrderHelper.addOrderToLocalHistory(data.ResponseObject);
                            Bundle b = new Bundle();
                            if (Grab.getPostCheckoutLeaveGrab()){
                                b.putBoolean("FINISH_AFTER_LAUNCH",true);
                            }
                            b.putBoolean("LAUNCH_ORDERS",true);
                            goToMainMenu(null, b);

                            return;
                        }  else {
                            try {
                                CursusLog l = new CursusLog();
                                l.logCustomerAction(GrabGuestBillingActivity.this, "67", "failure:" + (!StringHelpers.isNullOrEmpty(exceptionMessage) ? exceptionMessage : "unknown error"));
                                l.logCustomerAction(GrabGuestBillingActivity.this, "67", "kobp:" + WebserviceHandler.getKOBP());
                            } catch(Exception e){}
                            // Called first because it writes the generic text only for an empty
                            // message; a real server message is then shown as is.
                            onPlaceOrderError(exceptionMessage);
                            if (exceptionMessage != null && !StringHelpers.isNullOrEmpty(exceptionMessage)) {
                                mPlaceOrderError.setText(exceptionMessage);
                            }
                            return;
                        }


                    } catch (JSONException v) {
                    }
                }
                // Reached on a transport error or a JSON parse failure. The empty message selects
                // the generic text with the store name and the plain retry action.
                onPlaceOrderError("");
            }
        });

    }

    /**
     * An unknown code clears the flag but keeps the previous mZipCodeLocal, so zip trimming and
     * validation go on using the last known country.
     */
    private void updateUIForCountryCode (String countryCode) {
        CursusCountry country = CursusCountry.getCountryByCode(countryCode);
        if (country != null) {
            mZipCodeLocal = countryCode;
            zipCountryFlagImageView.setImageDrawable(country.getDrawable(this));
        } else {
            zipCountryFlagImageView.setImageDrawable(null);
        }

        validateFields();
    }

    /*
        PRIVATE UTILITY
    */

    private void onPlaceOrderError(String exceptionMessage) {

        // The resource string is formatted with the store name as its argument.
        if (StringHelpers.isNullOrEmpty(exceptionMessage)) {
            String errorString = getResources().getString( R.string.order_cannot_be_processed );
            mPlaceOrderError.setText( String.format( errorString, currentCart.getStoreName()));
        }

        // Exactly "credit card failure", in any case, makes the button send the user back to the
        // form to re-enter details; any other message resubmits the order.
        if("credit card failure".equalsIgnoreCase((null != exceptionMessage ? exceptionMessage : ""))) {

            mPlaceOrderRetry.setText( R.string.guest_credit_card_info_reenter );
            mPlaceOrderRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlaceOrderErrorLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.VISIBLE);
                }
            });
        } else {

            mPlaceOrderRetry.setText(R.string.common_no_connection_retry);
            mPlaceOrderRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlaceOrderErrorLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.VISIBLE);
                    // placeOrder reads the boxes again, so the retry uses the form's current text.
                    placeOrder();
                }
            });
        }

        // Swaps the form for the error panel; both retry listeners undo these three visibility
        // changes.
        continueButton.setVisibility(View.GONE);
        mPlaceOrderErrorLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }
}
