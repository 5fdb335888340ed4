/*
 * Runs a guest checkout screen that collects first name, last name, email and a mobile number,
 * checks them on every edit, and enables the continue button only when all four pass. Continue
 * checks an optional promo code, reprices the cart when one applies, stores the form into the
 * shared cart, may show an EU legal notice, then opens billing or, for a zero-total order, asks
 * for confirmation and places the order here. An optional single sign-on path passes partner login
 * details from the host app to a partner login call and, on success, saves the credentials and
 * hands the cart to the checkout manager. Country picker and legal notice results come back
 * through onActivityResult, keyed by two request codes. currentPhoneCountry is shared by
 * validation, phone formatting, the legal check and the cached guest info.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.GuestCheckout.OrderConfirmationDialogFragment;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.countryselector.CountrySelectorActivity;
import com.welsanix.sky.grabsdk.countryselector.CursusCountry;
import com.welsanix.sky.grabsdk.legal.CursusEULegalNoticeActivity;
import com.welsanix.sky.grabsdk.legal.CursusEULegalNoticeUtils;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.textwatcher.PhoneNumberTextWatcher;
import com.welsanix.sky.grabsdk.wsproviders.PartnerCustomerProvider;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both confirmation dialog listener interfaces so the fragment shown by
 * showConfirmationView reports back to this activity: confirm places the order and cancel leaves
 * the form as it is.
 */
public class GrabGuestCheckoutActivity extends CursusActivityBase implements OrderConfirmationDialogFragment.DialogCancelListener, OrderConfirmationDialogFragment.DialogConfirmListener {

    /**
     * Set in onCreate before any listener that calls get() on it; click handlers and link spans
     * use it to build intents and start activities.
     */
    private WeakReference<GrabGuestCheckoutActivity> weakActivityRef;
    /**
     * The watcher attached to phoneBox right now, bound to one region; handleCountryChanged needs
     * this reference to detach it before it attaches one for the new region.
     */
    private TextWatcher phoneValidateTextWatcher = null;
    /**
     * Assigned for the selected region on each country change in handleCountryChanged.
     */
    private AsYouTypeFormatter currentAsYouTypeFormatter;
    /**
     * Fallback EULA address, used by setupSpannables when shared preferences hold no override.
     */
    private static String strEULA_URL = "https://legal.example/eula/MobileApplicationEndUserLicenseAgreement.html";
    /**
     * Fallback privacy policy address, used by setupSpannables when shared preferences hold no
     * override.
     */
    private static String strPRIVACY_URL = "https://legal.example/privacypolicy/PrivacyPolicy.html";
    /**
     * Region used for the phone field. It is built from the device locale in onCreate and replaced
     * as a whole on each country change; validation, the legal notice check and the saved guest
     * info all read its countryCode.
     */
    private CursusCountry currentPhoneCountry;
    /**
     * The two request codes must differ, because onActivityResult picks the country or legal
     * notice handling by comparing against them.
     */
    private final static int REQUEST_CODE_COUNTRY = 1796;
    private final static int REQUEST_EU_LEGAL_NOTICE = 1797;
    ImageView imgCountryFlag;
    /**
     * Shared by every field: the check marks a valid entry and the cross below marks a non-empty
     * invalid phone number.
     */
    ScaleDrawable drawGreenCheck;
    ScaleDrawable drawRedCross;
    EditText firstNameBox;
    EditText lastNameBox;
    EditText emailBox;
    LinearLayout vwCountrySelect;
    private StyledTextView txtPhonePrefix;
    EditText phoneBox;
    LinearLayout lltSaveInfoArea;
    CheckBox chkSaveInfo;
    StyledTextView txtSaveInfo;
    StyledTextView txtPoweredBy;
    ImageView imgPoweredBy;
    EditText txtPromoCode;
    StyledTextView txtEULA;
    Button continueButton;
    /**
     * Loaded from GrabCartHelper at the end of onCreate; promotion, guest details and email are
     * written into it and stored back before leaving this screen.
     */
    GrabCart currentCart;
    View contentContainer;
    Button loginWithButton;
    private ScrollView mScrollView;
    /**
     * The error panel views below replace the scroll view and continue button when a free order
     * fails to place.
     */
    private LinearLayout mPlaceOrderErrorLayout;
    private TextView mPlaceOrderError;
    private Button mPlaceOrderRetry;
    private Button mGoBackToRestaurants;
    StyledTextView promoLabel;
    StyledTextView contactInfoLabel;
    /**
     * Partner login details that arrived while another activity was in front; onResume consumes
     * them and handlePartnerLogin clears the field.
     */
    private CursusPartnerLoginRequest _partnerLoginRequest;

