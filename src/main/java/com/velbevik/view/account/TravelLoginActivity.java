/*
 * Runs a sign-in screen where the user either enters an email or username and a password, or signs
 * in with values held in the two fields' tags. A successful sign-in is routed by the integer
 * MODE_KEY extra. startBackgroundServices inflates the layout and hides the booking, register and
 * skip controls. It reveals the form after an entry animation or once a blurred background is
 * ready, and gives WaitingButton tasks to the sign-in and forgot-password buttons. These tasks
 * share the view fields that onDestroy clears, so most late callbacks test isFinishing() or null
 * first. A tag on the sign-in button picks which message a 201 status shows.
 */
package com.velbevik.view.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.Itinerary;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.web.WebDialogs;

/**
 * Suppresses lint's static-field-leak warning, raised by the anonymous AsyncTask below that keeps
 * a reference to this activity while it blurs the background.
 */
@SuppressLint("StaticFieldLeak")
public class TravelLoginActivity extends BaseMtripActivity implements WebDialogs.ActivityCallback {

    /**
     * Package-private so ImeActionHandler can reach it; its R.string.branch_key tag picks the 201
     * message and is reset to -1 after any outcome other than status 200.
     */
    WaitingButton validationButton;
    /**
     * Password input; its text is the password for email sign-in, and its tag, when set, is the
     * second value sent to the branch sign-in.
     */
    private EditTextMtrip couponField;
    /**
     * Email or username input; its text feeds both sign-in and password reset, and its tag, when
     * set, is the first value sent to the branch sign-in.
     */
    private EditTextMtrip nameField;
    private WaitingButton forgotPasswordButton;
    /**
     * The password and name rows are made visible again after a failed sign-in.
     */
    private View passwordLayout;
    private View nameLayout;
    private View bookingRefLayout;

    /**
     * Left empty: this screen makes no use of location results.
     */
    @Override
    public void onLocationResult(final int requestCode, final int resultCode, final android.location.Location location) {
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    /**
     * Clears view references after the base teardown; callbacks that may still arrive from running
     * tasks check isFinishing() or null before touching most of these fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        couponField = null;
        validationButton = null;
        nameField = null;
        forgotPasswordButton = null;
        passwordLayout = null;
        nameLayout = null;
        bookingRefLayout = null;
    }

    /**
     * Returning false opts this screen out of registering a location receiver.
     */
    @Override
    public boolean shouldRegisterLocationReceiver() {
        return false;
    }

    @Override
    public void onConfirm(final int type, final String ref, final Object data) {
        super.onConfirm(type, ref, data);
    }

    /**
     * After the base handling, cancelling a dialog of type 21232331 opens an email composer;
     * ACTION_SENDTO with a mailto Uri is matched only by email apps.
     */
    @Override
    public void onCancel2(final int type, final String ref, final Object data) {
        super.onCancel2(type, ref, data);
        if (type == 21232331) {
            final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@travelguide.example", null));
            startActivity(email);
        }
    }

    @Override
    public void onEmptyAction() {
        super.onEmptyAction();
    }

    @Override
    protected void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        AnalyticsEvents.logActivityView("Login");

        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.guide_mtrip_login);
        bookingRefLayout = findViewById(R.id.booking_ref_login_ll);
        if (bookingRefLayout != null) bookingRefLayout.setVisibility(View.GONE);

