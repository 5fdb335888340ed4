/*
 * Shows a legal notice screen where the user says whether they are an EU resident, may grant
 * location permission and may opt into information, then returns the answers to the caller as
 * Intent extras. onCreate reads two show flags from the launching Intent, styles and binds the
 * views, and sends every click to onClick. onClick updates the yes/no choice or a checkbox, then
 * calls changeContinueButtonState to reset checkbox visibility and whether Continue is enabled.
 * hasValidContent is the one rule behind both the button state and the result code. A back press
 * returns a canceled result marked as no response, and the agreement text holds tappable spans
 * that open the agreement or privacy page.
 */
package com.welsanix.sky.grabsdk.legal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.CursusActivityBase;
import com.welsanix.sky.grabsdk.CursusEndUserLiscenceAgreement;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.SharedPreferencesKeys;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.Utils;
import com.welsanix.sky.grabsdk.util.CursusLog;

import java.lang.ref.WeakReference;

public class CursusEULegalNoticeActivity extends CursusActivityBase implements View.OnClickListener {
    /**
     * Extra keys: the first three carry the answers in the result Intent, the two SHOW_ keys are
     * read from the launching Intent, and NO_RESPONSE is set only by a back press.
     */
    public static String IS_EU_RESIDENT_NAME            = "CursusEULegalNoticeActivity.IS_EU_RESIDENT_NAME";
    public static String GAVE_PERMISSION_NAME           = "CursusEULegalNoticeActivity.GAVE_PERMISSION_NAME";
    public static String RECEIVE_INFORMATION_NAME       = "CursusEULegalNoticeActivity.RECEIVE_INFORMATION_NAME";
    public static String SHOW_RECEIVE_INFORMATION_NAME  = "CursusEULegalNoticeActivity.SHOW_RECEIVE_INFORMATION_NAME";
    public static String SHOW_LOCATION_PERMISSION_NAME  = "CursusEULegalNoticeActivity.SHOW_LOCATION_PERMISSION_NAME";
    public static String NO_RESPONSE                    = "CursusEULegalNoticeActivity.NO_RESPONSE";

    /**
     * Both stay true when the launching Intent omits the extra. When false, the matching checkbox
     * and label are set to GONE and are left out of later visibility updates.
     */
    boolean showReceiveInformation                      = true;
    boolean showLocationPermission                      = true;

    StyledTextView yesTextView;
    StyledTextView noTextView;
    CheckBox chkGivePermission;
    StyledTextView txtGivePermission;
    CheckBox chkReceiveInformation;
    StyledTextView txtReceiveInformation;
    StyledTextView txtAgreement;
    Button continueButton;

    /**
     * Set in onCreate before setAgreementText builds the spans, whose click handlers start the
     * page activity through it.
     */
    private WeakReference<CursusEULegalNoticeActivity> weakActivityRef;

    /**
     * Passed as defaults when the EULA and privacy URLs are read from shared preferences.
     */
    private static String strEULA_URL = "https://docs.example/eula/MobileApplicationEndUserLicenseAgreement.html";
    private static String strPRIVACY_URL = "https://docs.example/privacypolicy/PrivacyPolicy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra keeps the default of true, so a caller that passes neither flag gets
        // both checkbox rows.
        Intent intent = getIntent();
        if (intent != null) {
            showReceiveInformation = intent.getBooleanExtra(SHOW_RECEIVE_INFORMATION_NAME, true);
            showLocationPermission = intent.getBooleanExtra(SHOW_LOCATION_PERMISSION_NAME, true);
        }

        setContentView(R.layout.activity_eu_legal_notice);
        weakActivityRef = new WeakReference<>(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getString(R.string.eu_legal_notice));
        // Finishing here without setResult leaves the caller with the platform default of
        // RESULT_CANCELED and no data, unlike onBackPressed, which adds NO_RESPONSE.
        toolbar.setNavigationIcon(getTintedBackButton());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Resources resources = getResources();

        // A style color of zero counts as unset; any other value tints the check icon.
        Drawable checkTintable = resources.getDrawable(R.drawable.icon_checkout_check);
        if (Grab.getGrabStyles().getMenuOptionSelectionColor() != 0)
            checkTintable.setColorFilter(Grab.getGrabStyles().getMenuOptionSelectionColor(), PorterDuff.Mode.SRC_IN);