    /**
     * Shared by the first name, last name and email boxes; any edit to one recomputes the state of
     * all four fields.
     */
    private TextWatcher validateTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // All fields are rechecked, not just the edited one, because the continue button
            // depends on every field together.
            GrabGuestCheckoutActivity.this.validateFieldsForHideShow();
        }
    };


    /**
     * Cancelling the confirmation dialog does nothing, so the user stays on the filled-in form.
     */
    @Override
    public void onDialogCancelled() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing once base setup is done, the rest is skipped so no
        // views are bound and nothing is logged.
        if (isFinishing()) return;

        // The default phone country comes from the device locale; for example "US" gives call code
        // 1 from getCountryCodeForRegion, which yields 0 for a region the library does not know.
        String currentCountryCode = Locale.getDefault().getCountry();
        currentPhoneCountry = new CursusCountry();
        currentPhoneCountry.countryCode = currentCountryCode;
        currentPhoneCountry.countryName = Locale.getDefault().getDisplayCountry();
        currentPhoneCountry.countryCallCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(currentCountryCode));
        Phonenumber.PhoneNumber exampleNumber = PhoneNumberUtil.getInstance().getExampleNumber(currentPhoneCountry.countryCode);
        // getExampleNumber can return null for an unsupported region, and then the hint example
        // falls back to an empty string.
        currentPhoneCountry.countryPhoneExample = exampleNumber == null ? "" : PhoneNumberUtil.getInstance().format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

        // Must be set before the listeners below, which call weakActivityRef.get() when they fire.
        weakActivityRef = new WeakReference<>(this);
        setContentView(R.layout.activity_guest_checkout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Guest Checkout");

        toolbar.setNavigationIcon(getTintedBackButton());
        // The toolbar back arrow only finishes this activity and leaves the cart as it was stored.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // A ScaleDrawable draws nothing at level 0, so each icon gets level 1; mutate() comes
        // before the color filter so the tint does not spread to other users of the same drawable
        // resource.
        drawGreenCheck = (ScaleDrawable) getResources().getDrawable(R.drawable.icon_check_scaled);
        drawGreenCheck.setLevel(1);
        drawGreenCheck.mutate().setColorFilter(getResources().getColor(R.color.primaryColor_green), PorterDuff.Mode.SRC_IN);

        drawRedCross = (ScaleDrawable) getResources().getDrawable(R.drawable.icon_cross_scaled);
        drawRedCross.setLevel(1);
        drawRedCross.mutate().setColorFilter(getResources().getColor(R.color.primaryColor_red), PorterDuff.Mode.SRC_IN);


        Drawable checkDrawable = weakActivityRef.get().getResources().getDrawable(R.drawable.icon_checkout_check);
        // A style color of 0 means no custom color, so the layout default stays; the same check
        // guards each styled view below.
        if (Grab.getGrabStyles().getMenuOptionSelectionColor() != 0) {
            checkDrawable.setColorFilter(Grab.getGrabStyles().getMenuOptionSelectionColor(), PorterDuff.Mode.SRC_IN);
        }


        contentContainer = this.findViewById(R.id.activity_guest_checkout_content_container);

        promoLabel = (StyledTextView) this.findViewById(R.id.guest_checkout_promo_label);
        contactInfoLabel = (StyledTextView) this.findViewById(R.id.guest_checkout_contact_info_label);

        if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
            promoLabel.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
            contactInfoLabel.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
        }

        // With single sign-on the login button gets the configured text; without it the whole
        // login container is hidden.
        if (Grab.getSuppoortsSingleSignOn()) {
            loginWithButton = (Button) findViewById(R.id.activity_guest_checkout_login_with_button);
            loginWithButton.setText(Grab.getSSOLoginText());
            if(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
                int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
                // The style color and its pressed variant fill the state list, with light grey for
                // the other states, so this button matches the continue button styled further
                // down.
                loginWithButton.setBackground(Utils.getButtonBackgroundWithStates(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), pressedColor, pressedColor, getResources().getColor(R.color.grab_text_light_gray), getResources().getColor(R.color.grab_text_light_gray), Utils.convertDpToPixelInt(this, 3), 0));
            }
            loginWithButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Invoke the partner-facing login delegate only if one is registered
                    OnPartnerLoginRequestedListener _onPartnerLoginRequestedListener = Grab.getOnPartnerLoginRequestedListener();
                    // With no login delegate registered, tapping the button does nothing.
                    if(_onPartnerLoginRequestedListener != null) {
                        _onPartnerLoginRequestedListener.onPartnerLoginRequested(GrabGuestCheckoutActivity.this,
                                "", new OnPartnerLoginDetailsListener() {
                                    @Override
                                    public void onPartnerLoginDetails(String email, String firstName, String lastName, String mobilePhone, String mobilePhoneCountry, String cartToken, String userToken) {
                                        CursusPartnerLoginRequest request = new CursusPartnerLoginRequest();
                                        request.setFirstName(firstName);
                                        request.setLastName(lastName);
                                        request.setEmail(email);
                                        request.setMobilePhone(mobilePhone);
                                        request.setMobilePhoneCountry(mobilePhoneCountry);
                                        request.setCartToken(cartToken);
                                        request.setUserToken(userToken);

                                        AppCompatActivity current = Grab.getInstance().getCurrentActivity();
                                        // The login is handled at once only when this activity is
                                        // in front, since handlePartnerLogin shows alerts and
                                        // starts checkout; otherwise the request waits for
                                        // onResume.
                                        if (current == GrabGuestCheckoutActivity.this) {
                                            handlePartnerLogin(request);
                                        } else {
                                            // onResume() will handle it
                                            _partnerLoginRequest = request;
                                        }
                                    }
                                });
                    }
                }
            });
        }
        else {
            // Single sign-on is off, so the login-with section is removed from the layout.
            View loginWithContainer = findViewById(R.id.acitivity_guest_checkout_login_with_container);
            loginWithContainer.setVisibility(View.GONE);
        }

        firstNameBox = (EditText) findViewById(R.id.firstNameBox);
        firstNameBox.addTextChangedListener(validateTextWatcher);

        lastNameBox = (EditText) findViewById(R.id.lastNameBox);
        lastNameBox.addTextChangedListener(validateTextWatcher);

        emailBox = (EditText) findViewById(R.id.emailBox);
        emailBox.addTextChangedListener(validateTextWatcher);


        phoneBox = (EditText) findViewById(R.id.phoneBox);
        // setRawInputType brings up a numeric keyboard without swapping the field's key listener,
        // so formatting characters typed by the watcher can still appear.
        phoneBox.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // The watcher formats for the locale region; a country change replaces it with one for the
        // new region.
        phoneValidateTextWatcher = new PhoneNumberTextWatcherWithValidtion(currentPhoneCountry.countryCode);
        phoneBox.addTextChangedListener(phoneValidateTextWatcher);

        vwCountrySelect = (LinearLayout) findViewById(R.id.register_account_country_select_view);
        vwCountrySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current code under the same extra key it uses to return the
                // chosen code, which onActivityResult reads for REQUEST_CODE_COUNTRY.
                Intent countrySelectIntent = new Intent(weakActivityRef.get(), CountrySelectorActivity.class);
                countrySelectIntent.putExtra("COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY", currentPhoneCountry.countryCode);
                startActivityForResult(countrySelectIntent, REQUEST_CODE_COUNTRY);
            }
        });

        // Hint example from the locale region, empty when the library has no example number.
        phoneBox.setHint("Mobile: " + currentPhoneCountry.countryPhoneExample);

        txtPhonePrefix = (StyledTextView) findViewById(R.id.register_account_phone_prefix);
        txtPhonePrefix.setText("+" + currentPhoneCountry.countryCallCode);


        imgCountryFlag = (ImageView) findViewById(R.id.register_account_country_select_img);
        // Flag for the locale region; handleCountryChanged replaces it when the region changes.
        imgCountryFlag.setImageDrawable(currentPhoneCountry.getDrawable(this));


        lltSaveInfoArea = (LinearLayout) findViewById(R.id.lltSaveInfoArea);
        chkSaveInfo = (CheckBox) findViewById(R.id.chkSaveInfo);
        // By the time this runs the click has already toggled the box, so the branches only set
        // the drawable that matches the new state.
        chkSaveInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves focus to the content container and hides the soft keyboard before the box
                // state is read.
                handleCheckboxFocus(chkSaveInfo);
                if (chkSaveInfo.isChecked() == false) {
                    chkSaveInfo.setChecked(false);
                    chkSaveInfo.setButtonDrawable(R.drawable.icon_checkout_uncheck);
                } else {
                    chkSaveInfo.setChecked(true);
                    chkSaveInfo.setButtonDrawable(R.drawable.icon_checkout_check);
                }
            }
        });


        txtSaveInfo = (StyledTextView) findViewById(R.id.txtSaveInfo);
        // Tapping the label toggles the box by hand and swaps the drawable the same way, so the
        // label and the box behave alike.
        txtSaveInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkSaveInfo.isChecked()) {
                    chkSaveInfo.setChecked(false);
                    chkSaveInfo.setButtonDrawable(R.drawable.icon_checkout_uncheck);
                } else {
                    chkSaveInfo.setChecked(true);
                    chkSaveInfo.setButtonDrawable(R.drawable.icon_checkout_check);
                }
            }
        });

        txtPoweredBy = (StyledTextView) findViewById(R.id.txtPoweredBy);
        imgPoweredBy = (ImageView) findViewById(R.id.imgPoweredBy);

        txtPromoCode = (EditText) findViewById(R.id.txtPromoCode);
        txtEULA = (StyledTextView) findViewById(R.id.EULABlackArea);

        // Continue always goes through the promo check, and each successful branch of it ends in
        // goToGuestBilling.
        continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPromoCode();
            }
        });
        // Only styled when the host sets a continue color; otherwise the layout background stays.
        if(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
            int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            continueButton.setBackground(Utils.getButtonBackgroundWithStates(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), pressedColor, pressedColor, getResources().getColor(R.color.grab_text_light_gray), getResources().getColor(R.color.grab_text_light_gray), Utils.convertDpToPixelInt(this, 3), 0));
        }


        mScrollView = (ScrollView) findViewById(R.id.guest_checkout_main_scroll);
        // Error panel parts, hidden at first; onPlaceOrderError shows them and fills in the text
        // and retry action.
        mPlaceOrderErrorLayout = (LinearLayout) findViewById(R.id.guest_checkout_llPlaceOrderErrorLayout);
        mPlaceOrderError = (TextView) this.findViewById(R.id.guest_checkout_tvPlaceOrderError);
        mPlaceOrderRetry = (Button) this.findViewById(R.id.guest_checkout_btnRetryPlacingOrder);
        mGoBackToRestaurants = (Button) this.findViewById(R.id.guest_checkout_btnGoBackToRestaurants);
        // Leaves checkout for the main menu without placing an order.
        mGoBackToRestaurants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Go back to main menu(Home page) */
                goToMainMenu(null);
            }
        });


        // Runs only after every view is bound: restoring cached text fires the watchers, which
        // touch every field and continueButton. The explicit validation then sets the first icons
        // and button state even when nothing was restored.
        setupSpannables();
        checkForCachedUserInfo();
        validateFieldsForHideShow();

        // Loaded after the form is set up; nothing earlier in onCreate reads the cart.
        currentCart = GrabCartHelper.getShoppingCart();

        try {
            CursusLog cursusLog = new CursusLog();
            // Logs a customer action code; any failure is swallowed so logging cannot stop the
            // screen from opening.
            cursusLog.logCustomerAction(this, "40", "");
        } catch (Exception ex) {
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Finishes a partner login that came in while another activity was in front.
        if (_partnerLoginRequest != null) {
            handlePartnerLogin(_partnerLoginRequest);
        }
    }

    private void handlePartnerLogin(CursusPartnerLoginRequest request) {
        // Cleared first so a later onResume does not send the same login again.
        _partnerLoginRequest = null;

        PartnerCustomerProvider partnerCustomerProvider = new PartnerCustomerProvider();
        partnerCustomerProvider.cursusPartnerLogin_POST(this, request, true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> result) {
                try {
                    // A transport error returns quietly, with no alert and no logout.
                    if (result.Error != null) {
                        return;
                    }
                    JSONObject responseObject = result.ResponseObject;
                    // The server reports failure through the "exception" string: more than one
                    // character counts as an error, so "" or a single character goes on. A missing
                    // key throws and lands in the catch below, which logs out.
                    String sException = responseObject.getString("exception");
                    if (sException.length() > 1) {
                        Grab.getLoginManager().logout(GrabGuestCheckoutActivity.this);
                        alertMessage(responseObject.getString("exception"));
                        return;
                    }
                    // Read before the initialLogin check, so a response without this array fails
                    // even on the initial login path.
                    JSONArray arrayMessagePreference = responseObject.getJSONArray("messagePreference");
                    // A first-time partner login goes to the host app through
                    // notifyPartnerGuestLogin, which finishes the login only after the host
                    // confirms.
                    if (responseObject.getBoolean("initialLogin")) {
                        notifyPartnerGuestLogin(responseObject, false, false);
                        return;
                    }

                    boolean initialSMS = false;
                    // Stops at the first "sms" entry, matched case-insensitively; for example
                    // [{"messageType":"email"},{"messageType":"SMS"}] sets initialSMS at index 1.
                    for (int ixPreference = 0; ixPreference < arrayMessagePreference.length(); ixPreference++) {
                        String currentPref = arrayMessagePreference.getJSONObject(ixPreference).getString("messageType");
                        if (currentPref.equalsIgnoreCase("sms")) initialSMS = true;
                        if (initialSMS) break;
                    }
                    // Push starts as false here; completeLogin recomputes it from the stored push
                    // token only when initialLogin is true.
                    completeLogin(responseObject, false, initialSMS);
                } catch (Exception e) {
                    Grab.getLoginManager().logout(GrabGuestCheckoutActivity.this);
                    alertMessage("An error occurred");
                }
            }
        });
    }

    /**
     * Stores the logged-in user and hands the cart to the checkout manager. The checkout hand-off
     * and finish() below are skipped when the save step throws and the user is logged out.
     */
    private void completeLogin(JSONObject responseObject, boolean initialPush, boolean initialSMS) {
        try {
            // On a first login the initialPush argument is overwritten: push counts as enabled
            // when a stored push token exists and is longer than one character.
            if (responseObject.getBoolean("initialLogin")) {
                String pushTokenStub = SharedPreferencesKeys.getString(SharedPreferencesKeys.getSharedPreferencesCommon(), SharedPreferencesKeys.pushToken);
                initialPush = pushTokenStub != null && pushTokenStub.length() > 1;
                handlePushNotificationRegistration(initialSMS, initialPush, pushTokenStub, responseObject.getString("email"));
            }

            // Each field is read with getString, so any missing key throws into the catch;
            // isAirEmployee alone uses optBoolean and defaults to false.
            CursusUser.saveLoginCredentials(GrabGuestCheckoutActivity.this, responseObject.getString("firstName"), responseObject.getString("lastName"), responseObject.getString("email"),
                    responseObject.getString("facebookUserID"), responseObject.getString("customerImage"), responseObject.getString("mobilePhone"), responseObject.getString("phoneCountry"),
                    responseObject.getString("friendShareCode"), initialPush, initialSMS, responseObject.getString("accessToken"), responseObject.getString("tokenSecret"), responseObject.optBoolean("isAirEmployee", false));
            // The logged-in marker is stored as the string "true"; apply() writes it without
            // blocking.
            SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
            editor.putString(SharedPreferencesKeys.hasLoggedIn, "true");
            editor.apply();
        } catch (Exception je) {
            Grab.getLoginManager().logout(GrabGuestCheckoutActivity.this);
            alertMessage("An error occurred");
            return;
        }

        CursusLog cursus = new CursusLog();
        try {
            // Tracking and logging failures are ignored so they cannot block checkout.
            cursus.updateCustomerTrack(GrabGuestCheckoutActivity.this);
            cursus.logCustomerAction(GrabGuestCheckoutActivity.this, "19", "");
        } catch (Exception ex) {
        }

        // The cart goes to the checkout manager and this screen finishes, so back does not return
        // to the guest form.
        Grab.getCheckoutManager().handleCheckout(GrabGuestCheckoutActivity.this, currentCart);
        finish();
    }

    private void notifyPartnerGuestLogin(JSONObject responseObject, final boolean initialPush, final boolean initialSMS) {
        final OnPartnerLoginCreatedListener _onPartnerLoginCreatedListener = Grab.getOnPartnerLoginCreatedListener();
        // With no listener registered, the first-time login stops here, with no error and no
        // completed login.
        if (_onPartnerLoginCreatedListener == null) {
            return;
        }

        try {
            // Final copies for the callbacks below, which use the same response again on retry.
            final JSONObject result = responseObject;
            final String email = responseObject.getString("email");
            // The host gets the email and access token; a missing key throws into the catch, which
            // logs out.
            _onPartnerLoginCreatedListener.onPartnerLoginCreated(email, responseObject.getString("accessToken"), new OnPartnerLoginConfirmedListener() {
                @Override
                public void onPartnerLoginConfirmed(boolean error, Exception ex) {
                    // The retry prompt appears when the host reports an error or an exception.
                    // Confirmation and login completion run only when neither is reported.
                    if (error || ex != null) {
                        // Ask the user whether to retry
                        View promptView = LayoutInflater.from(GrabGuestCheckoutActivity.this).inflate(R.layout.post_webservice_alert_prompt, null);
                        StyledTextView confirm = (StyledTextView) promptView.findViewById(R.id.okayConfirmation);
                        StyledTextView cancel = (StyledTextView) promptView.findViewById(R.id.cancelConfirmation);
                        StyledTextView alertHeader = (StyledTextView) promptView.findViewById(R.id.alertHeader);
                        StyledTextView alertText = (StyledTextView) promptView.findViewById(R.id.alertText);

                        confirm.setText("Yes");
                        cancel.setText("No");
                        cancel.setVisibility(View.VISIBLE);

                        alertHeader.setText("");
                        alertText.setText("We were unable to complete your login.  Would you like us to retry?");
                        if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
                            confirm.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                            cancel.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                        }

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GrabGuestCheckoutActivity.this);
                        alertBuilder.setView(promptView);
                        // Cancelable, so back or an outside tap closes the prompt just like No,
                        // leaving the login unfinished.
                        alertBuilder.setCancelable(true);
                        final AlertDialog alert = alertBuilder.create();

                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                                // Retry sends the same response to the host again; the user can
                                // repeat this as often as they choose.
                                notifyPartnerGuestLogin(result, initialPush, initialSMS); // retry
                            }
                        });
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });

                        alert.show();
                    } else {
                        // Confirm the created partner customer, then finish logging in
                        new PartnerCustomerProvider().cursusConfirmPartnerCustomerCreated(GrabGuestCheckoutActivity.this, email, null);
                        // This path only starts from a response with initialLogin true, so
                        // completeLogin also registers message preferences here.
                        completeLogin(result, initialPush, initialSMS);
                    }
                }
            });
        } catch (Exception e) {
            // A missing email or access token ends the partner session and shows a generic alert.
            Grab.getLoginManager().logout(GrabGuestCheckoutActivity.this);
            alertMessage("An error occurred");
        }
    }


    private void checkForCachedUserInfo() {
        /* Restore user info cached from a previous guest checkout */
        SharedPreferences prefs = SharedPreferencesKeys.getSharedPreferencesCommon();
        // Each cached value defaults to "", and the checks below skip empty values, leaving those
        // fields blank.
        String cachedGrabUserFirstName = prefs.getString(SharedPreferencesKeys.cachedGrabUserFirstName, "");
        String cachedGrabUserLastName = prefs.getString(SharedPreferencesKeys.cachedGrabUserLastName, "");
        String cachedGrabUserEmail = prefs.getString(SharedPreferencesKeys.cachedGrabUserEmail, "");
        String cachedGrabUserPhone = prefs.getString(SharedPreferencesKeys.cachedGrabUserPhone, "");
        String cachedGrabUserPhoneCountry = prefs.getString(SharedPreferencesKeys.cachedGrabUserPhoneCountry, "");

        if (!StringHelpers.isNullOrEmpty(cachedGrabUserFirstName)) {
            firstNameBox.setText(cachedGrabUserFirstName);
        }
        if (!StringHelpers.isNullOrEmpty(cachedGrabUserLastName)) {
            lastNameBox.setText(cachedGrabUserLastName);
        }
        if (!StringHelpers.isNullOrEmpty(cachedGrabUserEmail)) {
            emailBox.setText(cachedGrabUserEmail);
        }
        if (!StringHelpers.isNullOrEmpty(cachedGrabUserPhone)) {
            // Setting the text fires the field watchers, so validation runs for each restored
            // value.
            phoneBox.setText(cachedGrabUserPhone);
        }
        // The country is applied after the phone text, so handleCountryChanged reformats the
        // restored number for the saved region.
        if (!StringHelpers.isNullOrEmpty(cachedGrabUserPhoneCountry)) {
            handleCountryChanged(cachedGrabUserPhoneCountry);
        }
    }


    private void handlePushNotificationRegistration(boolean initialSMS, boolean initialPush, String regHash, String customerEmail) {
        CustomerProvider provider = new CustomerProvider();
        // Flags are sent as the strings "true" or "false", and a null token as ""; the response is
        // not used.
        provider.saveCustomerMessagePreference(this, customerEmail, "" + (initialSMS ? "true" : "false"), "" + (initialPush ? "true" : "false"), (regHash == null ? "" : regHash), false, new Procedure<HttpGenericResponse<JSONObject>>() {
            public void execute(HttpGenericResponse<JSONObject> result) {
                if (result == null) return;
            }
        });
    }

    //********************* Text Validation Handling Methods***********************************************************************************************************

    private void validateFieldsForHideShow() {
        // The rules live in Validation; the phone number is checked against currentPhoneCountry,
        // so a region change can flip its result.
        boolean firstnameValid = Validation.validateNameField(firstNameBox);
        boolean lastNameValid = Validation.validateNameField(lastNameBox);
        boolean emailValid = Validation.validateEmailField(emailBox);
        boolean phoneValid = Validation.validatePhoneFieldInternational(phoneBox.getText().toString(), currentPhoneCountry.countryCode);

        if (firstnameValid) {
            showValidationCheck(firstNameBox);
        } else {
            hideValidationCheck(firstNameBox);
        }

        if (lastNameValid) {
            showValidationCheck(lastNameBox);
        } else {
            hideValidationCheck(lastNameBox);
        }

        if (emailValid) {
            showValidationCheck(emailBox);
        } else {
            hideValidationCheck(emailBox);
        }


        // The phone field has three states: non-empty and valid shows a check, empty shows
        // nothing, non-empty and invalid shows a red cross. Name and email fields get only a check
        // or nothing.
        if (phoneBox.getText().length() > 0 && phoneValid) {
            phoneBox.setCompoundDrawablesWithIntrinsicBounds(null, null, drawGreenCheck, null);
            phoneBox.setCompoundDrawablePadding(0);
        } else if (phoneBox.getText().length() == 0) {
            phoneBox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            phoneBox.setCompoundDrawablesWithIntrinsicBounds(null, null, drawRedCross, null);
            phoneBox.setCompoundDrawablePadding(0);
        }

        // Continue is enabled only when all four checks pass.
        boolean enableButton = firstnameValid && lastNameValid && emailValid && phoneValid;
        continueButton.setEnabled(enableButton);
    }


    /**
     * Puts the shared green check on the right edge with no padding.
     */
    private void showValidationCheck(EditText editText) {
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawGreenCheck, null);
        editText.setCompoundDrawablePadding(0);
    }

    /**
     * Clears all compound drawables, including any check shown before.
     */
    private void hideValidationCheck(EditText editText) {
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    //********************END:  Text Validation Handling Methods***********************************************************************************************************


    private class PhoneNumberTextWatcherWithValidtion extends PhoneNumberTextWatcher {

        /**
         * The region code goes to the base watcher, which formats digits for that region.
         */
        public PhoneNumberTextWatcherWithValidtion(String aCountryCode) {
            super(aCountryCode);
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            // The base formatting runs first, so validation sees the formatted text.
            super.afterTextChanged(s);
            GrabGuestCheckoutActivity.this.validateFieldsForHideShow();
        }

    }

    private void setupSpannables() {
        // Both document addresses come from preferences with the built-in defaults as fallback,
        // and the partner name defaults to "grab".
        SharedPreferences prefs = SharedPreferencesKeys.getSharedPreferencesCommon();

        final String privacyUrl = SharedPreferencesKeys.getString(prefs, SharedPreferencesKeys.privacyPolicyURL, strPRIVACY_URL);
        final String eulaUrl = SharedPreferencesKeys.getString(prefs, SharedPreferencesKeys.eulaURL, strEULA_URL);
        String partnerName = SharedPreferencesKeys.getString(prefs, SharedPreferencesKeys.grabPartnerName, "grab");


        String eulabox = getString(R.string.guest_checkout_EULA);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(eulabox);
        // The span's own URL is empty; the overridden onClick opens the in-app viewer with
        // eulaUrl. The offsets 40 to 58 are fixed character positions in the guest_checkout_EULA
        // string, so rewording that string moves the link, and setSpan throws if the end passes
        // the string length.
        spannableStringBuilder.setSpan(new URLSpan("") {
            @Override
            public void onClick(View widget) {
                try {
                    CursusLog cursusLog = new CursusLog();
                    // Link tap logging is swallowed so it cannot block the viewer from opening.
                    cursusLog.logCustomerAction(GrabGuestCheckoutActivity.this, "28", "");
                } catch (Exception ex) {
                }
                // Both links open the same viewer activity and differ only in the webURL extra.
                Intent intent = new Intent(weakActivityRef.get(), CursusEndUserLiscenceAgreement.class);
                intent.putExtra("webURL", eulaUrl);
                weakActivityRef.get().startActivity(intent);
            }
        }, 40, 58, 18);

        // Second link, fixed at offsets 76 to 90 of the same string, opens the privacy address.
        spannableStringBuilder.setSpan(new URLSpan("") {
            @Override
            public void onClick(View widget) {
                try {
                    CursusLog cursusLog = new CursusLog();
                    cursusLog.logCustomerAction(GrabGuestCheckoutActivity.this, "29", "");
                } catch (Exception ex) {
                }
                Intent intent = new Intent(weakActivityRef.get(), CursusEndUserLiscenceAgreement.class);
                intent.putExtra("webURL", privacyUrl);
                weakActivityRef.get().startActivity(intent);
            }
        }, 76, 90, 18);


        // The spannable buffer and LinkMovementMethod are both needed for taps on the spans to
        // reach onClick.
        txtEULA.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        txtEULA.setMovementMethod(LinkMovementMethod.getInstance());
        if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
            txtEULA.setLinkTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
        }

        // With the default partner name "grab" the save-info area is hidden; any other name shows
        // it with that name.
        if (partnerName.equalsIgnoreCase("grab")) {
            lltSaveInfoArea.setVisibility(View.GONE);
        } else {
            lltSaveInfoArea.setVisibility(View.VISIBLE);
            String checkboxText = String.format("Save my information in the %s app for future orders", partnerName);
            Spannable word = new SpannableString(checkboxText);
            // 27 is the length of "Save my information in the ", so the span covers only the name;
            // for "Acme" it runs from 27 to 31.
            word.setSpan(new ForegroundColorSpan(Grab.getGrabStyles().getGrabHighlightedTextColor()), 27, (27 + partnerName.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtSaveInfo.setText(word);
        }
    }

    private void checkForPromoCode() {
        // The code is trimmed, so a code of only spaces counts as empty.
        final String promoCode = txtPromoCode.getText().toString().trim();
        final WeakReference<GrabGuestCheckoutActivity> weakThis = new WeakReference(this);

        // An empty code, or one that fails the injection check, skips validation and checkout goes
        // on without a promotion.
        if (!StringHelpers.isNullOrEmpty(promoCode) && !CursusData.isSqlInjectionThreat(promoCode)) {
            CustomerProvider provider = new CustomerProvider();
            provider.validateCustomerPromotion(this, emailBox.getText().toString(), promoCode, currentCart.getStoreWaypointID(), false, true, new Procedure<HttpGenericResponse<JSONObject>>() {

                @Override
                public void execute(HttpGenericResponse<JSONObject> result) {
                    try {
                        // A transport error shows its message, and the cart keeps whatever
                        // promotion it had.
                        if (result.Error != null) {
                            alertMessage(result.Error.getMessage());

                            return;
                        }

                        JSONObject jsonResponse = result.ResponseObject;

                        // A server-side failure comes as a non-empty "exception" string longer
                        // than one character.
                        if (jsonResponse.getString("exception") != null && jsonResponse.getString("exception").length() > 1) {
                            alertMessage(jsonResponse.getString("exception"));
                            return;
                        }


                        GrabPromotion promotion = null;
                        // Only the first promotion in the array is used; a missing array or a
                        // parse error leaves promotion null, which leads to the failure alert
                        // below.
                        try {
                            JSONArray promotionsArray = result.ResponseObject.getJSONArray("promotions");
                            if(promotionsArray != null && promotionsArray.length() > 0) {
                                JSONObject promotionJSONObject = promotionsArray.getJSONObject(0);
                                promotion = GrabPromotion.promotionFromPromotionResponse(promotionJSONObject);
                            }
                        } catch(Exception e) {
                        }

                        if (promotion != null) {
                            // The previous promotion is kept so it can be put back if the cart
                            // repricing fails. When there was none, the cart is left without one.
                            GrabPromotion oldPromo = currentCart.getPromotion();

                            // Set before the repricing call so the server prices the cart with the
                            // new promotion.
                            currentCart.setPromotion(promotion);

                            OrderProvider provider = new OrderProvider();
                            provider.getShoppingCartTaxFree(weakThis.get(), currentCart, new Procedure<HttpGenericResponse<JSONObject>>() {
                                @Override
                                public void execute(HttpGenericResponse<JSONObject> result) {
                                    if (result.Error == null) {
                                        // optString gives "" when the response has no upsale ID;
                                        // the repriced cart is then stored.
                                        currentCart.setUpsaleInventoryItemID(result.ResponseObject.optString("upsaleInventoryItemID"));

                                        GrabCartHelper.storeShoppingCart(currentCart);
                                        PromoCodeDialog dialog = new PromoCodeDialog(weakThis.get(), "", weakThis.get(), currentCart.getStoreWaypointID(), false, false);
                                        // Returns whether a result message was shown. If it was,
                                        // billing starts from its dismiss listener; if not,
                                        // billing starts right away, so billing starts once either
                                        // way.
                                        boolean wasPromoResultShown = PromoCodeDialog.showAddPromoResultMessage(weakThis.get(), currentCart.getPromotion(), new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                GrabGuestCheckoutActivity.this.goToGuestBilling(true);
                                            }
                                        });
                                        //do not start another activity until the user sees the promotion's message and clicks 'ok'
                                        if(!wasPromoResultShown) {
                                            GrabGuestCheckoutActivity.this.goToGuestBilling(true);
                                        }
                                    } else {
                                        // On failure the old promotion goes back into the
                                        // in-memory cart and the user stays on the form.
                                        alertMessage("Adding promotion failed");
                                        currentCart.setPromotion(oldPromo);
                                    }
                                }

                            });

                        } else {
                            alertMessage("Failed to validate promotion code.");
                        }

                    } catch (Exception ex) {
                        // Any exception while reading the response is shown by its message.
                        alertMessage(ex.getMessage());
                    }
                }
            });

        } else {
            /* No usable promo code, so continue without a promotion */
            currentCart.setPromotion(null);
            // true asks goToGuestBilling to run the EU legal check first.
            goToGuestBilling(true);
        }
    }


    /**
     * needsLegalAgreement is true from the promo flow and false when the legal notice has just
     * been accepted, so the notice cannot start itself again.
     */
    private void goToGuestBilling(boolean needsLegalAgreement) {
        currentCart.getGuestUserDetails().setFirstName(firstNameBox.getText().toString());
        currentCart.getGuestUserDetails().setLastName(lastNameBox.getText().toString());
        // Text notifications are turned on for every guest order.
        currentCart.getGuestUserDetails().setEnableTextNotifications(true);
        currentCart.getGuestUserDetails().setMobileNumber(phoneBox.getText().toString());
        currentCart.getGuestUserDetails().setMobileCountry(currentPhoneCountry.countryCode);
        currentCart.setUserEmail(emailBox.getText().toString());
        // The cart is stored before the legal check, so the details persist even when the notice
        // interrupts the flow.
        GrabCartHelper.storeShoppingCart(currentCart);

        // When the notice opens, the flow stops here and onActivityResult resumes it with false
        // after acceptance; if the notice is not accepted, the user stays on this screen.
        if(needsLegalAgreement && showEULegalNoticeIfNeeded()){
            return;
        }

        // Guest info is cached only when the box is checked, and only after the legal step, for
        // checkForCachedUserInfo on a later visit.
        if (chkSaveInfo.isChecked()) {
            // Save Guest user input
            SharedPreferences.Editor prefs = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
            prefs.putString(SharedPreferencesKeys.cachedGrabUserFirstName, firstNameBox.getText().toString());
            prefs.putString(SharedPreferencesKeys.cachedGrabUserLastName, lastNameBox.getText().toString());
            prefs.putString(SharedPreferencesKeys.cachedGrabUserEmail, emailBox.getText().toString());
            prefs.putString(SharedPreferencesKeys.cachedGrabUserPhone, phoneBox.getText().toString());
            prefs.putString(SharedPreferencesKeys.cachedGrabUserPhoneCountry, currentPhoneCountry.countryCode);
            prefs.apply();
        }

        // If the order is free, just confirm the order and don't go through payment.
        if (currentCart != null && currentCart.getOrderCost().getOrderTotal() == 0) {
            showConfirmationView();
        } else {
            // Any other total opens guest billing, and this activity stays below it in the back
            // stack.
            Intent myIntent = new Intent(this, GrabGuestBillingActivity.class);
            startActivity(myIntent);
        }
    }

    private void showConfirmationView() {
        // Stays false when the cached data cannot be parsed as JSON.
        boolean multipleStoreLocationFlag = false;

        try {
            // The multi-location flag comes from data cached in the file named "cursus", matched
            // on the cart's store and waypoint.
            JSONObject cachedCursus = new JSONObject(CursusData.readFromFile(this,"cursus"));
            String storeID = currentCart.getStoreID();
            String waypointID = currentCart.getStoreWaypointID();
            multipleStoreLocationFlag = CursusData.storeHasMultipleLocationsAtCurrentAirport(cachedCursus, storeID, waypointID);
        } catch (JSONException e) {
        }

        // The dialog gets the store details and the full cost breakdown for display.
        OrderConfirmationDialogFragment dialogFragment = OrderConfirmationDialogFragment.getInstance(currentCart.getStoreName(), currentCart.getStoreNearGate(), currentCart.getStorePrepTime(), currentCart.getOrderCost().getSubTotalCostBeforeDiscount(), currentCart.getOrderCost().getTaxes(), currentCart.getOrderCost().getDiscount(), currentCart.getOrderCost().getOrderTotal(), multipleStoreLocationFlag);
        // This activity listens for both buttons; confirm leads to placeOrder.
        dialogFragment.setCancelListener(this);
        dialogFragment.setConfirmListener(this);
        dialogFragment.show(getSupportFragmentManager(), "order_confirmation");
    }

    @Override
    public void onDialogConfirmed() {
        placeOrder();
    }

    private void handleCheckboxFocus(CheckBox checkBox) {
        // Moving focus away from the text fields lets the keyboard close cleanly.
        contentContainer.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(checkBox.getWindowToken(), 0);
    }

    private void placeOrder() {
        // Logs the guest email and the getKOBP value; failures are swallowed so they cannot stop
        // the order.
        try {
			CursusLog cursus = new CursusLog();
			cursus.logCustomerAction(this, "43", "guest:" + currentCart.getUserEmail());
			cursus.logCustomerAction(this, "43", "kobp:" + WebserviceHandler.getKOBP());
        } catch (Exception e) {
        }

        // Card fields are empty strings, since this order only comes from the zero-total
        // confirmation or its retry.
        JSONObject orderRequest = currentCart.buildOrderRequestWithCreditCard("", "", "", "","");
        OrderProvider provider = new OrderProvider();

        // Success and failure both come back through this callback, which either navigates away or
        // shows the error panel.
        provider.saveGuestCheckoutOrderV2(this, orderRequest, true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> result) {
                if (result.Error == null) {

                    try {
                        // An absent key gives null; a literal "null" or "" also counts as no
                        // error.
                        String responseExceptionMessage = result.ResponseObject.has("exception") ? result.ResponseObject.getString("exception") : null;

                        // compareToIgnoreCase makes "NULL" count as success, while a message such
                        // as "Store closed" takes the error branch.
                        if (responseExceptionMessage != null && responseExceptionMessage.compareToIgnoreCase("null") != 0 && responseExceptionMessage.compareToIgnoreCase("") != 0) {
                            // Display the message to the user and get them to either retry or choose a different type of payment card

                            try {
                                CursusLog cursusLog = new CursusLog();
                                cursusLog.logCustomerAction(GrabGuestCheckoutActivity.this, "67", "failure:" + (StringHelpers.isNullOrEmpty(responseExceptionMessage) ? "unknown error" : responseExceptionMessage));
                                cursusLog.logCustomerAction(GrabGuestCheckoutActivity.this, "67", "kobp:" + WebserviceHandler.getKOBP());
                            } catch (Exception e) {
                            }
                            // The message is non-empty here, so onPlaceOrderError keeps the
                            // default text and the next line shows the server message.
                            onPlaceOrderError(responseExceptionMessage);

                            if (!StringHelpers.isNullOrEmpty(responseExceptionMessage)) {
                                mPlaceOrderError.setText(responseExceptionMessage);
                            }
                        } else {
                            try {
                                CursusLog cursusLog = new CursusLog();
                                cursusLog.logCustomerAction(GrabGuestCheckoutActivity.this, "67", "success orderID:" + result.ResponseObject.getString("orderID"));
                                cursusLog.logCustomerAction(GrabGuestCheckoutActivity.this, "67", "kobp:" + WebserviceHandler.getKOBP());
                            } catch (Exception e) {
                            }

                            // The cart is cleared before the host is told and before navigating,
                            // so a new checkout starts empty.
                            GrabCartHelper.clearShoppingCart();

                            if (Grab.getOnGrabOrderListener() != null) {
                                JSONObject orderDetails = OrderHelper.getOrderDetails(result.ResponseObject);
                                // The host listener gets order details built from the response,
                                // when one is registered.
                                Grab.getOnGrabOrderListener().onGrabOrderSuccessful(orderDetails);
                            }

                            OrderHelper.addOrderToLocalHistory(result.ResponseObject);

                            Bundle mBundle = new Bundle();
                            Grab g = Grab.shared;
                            // With the leave-after-checkout setting, the main menu is told to
                            // finish after it launches; LAUNCH_ORDERS is set every time.
                            if (g.getPostCheckoutLeaveGrab()) {
                                mBundle.putBoolean("FINISH_AFTER_LAUNCH", true);
                            }

                            mBundle.putBoolean("LAUNCH_ORDERS", true);
                            goToMainMenu(null, mBundle);

                        }

                    } catch (JSONException e) {
                        // A JSON error outside the logging blocks shows the generic error with a
                        // retry that places the order again.
                        onPlaceOrderError("");
                    }

                } else {
                    // A transport error shows the generic error, and its retry button places the
                    // order again.
                    onPlaceOrderError("");
                }
            }
        });
    }

    /**
     * Handle errors for place order
     */
    private void onPlaceOrderError(String message) {
        // Without a message, the panel shows the string resource formatted with the store name.
        if (StringHelpers.isNullOrEmpty(message)) {
            String store_cannot_process = getResources().getString(R.string.order_cannot_be_processed);
            mPlaceOrderError.setText(String.format(store_cannot_process, currentCart.getStoreName()));
        }

        // Only an exact, case-insensitive "credit card failure" gives a retry that returns to the
        // form without sending again; any other message, including empty, gets a retry that sends
        // the order again.
        if ("credit card failure".equalsIgnoreCase(message == null ? "" : message)) {
            //credit card failure
            mPlaceOrderRetry.setText(R.string.guest_credit_card_info_reenter);
            mPlaceOrderRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlaceOrderErrorLayout.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.VISIBLE);
                }
            });
        } else {//no connection
            mPlaceOrderRetry.setText(R.string.common_no_connection_retry);
            mPlaceOrderRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlaceOrderErrorLayout.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.VISIBLE);
                    placeOrder();
                }
            });
        }

        // Shows the panel and hides the form and continue button; both retry handlers undo these
        // three changes.
        mPlaceOrderErrorLayout.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
    }

    private boolean showEULegalNoticeIfNeeded(){
        // The need for the notice depends on the region code and the phone text; the extras choose
        // which optional checkboxes the notice shows.
        if (CursusEULegalNoticeUtils.shouldShowLegalNotificationActivity(currentPhoneCountry.countryCode, phoneBox.getText().toString())){
            Intent intent = new Intent(this, CursusEULegalNoticeActivity.class);
            boolean shouldShowReceiveInformationCheckbox = CursusEULegalNoticeUtils.shouldShowReceiveInformationChecbox();
            boolean shouldShowLocationPermissionCheckbox = CursusEULegalNoticeUtils.shouldShowLocationPermisisonCheckbox();
            intent.putExtra(CursusEULegalNoticeActivity.SHOW_RECEIVE_INFORMATION_NAME, shouldShowReceiveInformationCheckbox);
            intent.putExtra(CursusEULegalNoticeActivity.SHOW_LOCATION_PERMISSION_NAME, shouldShowLocationPermissionCheckbox);
            startActivityForResult(intent, REQUEST_EU_LEGAL_NOTICE);
            // true tells goToGuestBilling to stop and wait for the notice result.
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EU_LEGAL_NOTICE){
            // Only an OK result marks the notice as seen, sends the choices and goes on; any other
            // result leaves the user on the form.
            if(resultCode == Activity.RESULT_OK){
                CursusEULegalNoticeUtils.setEULegalNoticeActivityAsSeen();
                final boolean isEUResident = data.getBooleanExtra(CursusEULegalNoticeActivity.IS_EU_RESIDENT_NAME, false);
                final boolean allowLocationData = data.getBooleanExtra(CursusEULegalNoticeActivity.GAVE_PERMISSION_NAME, false);
                final boolean allowedToReceiveMarketing = data.getBooleanExtra(CursusEULegalNoticeActivity.RECEIVE_INFORMATION_NAME, false);

                CustomerProvider provider = new CustomerProvider();
                // The email comes from the cart, which goToGuestBilling filled before opening the
                // notice; a null callback means the call is not awaited.
                provider.cursus_EULegalAcceptanceWithEmail(GrabGuestCheckoutActivity.this, currentCart.getUserEmail(), allowLocationData, allowedToReceiveMarketing, null);

                // false skips the legal check, so the notice does not open again.
                goToGuestBilling(false);
            }
        } else if (requestCode == REQUEST_CODE_COUNTRY) {
            // A cancelled picker, or one with no data, keeps the current country.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String countryCode = data.getStringExtra("COUNTRY_SELECTOR_SELECTED_COUNTRY_KEY");
                handleCountryChanged(countryCode);
            }
        } else {
            // Any other request code goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the whole country object, so nothing from the old region is kept.
     */
    private void handleCountryChanged(String countryCode) {
        currentPhoneCountry = new CursusCountry();
        currentPhoneCountry.countryCode = countryCode;
        currentPhoneCountry.countryName = Locale.getDefault().getDisplayCountry();
        currentPhoneCountry.countryCallCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode));
        // The example number is formatted in national style for the field hint.
        currentPhoneCountry.countryPhoneExample = PhoneNumberUtil.getInstance().format(PhoneNumberUtil.getInstance().getExampleNumber(currentPhoneCountry.countryCode), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        currentAsYouTypeFormatter = phoneUtil.getAsYouTypeFormatter(currentPhoneCountry.countryCode);
        txtPhonePrefix.setText("+" + currentPhoneCountry.countryCallCode);
        phoneBox.setHint("Mobile: " + currentPhoneCountry.countryPhoneExample);
        // The old watcher is detached first, so it does not reformat the rewritten text for the
        // previous region.
        phoneBox.removeTextChangedListener(phoneValidateTextWatcher);

        try {
            // Keeps only the digits, parses them for the new region and rewrites them in national
            // format with the cursor at the end; an unparsable value, such as an empty box, throws
            // and the text stays as it was.
            String formattedPhoneNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneBox.getText().toString());
            Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(formattedPhoneNumber, countryCode);
            String newPhoneNumberString = PhoneNumberUtil.getInstance().format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            phoneBox.setText(newPhoneNumberString);
            phoneBox.setSelection(phoneBox.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh watcher for the new region is attached, then validation runs because the rewrite
        // happened with no watcher attached.
        phoneValidateTextWatcher = new PhoneNumberTextWatcherWithValidtion(currentPhoneCountry.countryCode);
        phoneBox.addTextChangedListener(phoneValidateTextWatcher);
        validateFieldsForHideShow();

        // The flag is updated last, after the text and validation reflect the new region.
        imgCountryFlag.setImageDrawable(currentPhoneCountry.getDrawable(this));
    }
}