        final View mainLayout = findViewById(R.id.layoutMainLL);
        // The form starts invisible and is revealed by one of two paths: after the entry
        // animation, or once the blurred background is in place.
        mainLayout.setVisibility(View.INVISIBLE);
        final boolean shouldAnimate = AppUtils.shouldAnimate();
        if (shouldAnimate) {
            final Animation screeninAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
            mainLayout.startAnimation(screeninAnimation);
            // Posted on this thread's looper with the animation's own duration as the delay, so an
            // animation of 300 ms makes the form visible 300 ms later, as it settles.
            new Handler().postDelayed(new ShowViewRunnable(mainLayout), screeninAnimation.getDuration());
        }
        // Decodes and blurs the splash image off the main thread; onPostExecute then runs on the
        // main thread, where it may touch views.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final Void[] voids) {
                return NavigationHelper
                        .blurBitmap(AppUtils.loadBitmap(getResources(), R.drawable.mtrip_splash_screen), getApplicationContext());
            }

            @Override
            protected void onPostExecute(final Bitmap bkg) {
                super.onPostExecute(bkg);
                ViewUtils.setBackgroundCompat(findViewById(R.id.bkgLoginIV), new BitmapDrawable(getResources(), bkg));
                // Without animation the form stays hidden until this point, so it appears together
                // with its background.
                if (!shouldAnimate) mainLayout.setVisibility(View.VISIBLE);
            }
        }.execute();

        nameField = findViewById(R.id.nameET);
        couponField = findViewById(R.id.couponET);
        final EditTextMtrip bookingIdField = findViewById(R.id.bookindIdET);

        // Help and booking-number rows are hidden for this sign-in flow.
        findViewById(R.id.helpITV).setVisibility(View.GONE);
        findViewById(R.id.bookingNumberLL).setVisibility(View.GONE);
        passwordLayout = findViewById(R.id.passwordLL);
        nameLayout = findViewById(R.id.nameLL);
        final Intent i = getIntent();
        // Routing mode for a successful sign-in: only 44 and 48 lead anywhere; -1, the default
        // when the extra is absent, and any other value make onPostExecute return false.
        final int mode = i.getIntExtra("MODE_KEY", -1);

        validationButton = findViewById(R.id.waitingValidationBtn);
        forgotPasswordButton = findViewById(R.id.waitingForgotPasswordBtn);
        final WaitingButton bookingRequestButton = findViewById(R.id.waitingRequestDetailsLoginBtn);
        final WaitingButton registerButton = findViewById(R.id.waitingRegisterBtn);

        // Sign-in task: its hooks check input and network, lock the fields, send the request and
        // map the returned status to routing or an error dialog.
        validationButton.setWaitingTask(new WaitingButton.WaitingTask<HttpResponse<Object>>() {

            @Override
            public boolean onPostExecute(final HttpResponse<Object> result) {
                // A closing activity shows no dialog and reports false.
                if (isFinishing()) return false;
                boolean retBoolean = false;
                try {
                    final Context applicationContext = getApplicationContext();
                    // Statuses 200 and 220 both count as success, but only 200 skips the field
                    // reset in finally, so a 220 still re-enables the form.
                    if (result.status == 200 || result.status == 220) {
                        switch (mode) {
                            case 44:
                                // Mode 44: body is the Boolean that doInBackground loaded from the
                                // database; true turns trip edit mode off, false opens trip
                                // loading with this screen's intent.
                                if ((Boolean) result.body) ActivityLauncher.setTripEditMode(TravelLoginActivity.this, false);
                                else ActivityLauncher.openLoadTripWithIntent(TravelLoginActivity.this, getIntent());
                                retBoolean = true;
                                break;
                            case 48:
                                // Mode 48 always opens trip loading, forwarding this screen's
                                // intent.
                                ActivityLauncher.openLoadTripWithIntent(TravelLoginActivity.this, getIntent());
                                retBoolean = true;
                                break;
                            default:
                                retBoolean = false;
                        }
                    } else if (result.status == 201) {
                        // a branch_key tag of 1 shows the expired invitation message instead of the wrong password one
                        if (validationButton.getTag(R.string.branch_key) != null
                                && Integer.valueOf(validationButton.getTag(R.string.branch_key).toString()) == 1) {
                            ActivityLauncher.showOkDialog(TravelLoginActivity.this,
                                    getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__),
                                    getString(R.string.Whoops__));
                        } else ActivityLauncher.showOkDialog(TravelLoginActivity.this,
                                getString(R.string.Sorry__it_appears_the_password_you_entered_for_STRING_is_incorrect, nameField.getText().toString()),
                                getString(R.string.Whoops__));
                    } else if (result.status == 203) {
                        // Status 203 means the email address is unknown.
                        showErrorDialog(R.string.Sorry__it_appears_the_email_address_you_entered_is_incorrect__, R.string.Whoops__);
                    } else if (result.status == 230) {
                        // Status 230 means the name and booking ID do not match.
                        showErrorDialog(R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__,
                                R.string.The_information_entered_is_incorrect);
                    } else if (result.status == 505)
                        showConfirmDialog(ViewUtils.getSettingsLabel(applicationContext), getString(R.string.try_again),
                                getString(R.string.You_are_not_connected_to_the_Internet), 7);
                    else
                        ActivityLauncher.showOkDialog(TravelLoginActivity.this,
                                getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                                        "support@travelguide.example"),
                                getString(R.string.Whoops__));
                } catch (final Exception ex) {
                    // Any exception is logged and swallowed, so finally still runs; a null result,
                    // for instance, fails on result.status above and then gets the reset below.
                    AppUtils.logError(ex, false);
                } finally {
                    if (!isFinishing()) {
                        // For every result except status 200, including null and 220, the branch
                        // tag becomes -1 so the next 201 shows the wrong-password message, and the
                        // rows and inputs locked by onPreExecute come back.
                        if (result == null || result.status != 200) {
                            validationButton.setTag(R.string.branch_key, -1);
                            if (forgotPasswordButton != null) forgotPasswordButton.setVisibility(View.VISIBLE);
                            if (passwordLayout != null) passwordLayout.setVisibility(View.VISIBLE);
                            if (nameLayout != null) nameLayout.setVisibility(View.VISIBLE);
                            if (nameField != null) nameField.setEnabled(true);
                            if (couponField != null) couponField.setEnabled(true);
                            if (forgotPasswordButton != null) forgotPasswordButton.setEnabled(true);
                        }
                    } else retBoolean = false;
                }
                // True only when status 200 or 220 met mode 44 or 48 and the launch call
                // completed; a closing activity forces false.
                return retBoolean;
            }

            @Override
            public void onPreExecute() {
                // Locks the inputs during the request; onPostExecute unlocks them only on a
                // non-200 outcome.
                forgotPasswordButton.setEnabled(false);
                nameField.setEnabled(false);
                couponField.setEnabled(false);
            }

            @Override
            public boolean canExecute() {
                // isInputValid returns true when input is missing, after showing its own error, so
                // that case blocks the request.
                if (isInputValid()) {
                    return false;
                }

                // With input present, whether the request runs is left to requireNetwork, given
                // the offline message.
                return requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public Object doInBackground() {
                final HttpResponse retObject = new HttpResponse();
                final Context applicationContext = getApplicationContext();
                if ((!StringUtils.isEmpty(nameField.getText().toString()) && !StringUtils.isEmpty(couponField.getText().toString())) || nameField.getTag() == null
                        || couponField.getTag() == null) retObject.status = AccountApi
                        .loginWithEmailPassword(applicationContext, nameField.getText().toString(), couponField.getText().toString(),
                                DatabaseManager.getDatabaseHelper(getApplicationContext()));
                else retObject.status = AccountApi
                        .loginWithBranch(applicationContext, nameField.getTag().toString(), couponField.getTag().toString(),
                                DatabaseManager.getDatabaseHelper(getApplicationContext()));
                // Only mode 44 needs the itinerary result, which onPostExecute reads as a Boolean.
                if (mode == 44 && retObject.isSuccess())
                    retObject.body = Itinerary.loadFromDatabase(DatabaseManager.getDatabaseHelper(getApplicationContext()));
                return retObject;
            }

        });

        // Password-reset task, attached to the forgot-password button; it locks the sign-in button
        // while the request runs.
        final WaitingButton.WaitingTask<Integer> forgotPasswordTask = new WaitingButton.WaitingTask<Integer>() {

            @Override
            public boolean onPostExecute(final Integer result) {
                if (isFinishing()) return false;
                boolean retBoolean = false;
                // Re-enables sign-in, locked in onPreExecute, on every outcome while the activity
                // is alive.
                if (validationButton != null) validationButton.setEnabled(true);
                final String email = nameField.getText().toString();

                // 200 means the reset email went out, 201 an account error, -1 a connection
                // failure, and any other code that the address matches no account.
                if (result == 200) ActivityLauncher.showInfoDialog(TravelLoginActivity.this,
                        getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, email));
                else if (result == 201) ActivityLauncher.showInfoDialog(TravelLoginActivity.this,
                        getString(R.string.There_s_an_error_with_your_account__We_can_t_send_the_e_mail__));
                else if (result != -1) ActivityLauncher.showInfoDialog(TravelLoginActivity.this,
                        getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, email));
                else
                    ActivityLauncher.showInfoDialog(TravelLoginActivity.this,
                            getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                                    "support@travelguide.example"));
                // Always false, since retBoolean is never changed.
                return retBoolean;
            }

            @Override
            public void onPreExecute() {
                if (validationButton != null) validationButton.setEnabled(false);
            }

            @Override
            public boolean canExecute() {
                // Only length is checked here: "a" shows the error and blocks, while "ab" passes
                // even though it is not an email.
                if (nameField == null || nameField.getText().toString().length() < 2) {
                    showMissingInfoError(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
                    return false;
                }
                return true;
            }

            @Override
            public Object doInBackground() {
                return AccountApi.sendPasswordReset(nameField.getText().toString(), getApplicationContext());
            }

        };

        forgotPasswordButton.setWaitingTask(forgotPasswordTask);

        // Booking-request, register and skip controls are hidden on this screen.
        if (bookingRequestButton != null) bookingRequestButton.setVisibility(View.GONE);
        if (registerButton != null) registerButton.setVisibility(View.GONE);
        findViewById(R.id.skipLoginBtn).setVisibility(View.GONE);

        final Context applicationContext = getApplicationContext();
        // A logged-in user finds the name field prefilled with the stored user name.
        if (AppPreferences.isLoggedIn(applicationContext)) {
            nameField.setText(AppPreferences.getInstance(applicationContext).getUserAccount(applicationContext).getUserName(applicationContext));
        }

        final ImeActionHandler imeHandler = new ImeActionHandler(this);
        // The keyboard shows a send action on the password field, which ImeActionHandler handles.
        couponField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        couponField.setOnEditorActionListener(imeHandler);

        if (!StringUtils.isEmpty("null"))
            WebDialogs.showWebDialog(getSupportFragmentManager(), "null", getString(R.string.Access_your_trips));

    }

    /**
     * Returns true when input is missing and false when both fields are usable. The name is
     * checked first and needs a valid text or a tag, then the password the same way, and the first
     * failure shows its message. For example, a valid name with an empty, untagged password shows
     * the password message and returns true.
     */
    public boolean isInputValid() {
        if (nameField.isValid() || nameField.getTag() != null) {
            if (couponField.isValid() || couponField.getTag() != null) {
                return false;
            }
            showMissingInfoError(R.string.You_must_provide_a_valid_password);
            return true;
        }
        showMissingInfoError(R.string.You_must_provide_a_valid_email_address_or_username);
        return true;
    }
}
