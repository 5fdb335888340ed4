/*
 * Provides the screen for adding a new payment card or editing a stored one, with the card typed
 * in or scanned by card.io. onCreate binds the views and reads the launch bundle to choose the
 * mode, and in edit mode it fills the boxes from a JSON string; LoadData then attaches the text
 * watchers and the finish action. Every watcher calls ValidateData. ValidateData reveals the
 * hidden form once the card number is valid, sets the card image and the security code limit, and
 * colours the finish button from validateFields. The finish button sends either a new-card request
 * or an edit of the stored card token through PaymentProvider, and closes the screen on success.
 * Results from the scanner and the country selector arrive in onActivityResult, which refills the
 * boxes or switches the zip code country.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welsanix.sky.grabsdk.CardUtil;
import com.welsanix.sky.grabsdk.CursusActivityBase;
import com.welsanix.sky.grabsdk.CursusAddCreditCardRequest;
import com.welsanix.sky.grabsdk.Formatting;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.HttpGenericResponse;
import com.welsanix.sky.grabsdk.PaymentProvider;
import com.welsanix.sky.grabsdk.Procedure;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.Validation;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.countryselector.CountrySelectorActivity;
import com.welsanix.sky.grabsdk.countryselector.CursusCountry;
import com.welsanix.sky.grabsdk.login.CursusUserDataObject;
import com.welsanix.sky.grabsdk.util.CursusLog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The toolbar field, initializeBundle, getTintedBackButton and alertMessage are not declared in
 * this class, so they come from the base class.
 */
public class CursusPaymentAddCard extends CursusActivityBase {

    //Creates a Context for use with functions that do not exist as part of an activity or fragment (e.g., CursusUser)
    private static Context _context;

    // Request code for results from the country selector
    private final int COUNTRY_SELECTOR_REQUEST_CODE = 10;

    //Using this to track activity returns from the CardIOActivity
    private int MY_SCAN_REQUEST_CODE = 100; // arbitrary int

    /**
     * Defaults to false, which means edit mode. It becomes true from the bundle's newCard flag, or
     * later from any change to the card number box (see CardNumberEditor.onTextChanged). Its value
     * when the finish button is clicked decides whether an add request or an edit request is sent.
     */
    private boolean newCard = false;
    RelativeLayout useCameraArea;
    StyledTextView useCameraText;
    RelativeLayout cameraIconArea;
    StyledTextView cardNumberText;
    EditText cardNumberBox;
    CardNumberEditor cardNumberEditor;
    StyledTextView expDateText;
    EditText expDateBox;
    StyledTextView zipText;
    EditText zipBox;
    RelativeLayout zipBoxContainer;
    ImageView zipCodeFlagImageView;
    ImageView zipCodeArrowImageView;
    StyledTextView codeText;
    EditText codeBox;
    StyledTextView nameText;
    EditText nameBox;
    StyledTextView nickNameText;
    EditText nickNameBox;
    RelativeLayout finishArea;
    ImageView finishAddIcon;
    ImageView creditCardImage;

    ListView pageLayoutListView;
    /**
     * Holds this activity. It is passed to the PaymentProvider calls as the activity that shows
     * progress while a request runs.
     */
    FragmentActivity webserviceActivity;

    // True while most of the page is hidden until a valid card number is entered
    boolean screenBottomHidden;

    //Objects passed into this activity
    private JSONObject cardData;
    /**
     * Filled from cardData in edit mode. Of these values, only btCardtoken is sent back to the
     * server, in the edit call. The others either fill the boxes or are only kept in memory.
     */
    String btCardtoken = "";
    String btCustomerID = "";
    String cardDescription = "";
    String cardExpiration = "";
    String cardMaskedNumber = "";
    String cardType = "";
    String zipCode = "";
    String cardholderName = "";
    JSONObject favoritesJSON;