        yesTextView = (StyledTextView) findViewById(R.id.activity_eu_legal_notice_yesTextView);
        noTextView = (StyledTextView) findViewById(R.id.activity_eu_legal_notice_noTextView);
        yesTextView.setTextColor(resources.getColor(R.color.cursus_gray));
        noTextView.setTextColor(resources.getColor(R.color.cursus_gray));


        // Zero from the style means no custom color, so the primaryColor_green resource is used.
        // onClick and changeContinueButtonState repeat the same fallback.
        int selectColor = Grab.getGrabStyles().getGrabContinueButtonBackgroundColor();
        if (selectColor == 0) {
            selectColor = getResources().getColor(R.color.primaryColor_green);
        }
        // Yes and No get identical state backgrounds built by Utils from the gray and white state
        // colors, selectColor, and sizes of 3 dp and 1 dp converted to pixels for this display.
        yesTextView.setBackground(Utils.getButtonBackgroundWithStates(
                resources.getColor(R.color.background_gray_light),
                resources.getColor(R.color.store_item_unavailable_gray),
                resources.getColor(R.color.grab_text_light_gray),
                resources.getColor(R.color.cursus_gray),
                0, 0,
                resources.getColor(R.color.cursus_white),
                selectColor, Utils.convertDpToPixelInt(this, 3), Utils.convertDpToPixelInt(this, 1)));
        noTextView.setBackground(Utils.getButtonBackgroundWithStates(
                resources.getColor(R.color.background_gray_light),
                resources.getColor(R.color.store_item_unavailable_gray),
                resources.getColor(R.color.grab_text_light_gray),
                resources.getColor(R.color.cursus_gray),
                0, 0,
                resources.getColor(R.color.cursus_white),
                selectColor, Utils.convertDpToPixelInt(this, 3), Utils.convertDpToPixelInt(this, 1)));

        chkGivePermission = (CheckBox) findViewById(R.id.activity_eu_legal_notice_chkGivePermission);
        txtGivePermission = (StyledTextView) findViewById(R.id.activity_eu_legal_notice_txtGivePermission);


        chkReceiveInformation = (CheckBox) findViewById(R.id.activity_eu_legal_notice_chkReceiveInformation);
        txtReceiveInformation = (StyledTextView) findViewById(R.id.activity_eu_legal_notice_txtReceiveInformation);

        txtAgreement = (StyledTextView) findViewById(R.id.activity_eu_legal_notice_agreementTextView);
        setAgreementText();

        continueButton = (Button) findViewById(R.id.activity_eu_legal_notice_continueButton);

        // All seven views share this activity as listener, and onClick tells them apart by
        // identity.
        View[] views = new View[]{
                yesTextView, noTextView,
                chkGivePermission, txtGivePermission,
                chkReceiveInformation, txtReceiveInformation,
                continueButton};
        for (View view : views)
            view.setOnClickListener(this);

        // Runs with neither Yes nor No selected, so every shown checkbox row starts INVISIBLE and
        // hasValidContent is false, which leaves Continue disabled.
        changeContinueButtonState();

        // GONE, unlike INVISIBLE, removes the row from layout. hasValidContent treats a GONE
        // permission checkbox as satisfied, and changeContinueButtonState skips rows whose flag is
        // false, so they never become visible again.
        if (!showReceiveInformation) {
            chkReceiveInformation.setVisibility(View.GONE);
            txtReceiveInformation.setVisibility(View.GONE);
        }

