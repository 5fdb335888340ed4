/*
 * Shows a full-screen sign-in dialog with email and password fields, a sign-in button, a
 * forgot-password button and a register link. Sign-in clears stored account keys, authenticates,
 * and stores the raw reply, the uuid and the auth token. It then fetches the guide list and stores
 * it as well. handleLoginResponse then either prepares offline data or reports the error and
 * re-enables the inputs. The content stays hidden until its slide-in animation ends or, with
 * animations off, until a blurred splash background is ready. Cancelling the dialog finishes the
 * host activity.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.MtripApplication;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.sync.UserApi;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.PermissionAwareFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class LoginGuideDialog extends PermissionAwareFragment {

    /**
     * The full-screen style is set before show so it applies to the dialog window.
     */
    public static LoginGuideDialog showDialog(FragmentManager fm) {
        ResultDialogFragment.removeFragmentByTag(fm, LoginGuideDialog.class.getName());
        LoginGuideDialog dialog = new LoginGuideDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fm, LoginGuideDialog.class.getName());
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or outside-cancel ends the whole host activity, not just the dialog.
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View layout = getView().findViewById(R.id.layoutMainLL);
        // The layout is made visible in one of two places: after the animation's duration when
        // animations are on, or in onPostExecute when they are off.
        layout.setVisibility(View.INVISIBLE);

        final boolean animate = AppUtils.isAnimationEnabled();
        if (animate) {
            Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.bottom_down);
            layout.startAnimation(animation);

            // Delays by the animation's length so the layout turns visible as the slide-in ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(View.VISIBLE);
                }
            }, animation.getDuration());
        }

        // Blur the bkg image
        final Context appContext = getActivity().getApplicationContext();
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                // Decodes the splash image and blurs it in the background. A null result leaves
                // the background unchanged.
                return NavigationHelper.blurBitmap(AppUtils.decodeBitmapResource(appContext.getResources(), R.drawable.mtrip_splash_screen), appContext);
            }

            @Override
            protected final void onPostExecute(Object result) {
                Bitmap resultBitmap = (Bitmap) result;

                super.onPostExecute(resultBitmap);

                // Skips UI work once the activity is finishing, and checks getView because the
                // view may already be gone.
                if (!isActivityFinishing()) {

                    if (resultBitmap != null && getView() != null) {
                        ViewUtils.setBackgroundCompat(getView().findViewById(R.id.bkgLoginIV), new BitmapDrawable(getResources(), resultBitmap));
                    }

                    // Without animation the content appears only after the blur task ends, even if
                    // no bitmap was produced.
                    if (!animate) {
                        layout.setVisibility(View.VISIBLE);
                    }
                }

            }

        }.execute(new Void[0]);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The resize mode lets the keyboard shrink the window so the input fields stay reachable.
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.dialog_luxe_login_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditTextMtrip emailField = (EditTextMtrip) view.findViewById(R.id.emailET);
        final EditTextMtrip passwordField = (EditTextMtrip) view.findViewById(R.id.passwordET);
        final TextView forgotPasswordButton = (TextView) view.findViewById(R.id.forgotPwdBtn);
        forgotPasswordButton.setText(AppUtils.formatHtml(OpeningHoursFormatter.underline(getString(R.string.Forgot_password))));

        final View registerButton = view.findViewById(R.id.registerBtn);
        registerButton.setOnClickListener(new RegisterClickListener(this));
        final WaitingButton waitingForgotPasswordButton = (WaitingButton) view.findViewById(R.id.waitingForgotPasswordBtn);
        final WaitingButton waitingSignInButton = (WaitingButton) view.findViewById(R.id.waitingSignInBtn);
        // validate gates the request, and onStart locks the other inputs, which
        // handleLoginResponse unlocks again. doInBackground returns registerUser's response for
        // onResult.
        waitingSignInButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public final boolean validate() {
                if (!emailField.isFilled()) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!passwordField.isFilled()) {
                    passwordField.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (passwordField.getText().toString().length() < 8) {
                    passwordField.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                }

                // The last gate is a network check, whose result decides whether the sign-in
                // proceeds.
                return ((BaseMtripActivity) getActivity()).requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public final void onStart() {
                waitingForgotPasswordButton.setEnabled(false);
                registerButton.setEnabled(false);
                passwordField.setEnabled(false);
                emailField.setEnabled(false);
            }

            @Override
            public final boolean onResult(Object result) {
                return handleLoginResponse((HttpResponse<String>) result);
            }

            @Override
            public final Object doInBackground() {
                return registerUser();
            }

            private boolean handleLoginResponse(HttpResponse<String> response) {
                // Returns before the try, so while finishing the inputs are not re-enabled.
                if (isActivityFinishing()) {
                    return false;
                }

                try {
                    // A 200 here means both authentication and the guide fetch succeeded, since
                    // registerUser replaces the response with the guide fetch's reply.
                    if (response != null && response.status == HttpURLConnection.HTTP_OK) {
                        ActivityLauncher.prepareOfflineData((BaseMtripActivity) getActivity(), true);
                    } else {
                        // A server message in the body is shown as a toast. Otherwise, if the
                        // network is available, a generic error appears, and a -504 (guide fetch
                        // with no reply) also closes the dialog.
                        if (response != null && !StringUtils.isNullOrEmpty(response.body)) {
                            GuideUtils.showLongToast(getActivity(), response.body);
                        } else if (((BaseMtripActivity) getActivity()).requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                            GuideUtils.showLongToastRes(getActivity(), R.string.An_error_has_occured__please_try_later);
                            if (response != null && response.status == -504) {
                                dismiss();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    // Re-enables the inputs after success too, unless the activity is finishing.
                    if (!isActivityFinishing()) {
                        waitingForgotPasswordButton.setEnabled(true);
                        passwordField.setEnabled(true);
                        emailField.setEnabled(true);
                        registerButton.setEnabled(true);
                    }
                }

                return false;
            }

            private HttpResponse<String> registerUser() {
                HttpResponse<String> response = null;
                try {
                    AppPreferences prefs = ((BaseMtripActivity) getActivity()).loadPreferences();
                    // Removes the uuid, token, guide list and raw-reply keys before
                    // authenticating, so a failed attempt leaves none of the earlier values.
                    prefs.removeKeys2("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
                            "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest");
                    Context ctx = getActivity().getApplicationContext();
                    response = UserApi.authenticate(emailField.getText().toString(), passwordField.getText().toString(), ctx);

                    // A null or empty reply skips all parsing and is returned unchanged.
                    if (response != null && response.body != null && !StringUtils.isNullOrEmpty(response.body)) {
                        if (response.status == HttpURLConnection.HTTP_OK) {
                            prefs.setString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", response.body);
                            JSONObject result = new JSONObject(response.body);
                            // A body without auth_data leaves authObj null. The resulting
                            // exception lands in the outer catch and the method returns null.
                            JSONObject authObj = result.optJSONObject("auth_data");
                            String uuid = authObj.optString("uuid");
                            try {
                                // The tracker uid is set only for a non-empty uuid, and a tracker
                                // failure is logged without stopping sign-in.
                                if (!StringUtils.isNullOrEmpty(uuid)) {
                                    ((MtripApplication) getActivity().getApplication()).getTracker().set("&uid", uuid);
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }

                            // optString yields an empty string for a missing field, so an empty
                            // uuid or token can be stored.
                            prefs.setString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uuid);
                            String userAuthToken = authObj.optString("user_auth_token");
                            prefs.setString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", userAuthToken);

                            // From here the response holds the guide fetch's status and body, not
                            // the authentication reply.
                            response = UserApi.fetchGuides(userAuthToken, uuid, ctx);
                            if (response != null && response.body != null) {
                                JSONObject jsonResponse = new JSONObject(response.body);

                                if (response.status == HttpURLConnection.HTTP_OK) {
                                    // The guides array is stored as its JSON text.
                                    prefs.setString("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", jsonResponse.optJSONArray("guides").toString());
                                } else {
                                    // A failed guide fetch gets its result.message copied into the
                                    // body and its status set to -500, so handleLoginResponse
                                    // shows that message as a toast.
                                    JSONObject res = jsonResponse.optJSONObject("result");
                                    if (res != null) {
                                        response.body = res.optString("message");
                                    }
                                    response.status = -500;
                                }
                            } else {
                                // -504 marks a guide fetch with no reply. handleLoginResponse
                                // shows a generic error for it and closes the dialog.
                                response.status = -504;
                            }
                        } else {
                            // A failed authentication with a body gets result.message moved into
                            // the body for the toast. A body without result ends in the catch and
                            // a null return.
                            JSONObject result = new JSONObject(response.body);
                            result = result.optJSONObject("result");
                            response.body = result.optString("message");
                        }
                    }
                } catch (Exception e) {
                    // Any failure returns null, which handleLoginResponse treats as a reply
                    // without a message.
                    AppUtils.logError(e, false);
                    return null;
                }

                return response;
            }

        });
        // The forgot-password task checks only the email and disables sign-in while it runs.
        waitingForgotPasswordButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public final boolean validate() {
                if (!emailField.isFilled()) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }

                return true;
            }

            @Override
            public final void onStart() {
                waitingSignInButton.setEnabled(false);
            }

            @Override
            public final Object doInBackground() {
                return UserApi.requestPasswordReset(emailField.getText().toString(), getActivity().getApplicationContext());
            }

            @Override
            public final boolean onResult(Object result) {
                HttpResponse<String> response = (HttpResponse<String>) result;
                waitingSignInButton.setEnabled(true);
                // Status -1000 shows only a non-empty body and no dialog. A null response falls
                // through to the connection-failure dialog.
                if (response == null || response.status != -1000) {
                    String email = emailField.getText().toString();
                    if (response != null && response.status == HttpURLConnection.HTTP_OK) {
                        // On success, confirms that the email was sent to the entered address.
                        ActivityLauncher.showOneButtonDialog((BaseMtripActivity) getActivity(), getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, email));
                    } else if (response != null && !StringUtils.isNullOrEmpty(response.body)) {
                        GuideUtils.showLongToast(getActivity(), response.body);
                    } else {
                        ActivityLauncher.showOneButtonDialog((BaseMtripActivity) getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"));
                    }
                } else {
                    if (!StringUtils.isNullOrEmpty(response.body)) {
                        GuideUtils.showLongToast(getActivity(), response.body);
                    }
                }
                // Both tasks return false from onResult.
                return false;
            }

        });
    }

    @Override
    public final void onLocationReceived(int requestCode, int resultCode, Location location) {
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

}