    /**
     * The ISO 3166-1 alpha-2 country code used for the drop down zip code widget.
     * This variable only stores information in memory and is not saved after app destruction.
     */
    private String mZipCodeLocal = "us";
    /**
     * A single drawable instance that toggleValidationCheck places on every field that passes
     * validation.
     */
    ScaleDrawable drawGreenCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If super.onCreate or anything before it has already called finish(), the rest of setup
        // is skipped, so no views are bound and no watchers are attached.
        if (isFinishing()) return;

        // Static, so code outside an activity instance can reach it. It is read when building the
        // request in the finish click handler.
        _context = this;

        webserviceActivity = this; // so we can spin while doing webservice communications
        setContentView(R.layout.activity_cursus_add_credit_card);

        // Create the Toolbar for the page:
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar just installed by setSupportActionBar, so show
        // and setTitle act on it.
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Add Payment Method");
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // Back button pressed (closing the activity)
            }
        });

        //Link to UI bindings
        // center of page
        useCameraText = findViewById(R.id.useCameraText);
        cameraIconArea = findViewById(R.id.cameraIconArea);

        // number area
        cardNumberText = findViewById(R.id.cardNumberText);
        cardNumberBox = findViewById(R.id.cardNumberBox);

        // date area
        expDateText = findViewById(R.id.expDateText);
        expDateBox = findViewById(R.id.expDateBox);

        // zip code area
        zipText = findViewById(R.id.zipText);
        zipBox = findViewById(R.id.zipBox);
        zipBoxContainer = findViewById(R.id.zipBoxContainer);
        zipCodeFlagImageView = findViewById(R.id.activity_cursus_add_credit_card_country_flag);
        zipCodeArrowImageView = findViewById(R.id.activity_cursus_add_credit_card_country_arrow);

        // code area
        codeText = findViewById(R.id.codeText);
        codeBox = findViewById(R.id.codeBox);


        // name area
        nameText = findViewById(R.id.nameText);
        nameBox = findViewById(R.id.nameBox);


        // nickname area
        nickNameText = findViewById(R.id.nickNameText);
        nickNameBox = findViewById(R.id.nickNameBox);

        ///Bottom of the page
        finishArea = findViewById(R.id.finishArea);
        finishAddIcon = findViewById(R.id.finishAddIcon);
        creditCardImage = findViewById(R.id.creditCardImage);

        // Card number formatting watcher
        this.cardNumberEditor = new CardNumberEditor();
        // The flag and the arrow both open the same country picker, so either image can be tapped.
        zipCodeFlagImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectZipCountry();
            }
        });
        zipCodeArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectZipCountry();
            }
        });
        useCameraArea = findViewById(R.id.useCameraArea);
        useCameraArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logging failure is swallowed so that the scanner still opens.
                try {
                    //Log the action of starting the credit card scanning activity
                    CursusLog cl = new CursusLog();
                    cl.logCustomerAction(CursusPaymentAddCard.this, "55", "");
                } catch (Exception e) {
                    // Do nothing
                }
                StartScan();
            }
        });

        //Initialize the drawGreenCheck object, a scaled green check
        drawGreenCheck = (ScaleDrawable) getResources().getDrawable(R.drawable.icon_check_scaled);
        drawGreenCheck.setLevel(1); // a non-zero level is needed for the scaled drawable to be drawn
        // mutate() gives this drawable its own state, so the green tint does not spread to other
        // drawables loaded from the same resource.
        drawGreenCheck.mutate().setColorFilter(getResources().getColor(R.color.primaryColor_green), android.graphics.PorterDuff.Mode.SRC_IN);
        // A colour value of 0 is treated as "no style colour set", and in that case the camera
        // icon keeps its default tint.
        if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
            ImageView cameraIconImageView = findViewById(R.id.CameraIcon);
            cameraIconImageView.setColorFilter(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
        }

        // The bundle may come from the launching intent or from saved state. When it is null,
        // neither branch runs: newCard stays false and the form stays fully visible.
        Bundle bundle = initializeBundle(savedInstanceState);
        if (bundle != null) {

            //Check for New Card input parameters and show/hide proper UI
            if (bundle.containsKey("newCard")) {
                // containsKey has already confirmed the key exists, so the default of true is
                // never used here. Any bundle carrying newCard hides the card image, whatever its
                // value.
                this.newCard = bundle.getBoolean("newCard", true);
                creditCardImage.setVisibility(View.GONE);
            }

            // Also taken when the bundle has no newCard key at all, so a launch without the flag
            // is treated as editing.
            if (!this.newCard) {
                //populate data (and check for null input parameters)
                if (bundle.containsKey("cardData")) {
                    // Each getString throws when its key is missing. The keys are read in order,
                    // so a gap stops filling at that point. For example, a missing cardExpiration
                    // leaves the name and nickname filled, but the expiration, masked number, type
                    // and zip stay empty.
                    try {
                        this.cardData = new JSONObject(bundle.getString("cardData"));
                        this.btCardtoken = this.cardData.getString("btCardToken");
                        this.btCustomerID = this.cardData.getString("btCustomerID");
                        this.cardDescription = this.cardData.getString("cardDescription");
                        this.cardholderName = this.cardData.getString("cardHolderName");

                        this.nameBox.setText(this.cardholderName);
                        this.nickNameBox.setText(this.cardDescription);

                        this.cardExpiration = this.cardData.getString("cardExpiration");
                        this.expDateBox.setText(this.cardExpiration);

                        this.cardMaskedNumber = this.cardData.getString("cardMaskedNumber");
                        this.cardNumberBox.setText(this.cardMaskedNumber);

                        this.cardType = this.cardData.getString("cardType");

                        this.zipCode = this.cardData.getString("zipcode");
                        this.zipBox.setText(this.zipCode);
                    } catch (Exception e) {
                        // Ignore missing or malformed card data
                    }
                }
                // Set the card image
                try {
                    // The card image is chosen from whatever text the number box now holds, which
                    // in edit mode is the stored masked number. A result of 0 means no matching
                    // drawable, so the image is hidden.
                    int creditCardImageId = CardUtil.getCardDrawableId(cardNumberBox.getText().toString());
                    if (creditCardImageId == 0) {
                        creditCardImage.setVisibility(View.GONE);
                    } else {
                        creditCardImage.setImageResource(creditCardImageId);
                        creditCardImage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    creditCardImage.setVisibility(View.GONE);
                }
            } else {
                // For a new card, everything below the number box stays hidden until ValidateData
                // sees a valid number and reveals it.
                this.screenBottomHidden = true;
                setUIVisibleStateForMostOfPage(View.GONE);
            }
        }
        //Done with onCreate stuff:

        useCameraText.requestFocus(); // give the "use camera" text the initial focus of the page

        // binds the data handlers to the page
        LoadData();

        // We will now determine which zip code countryObject to show initially
        String countryCode = Locale.getDefault().getCountry();
        // Picks the zip country from the device locale. This repeats the lookup LoadData has just
        // made, so the flag and zip rules end up matching the locale.
        if (!StringHelpers.isNullOrEmpty(countryCode)) {
            this.updateUIForCountryCode(countryCode);
        }
    }

    /**
     * Asks card.io to require an expiry and a security code but no postal code, so the scan result
     * usually fills the number, the date and the code.
     */
    private void StartScan() {
        // Create an Intent that will start the Card.io scanning screen:
        Intent scanIntent = new Intent(CursusPaymentAddCard.this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        // Start/open the card.io scanning screen:
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    /**
     * Handles the returned Intents from nested activities
     *
     * @param requestCode identifies who this result came from.
     * @param resultCode  indicates whether the child activity was successful
     * @param data        an Intent, which can return result data to the caller (various data can be attached to Intent "extras")
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two request codes (100 and 10) are different, so the checks below can tell the
        // scanner result from the country picker result.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // The scanner branch does not check resultCode. A cancelled scan returns no
            // EXTRA_SCAN_RESULT, so nothing is changed.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // update credit card image field
                this.cardNumberBox.setText(scanResult.getFormattedCardNumber());

                if (scanResult.isExpiryValid()) {
                    // For example, expiryYear 2027 gives "27", and expiryMonth 3 becomes "03", so
                    // the box receives "03/27". The expirationDateEditor watcher then formats and
                    // validates it.
                    String year = String.valueOf(scanResult.expiryYear).substring(2, 4);
                    String month = String.valueOf(scanResult.expiryMonth);
                    if (month.length() < 2) {
                        month = "0" + month;
                    }
                    this.expDateBox.setText(month + '/' + year);
                }
                if (scanResult.cvv != null) {
                    this.codeBox.setText(scanResult.cvv);
                }
                // Postal code is not required in StartScan, so this box is only filled when
                // card.io still returns a value.
                if (scanResult.postalCode != null) {
                    this.zipBox.setText(scanResult.postalCode);
                }
            }
        } else if (requestCode == COUNTRY_SELECTOR_REQUEST_CODE && resultCode == RESULT_OK) {
            // Reads back the same extra key that selectZipCountry sent. This only runs with
            // RESULT_OK, so a cancelled picker leaves the zip country unchanged.
            this.updateUIForCountryCode(data.getStringExtra("COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY"));
        }
    }

    /**
     * Runs after onCreate has set the edit-mode texts. Those setText calls therefore fired no
     * watchers: they neither switched newCard to true nor ran validation.
     */
    private void LoadData() {

        // Card type detection lives in this watcher, and the expiration, security code and finish
        // checks all read it through getCardType.
        this.cardNumberBox.addTextChangedListener(this.cardNumberEditor);
        expDateBox.addTextChangedListener(new expirationDateEditor());
        this.zipBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Trims the zip text to the length allowed for the selected country before it is
                // validated.
                Validation.limitZipCodeToMaxLength(s, mZipCodeLocal);

                ValidateData();
            }
        });

        codeBox.addTextChangedListener(new securityCodeEditor());
        this.nameBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ValidateData();
            }
        });

        // Reads every box, checks them again, then sends either an add or an edit request. The
        // screen closes only when the server reports no exception.
        finishArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String cardNumber = cardNumberBox.getText().toString();
                // Removes the spaces that the formatter or the scanner put into the number, so the
                // request carries digits only.
                cardNumber = cardNumber.replace(" ", "");
                String expirationDate = expDateBox.getText().toString();
                String zipCode = zipBox.getText().toString();
                String securityCode = codeBox.getText().toString();
                String name = nameBox.getText().toString();
                String nickName = nickNameBox.getText().toString();

                // Validation
                if (!CursusPaymentAddCard.this.validateFields()) {
                    // When any check fails, nothing is sent. validateFields has already updated
                    // the checkmarks, which show the user which fields are wrong.
                    return;
                }

                CursusUserDataObject userInfo = CursusUser.getSignedInInfo(_context);
                PaymentProvider paymentProvider = new PaymentProvider();

                // newCard may have been switched on by typing in the number box, even on a screen
                // that was opened to edit a card.
                if (newCard) {
                    try {
                        //Log the action of ADDING a new credit card (not editing!)
                        CursusLog cl = new CursusLog();
                        cl.logCustomerAction(CursusPaymentAddCard.this, "22", "");
                    } catch (Exception e) {
                        // Do nothing
                    }
                    CursusAddCreditCardRequest cursusAddCreditCardRequest = new CursusAddCreditCardRequest();
                    cursusAddCreditCardRequest.setEmail(userInfo.getEmail());
                    cursusAddCreditCardRequest.setCardDescription(nickName);
                    cursusAddCreditCardRequest.setZipcode(zipCode);
                    cursusAddCreditCardRequest.setCardNumber(cardNumber);
                    cursusAddCreditCardRequest.setExpiration(expirationDate);
                    cursusAddCreditCardRequest.setCvv(securityCode);
                    cursusAddCreditCardRequest.setCardholderName(name);

                    paymentProvider.saveNewCreditCard_POST(webserviceActivity, cursusAddCreditCardRequest, true, new Procedure<HttpGenericResponse<JSONObject>>() {

                        @Override
                        public void execute(HttpGenericResponse<JSONObject> response) {
                            JSONObject responseObject = response.ResponseObject;
                            try {
                                // A string of more than one character is shown as an error. An
                                // empty or single-character exception value counts as success and
                                // closes the screen.
                                if (responseObject.getString("exception").length() > 1) {
                                    alertMessage(responseObject.getString("exception"));
                                } else {
                                    finish();
                                }
                            } catch (Exception ex) {
                                // Reached when the response has no "exception" key, or when
                                // ResponseObject is null. The exception text is then shown in an
                                // alert.
                                alertMessage(ex.toString());
                            }
                        }
                    });
                } else {
                    // The edit call sends no card number. The stored btCardtoken identifies the
                    // card, which is why validateFields skips the number check in this mode.
                    paymentProvider.editCreditCard(webserviceActivity, userInfo.getEmail(), name, zipCode, expirationDate, nickName, securityCode, btCardtoken, true, new Procedure<HttpGenericResponse<JSONObject>>() {

                        @Override
                        public void execute(HttpGenericResponse<JSONObject> response) {
                            JSONObject responseObject = response.ResponseObject;
                            try {
                                if (responseObject.getString("exception").length() > 1) {
                                    alertMessage(responseObject.getString("exception"));
                                } else {
                                    finish();
                                }
                            } catch (Exception ex) {
                                alertMessage(ex.toString());
                            }
                        }
                    });
                }
            }

        });

        // We will now determine which zip code countryObject to show initially
        String countryCode = Locale.getDefault().getCountry();
        // Sets the initial zip country and flag from the device locale, and then runs
        // validateFields so the checkmarks reflect the new zip rules.
        if (!StringHelpers.isNullOrEmpty(countryCode))
            this.updateUIForCountryCode(countryCode);
    }

    /**
     * Called from every text watcher. It refreshes how the page looks from the current input and
     * never sends anything.
     */
    private void ValidateData() {

        // Show page parts (expiration, security, etc.) if a valid credit card number has been entered
        if (Validation.validateCreditCardNumberField(this.cardNumberBox, this.cardNumberEditor.getCardType()) && this.screenBottomHidden) {
            // The reveal only goes one way: clearing the number later does not hide the fields
            // again.
            this.screenBottomHidden = false;
            this.setUIVisibleStateForMostOfPage(View.VISIBLE);
        }
        //Set the credit card image in the example image and adjust the security code hint
        //Also crop the Security code if needed
        int secCodeLength = 4;
        // The type comes from the last card number formatting. It stays NONE in edit mode until
        // the number box is changed.
        switch (this.cardNumberEditor.getCardType()) {
            case AMEX:
                this.creditCardImage.setImageResource(R.drawable.cc_amex);
                this.creditCardImage.setVisibility(View.VISIBLE);
                this.codeBox.setHint("4 digits");
                secCodeLength = 4;
                break;
            case MASTER_CARD:
                this.creditCardImage.setImageResource(R.drawable.cc_mastercard);
                this.creditCardImage.setVisibility(View.VISIBLE);
                this.codeBox.setHint("3 digits");
                secCodeLength = 3;
                break;
            case VISA:
                this.creditCardImage.setImageResource(R.drawable.cc_visa);
                this.creditCardImage.setVisibility(View.VISIBLE);
                this.codeBox.setHint("3 digits");
                secCodeLength = 3;
                break;
            case DISCOVER:
                this.creditCardImage.setImageResource(R.drawable.cc_discover);
                this.creditCardImage.setVisibility(View.VISIBLE);
                this.codeBox.setHint("3 digits");
                secCodeLength = 3;
                break;
            // An unknown or unset type hides the image and allows up to 4 characters, although the
            // hint mentions up to 6.
            default:
                this.creditCardImage.setVisibility(View.GONE);
                this.codeBox.setHint("3 to 6 digits");
                secCodeLength = 4;
                break;
        }

        // For example, a Visa with "1234" becomes "123". That setText fires securityCodeEditor
        // again, which calls ValidateData once more, but the length is now within the limit so no
        // further trimming happens.
        if ((this.codeBox != null) && (this.codeBox.getText() != null) && (this.codeBox.getText().length() > secCodeLength)) {
            EditText sCode = this.codeBox;
            sCode.setText(sCode.getText().toString().substring(0, secCodeLength));
        }

        // The finish area is coloured green (or the style colour) only when every checked field
        // passes. Otherwise it is gray. The click handler runs its own check regardless of the
        // colour.
        if (validateFields()) {
            if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0)
                this.finishArea.setBackgroundColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            else
                this.finishArea.setBackgroundColor(getResources().getColor(R.color.primaryColor_green));
            this.finishAddIcon.setImageResource(R.drawable.icon_payment_check_white);
        } else {
            this.finishArea.setBackgroundColor(getResources().getColor(R.color.cursus_gray));
            this.finishAddIcon.setImageResource(R.drawable.icon_payment_check_gray);
        }
    }

    /**
     * Runs each field check. It also sets or clears the green checkmark on each checked box as a
     * side effect, and returns true only when all five checks pass. The nickname is not checked.
     */
    private boolean validateFields() {

        boolean ret = true;
        // In edit mode the box shows the stored masked number, which the edit call does not send.
        boolean checkCardNumber = !newCard || Validation.validateCreditCardNumberField(cardNumberBox, cardNumberEditor.getCardType());
        // The zip code is checked against the rules of the country held in mZipCodeLocal, so
        // changing the country can turn a valid zip invalid.
        boolean checkExpDate = Validation.validateCreditCardExpiration(expDateBox);
        boolean checkZip = Validation.validateZipCodeInternational(zipBox.getText().toString(), this.mZipCodeLocal);
        boolean checkSecurityCode = Validation.validateCreditCardSecurityCode(codeBox, this.cardNumberEditor.getCardType());
        boolean checkName = Validation.validateNameField(nameBox);

        // All five checks are always evaluated before this test, so every checkmark below is
        // refreshed even when an earlier one fails.
        if (!checkCardNumber || !checkExpDate || !checkZip || !checkSecurityCode || !checkName) {
            ret = false;
        }
        // In edit mode checkCardNumber is always true, so the masked number always shows a
        // checkmark.
        this.toggleValidationCheck(this.cardNumberBox, checkCardNumber);
        this.toggleValidationCheck(this.expDateBox, checkExpDate);
        this.toggleValidationCheck(this.zipBox, checkZip);
        this.toggleValidationCheck(this.codeBox, checkSecurityCode);
        this.toggleValidationCheck(this.nameBox, checkName);
        return ret;
    }

    /**
     * Sets the UI visibility state for most of the UI on this page
     *
     * @param visibility View.VISIBLE or View.GONE, depending on if you want to show or hide the UI
     */
    private void setUIVisibleStateForMostOfPage(int visibility) {
        // The card number area and the camera area are left out, so they stay visible while the
        // rest is hidden.
        this.expDateText.setVisibility(visibility);
        this.expDateBox.setVisibility(visibility);
        this.zipText.setVisibility(visibility);
        this.zipBoxContainer.setVisibility(visibility);
        this.codeText.setVisibility(visibility);
        this.codeBox.setVisibility(visibility);
        this.nameText.setVisibility(visibility);
        this.nameBox.setVisibility(visibility);
        this.nickNameText.setVisibility(visibility);
        this.nickNameBox.setVisibility(visibility);
        this.finishArea.setVisibility(visibility);
        this.finishAddIcon.setVisibility(visibility);
    }

    private void toggleValidationCheck(EditText v, boolean value) {
        if (value) {
            // Places the shared check drawable at the right end of the box with no padding.
            // Passing false removes every compound drawable from that box.
            v.setCompoundDrawablesWithIntrinsicBounds(null, null, drawGreenCheck, null);
            v.setCompoundDrawablePadding(0);
        } else {
            v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Launches the country selector activity
     */
    private void selectZipCountry() {
        // Sends the current country code so the picker can show it as the current selection. The
        // result returns through onActivityResult with COUNTRY_SELECTOR_REQUEST_CODE.
        Intent countrySelectorLaunchingIntent = new Intent(this.getBaseContext(), CountrySelectorActivity.class);
        countrySelectorLaunchingIntent.putExtra("COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY", this.mZipCodeLocal);
        startActivityForResult(countrySelectorLaunchingIntent, this.COUNTRY_SELECTOR_REQUEST_CODE);
    }

    /**
     * Updates the UI items for any/all views linked to a selected countryObject
     *
     * @param countryCode the ISO 3166-1 alpha 2 country code
     */
    private void updateUIForCountryCode(String countryCode) {

        // When no country matches, the flag is cleared but mZipCodeLocal keeps its previous value,
        // so zip rules stay those of the last known country.
        CursusCountry countryObject = CursusCountry.getCountryByCode(countryCode);
        if (countryObject != null) {
            this.mZipCodeLocal = countryCode;
            this.zipCodeFlagImageView.setImageDrawable(countryObject.getDrawable(this));
        } else {
            this.zipCodeFlagImageView.setImageDrawable(null);
        }
        // Checks again so the zip checkmark and the other checkmarks reflect the newly chosen
        // country.
        this.validateFields();
    }

    /*============================================================================*/
    /*                 Card Number Editor For EditText                            */
    /*============================================================================*/

    private class CardNumberEditor implements TextWatcher {

        /**
         * The type detected at the last card number change. ValidateData, validateFields and the
         * security code formatter all read it.
         */
        private Validation.creditCardType cardType;

        public CardNumberEditor() {
            super();
            // Starts as NONE, which ValidateData handles through its default case: no image and a
            // 4-character code limit.
            this.cardType = Validation.creditCardType.NONE;
        }

        public Validation.creditCardType getCardType() {
            return this.cardType;
        }

        public void setCardType(Validation.creditCardType cardType) {
            this.cardType = cardType;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change to the number, including text from a scan, moves the screen to the
            // add-new path. A user editing a stored card who changes the number will therefore
            // send a full new card rather than an edit.
            newCard = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Formats the number in the Editable, keeps the detected type, and then refreshes the
            // page from that type.
            this.cardType = Formatting.formatCreditCardNumber(s);
            ValidateData();
        }

    }

    /*============================================================================*/
    /*                 expirationDate Editor For EditText                         */
    /*============================================================================*/

    private class expirationDateEditor implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unlike the card number, editing the expiration keeps a stored card in edit mode: the
            // edit call sends the new expiration with the stored card token.
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Formats the date in place before validating it, so the checks see the formatted
            // text.
            Formatting.formatDateEditable(s);
            ValidateData();
        }
    }

    /*============================================================================*/
    /*                 securityCode Editor For EditText                           */
    /*============================================================================*/
    private class securityCodeEditor implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Formats the code using the current card type, so the type must already have been set
            // by CardNumberEditor.
            Formatting.formatSecurityCode(s, cardNumberEditor.getCardType());
            ValidateData();
        }

    }
}