        if (!showLocationPermission) {
            chkGivePermission.setVisibility(View.GONE);
            txtGivePermission.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Yes and No act as a radio pair. Tapping the unselected one selects it and clears the
        // other, and tapping the one already selected changes nothing, so at most one is ever
        // selected.
        if (view == yesTextView) {
            if (!yesTextView.isSelected()) {
                yesTextView.setSelected(!yesTextView.isSelected());
                noTextView.setSelected(!yesTextView.isSelected());
            }
        } else if (view == noTextView) {
            if (!noTextView.isSelected()) {
                noTextView.setSelected(!noTextView.isSelected());
                yesTextView.setSelected(!noTextView.isSelected());
            }
        } else if (view == chkGivePermission || view == txtGivePermission) {
            givePermissionOnClick(view);
        } else if (view == chkReceiveInformation || view == txtReceiveInformation){
            receiveInformationOnClick(view);
        } else if (view == continueButton) {
            // IS_EU_RESIDENT is true only when Yes is selected, so it is false both for No and for
            // no choice. The result code comes from hasValidContent, the same test that enables
            // the button.
            Intent result = new Intent();
            result.putExtra(IS_EU_RESIDENT_NAME, yesTextView.isSelected());
            result.putExtra(GAVE_PERMISSION_NAME, chkGivePermission.isChecked());
            result.putExtra(RECEIVE_INFORMATION_NAME, chkReceiveInformation.isChecked());
            setResult(hasValidContent() ? RESULT_OK : RESULT_CANCELED, result);
            finish();
        }

        // The selected option's text takes the style continue color, or the green fallback, and
        // the other option's text takes cursus_gray.
        if (view == yesTextView || view == noTextView) {
            int selectColor = Grab.getGrabStyles().getGrabContinueButtonBackgroundColor();
            if (selectColor == 0) {
                selectColor = getResources().getColor(R.color.primaryColor_green);
            }
            int unselectedColor = getResources().getColor(R.color.cursus_gray);
            yesTextView.setTextColor(yesTextView.isSelected() ? selectColor : unselectedColor);
            noTextView.setTextColor(noTextView.isSelected() ? selectColor : unselectedColor);
        }

        // Runs after every click so that row visibility and the Continue state reflect the change
        // just made.
        changeContinueButtonState();
    }

    @Override
    public void onBackPressed() {
        // Every answer is reported false and NO_RESPONSE true, so the caller can tell backing out
        // from an answered No, which never carries that extra.
        Intent result = new Intent();
        result.putExtra(IS_EU_RESIDENT_NAME, false);
        result.putExtra(GAVE_PERMISSION_NAME, false);
        result.putExtra(RECEIVE_INFORMATION_NAME, false);
        result.putExtra(NO_RESPONSE, true);
        setResult(RESULT_CANCELED, result);
        super.onBackPressed();
    }

    /**
     * Keeps the checkbox and its label in step. A CheckBox toggles itself before its click
     * listener runs, so a tap on the box already shows in isChecked. A tap on the label does not,
     * so the new state is the inverse and is applied here. In both cases the button drawable is
     * swapped to the check or uncheck icon to match.
     */
    private void givePermissionOnClick(View view) {
        boolean locationChecked = (view == chkGivePermission) ? chkGivePermission.isChecked() : !chkGivePermission.isChecked();
        if (view != chkGivePermission) {
            chkGivePermission.setChecked(locationChecked);
        }
        if (locationChecked) {
            chkGivePermission.setButtonDrawable(R.drawable.icon_checkout_check);
        } else {
            chkGivePermission.setButtonDrawable(R.drawable.icon_checkout_uncheck);
        }
    }

    /**
     * Same logic as givePermissionOnClick, applied to the information checkbox and its label.
     */
    private void receiveInformationOnClick(View view) {
        boolean informationChecked = (view == chkReceiveInformation) ? chkReceiveInformation.isChecked() : !chkReceiveInformation.isChecked();
        if (view != chkReceiveInformation) {
            chkReceiveInformation.setChecked(informationChecked);
        }
        if (informationChecked) {
            chkReceiveInformation.setButtonDrawable(R.drawable.icon_checkout_check);
        } else {
            chkReceiveInformation.setButtonDrawable(R.drawable.icon_checkout_uncheck);
        }
    }

    /**
     * Checkbox rows show only once Yes is selected. INVISIBLE rather than GONE keeps their layout
     * space and keeps hasValidContent requiring the permission box to be checked. Only rows whose
     * show flag is true are touched. For example, with showLocationPermission false and Yes
     * selected, just the information row becomes VISIBLE and the permission row stays GONE.
     */
    private void changeContinueButtonState() {
        View[] views;
        if (showReceiveInformation && showLocationPermission) {
            views = new View[]{chkGivePermission, txtGivePermission, chkReceiveInformation, txtReceiveInformation};
        } else if (showReceiveInformation) {
            views = new View[]{chkReceiveInformation, txtReceiveInformation};
        } else if (showLocationPermission) {
            views = new View[]{chkGivePermission, txtGivePermission};
        } else {
            views = new View[]{};
        }
        for (View view : views)
            view.setVisibility(yesTextView.isSelected() ? View.VISIBLE : View.INVISIBLE);

        if (hasValidContent()) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }

        // An enabled button uses the style continue color, or the green fallback, with a pressed
        // shade derived from it. A disabled button uses radio_button_gray for both.
        int enabledColor = Grab.getGrabStyles().getGrabContinueButtonBackgroundColor();
        if (enabledColor == 0) {
            enabledColor = getResources().getColor(R.color.primaryColor_green);
        }
        int pressedColor = Utils.getPressedColor(enabledColor);
        if (!continueButton.isEnabled()) {
            enabledColor = getResources().getColor(R.color.radio_button_gray);
            pressedColor = getResources().getColor(R.color.radio_button_gray);
        }

        continueButton.setBackground(Utils.getButtonBackgroundWithStates(
                enabledColor,
                enabledColor,
                pressedColor,
                pressedColor,
                getResources().getColor(R.color.grab_text_light_gray),
                getResources().getColor(R.color.grab_text_light_gray),
                Utils.convertDpToPixelInt(this, 3),
                0));

    }

    /**
     * Valid when No is selected, or when Yes is selected and the permission checkbox is either
     * checked or GONE because its show flag was false. The information checkbox never affects
     * validity, and with neither option selected the result is false.
     */
    private boolean hasValidContent() {
        return noTextView.isSelected() || (yesTextView.isSelected() && (chkGivePermission.getVisibility() == View.GONE || chkGivePermission.isChecked()));
    }

    /**
     * Builds the agreement text with up to two tappable spans. Each span string is searched for in
     * the description and, when found at an index above zero, is covered by a URLSpan from that
     * index to the index plus its length. For example, a span string of length 5 found at index 20
     * covers 20 to 25. The span's empty URL is never opened because onClick is overridden.
     */
    private void setAgreementText() {
        Resources resources = getResources();

        String fullTxt = resources.getString(R.string.eu_legal_notice_description);

        SpannableStringBuilder fullTxtSpan = new SpannableStringBuilder(fullTxt);

        String strFullLegalNoticeText = resources.getString(R.string.eu_legal_notice_description);


        String[][] links = new String[][]{
                { resources.getString(R.string.eu_legal_notice_description_span1), ""},
                { resources.getString(R.string.eu_legal_notice_description_span2), ""},
        };

        final SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();

        // Read once here from shared preferences, with the class constants as defaults, and
        // captured by the span handlers.
        final String strPrivacyURL = SharedPreferencesKeys.getString(sharedPreferences, SharedPreferencesKeys.privacyPolicyURL, strPRIVACY_URL );
        final String strEULAURL = SharedPreferencesKeys.getString(sharedPreferences, SharedPreferencesKeys.eulaURL, strEULA_URL );

        for (final String[] link : links) {
            int index = strFullLegalNoticeText.indexOf(link[0]);
            if (index > 0) {
                URLSpan text = new URLSpan(link[1]) {
                    @Override
                    public void onClick(View widget) {
                        // The span is told apart by comparing its text with the first span string,
                        // ignoring case. A match opens the EULA URL and anything else opens the
                        // privacy URL, each passed to the page activity under the webURL extra
                        // after the customer action is logged.
                        if (link[0].equalsIgnoreCase((getResources().getString(R.string.eu_legal_notice_description_span1)))) {

                            try {
                                CursusLog logger = new CursusLog();
                                logger.logCustomerAction(CursusEULegalNoticeActivity.this,
                                        "28", "");
                            }
                            catch (Exception e){
                                // logging failures are ignored
                            }
                            Intent intent = new Intent(weakActivityRef.get(), CursusEndUserLiscenceAgreement.class);
                            intent.putExtra("webURL", strEULAURL );
                            weakActivityRef.get().startActivity(intent);
                        } else {

                            try {
                                CursusLog logger = new CursusLog();
                                logger.logCustomerAction(CursusEULegalNoticeActivity.this,
                                        "29", "");
                            }
                            catch (Exception e){
                                // logging failures are ignored
                            }
                            Intent intent = new Intent(weakActivityRef.get(), CursusEndUserLiscenceAgreement.class);
                            intent.putExtra("webURL", strPrivacyURL );
                            weakActivityRef.get().startActivity(intent);
                        }
                    }
                };
                fullTxtSpan.setSpan(text, index, index + link[0].length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        // LinkMovementMethod lets taps reach the spans' onClick; without it the links render but
        // do nothing. A highlighted style color of zero keeps the default link color.
        txtAgreement.setText(fullTxtSpan, TextView.BufferType.SPANNABLE);
        txtAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0)
            txtAgreement.setLinkTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
    }
}
