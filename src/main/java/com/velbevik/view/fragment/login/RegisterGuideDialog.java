/*
 * Shows a full-screen sign-up dialog with a country spinner and name, password, city and email
 * fields, and sends the form to UserApi.signUp. A loader builds a sorted list of every ISO country
 * in the background and preselects the saved country, or else the device's country. The
 * WaitingButton runs validate, onStart, submit and handleResult in turn: fields are locked, the
 * server reply is stored and turned into a result, and the fields are unlocked again. On success
 * the new user's uuid and token go into AppPreferences and the guide list is fetched. Cancelling
 * the dialog without stored credentials opens LoginGuideDialog.
 */
package com.velbevik.view.fragment.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.MtripApplication;
import com.velbevik.UserSession;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.sync.UserApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.PermissionAwareFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterGuideDialog extends PermissionAwareFragment implements LoaderManager.LoaderCallbacks {
    /** Index of the saved country, if it was found */
    int savedCountryIndex = -1;

    /** Index of the device locale's country, if it was found */
    int defaultCountryIndex = -1;

    /**
     * Set to null in onDestroy, so onLoadFinished and onLoaderReset check for null before touching
     * it.
     */
    Spinner countrySpinner;

    /**
     * The country code read from the "country_c_sp" preference in onViewCreated. The loader needs
     * it to find savedCountryIndex, so it must be read before the loader starts.
     */
    private String savedCountry;

    /**
     * Shows each Locale by its display country name. getView and getDropDownView both inflate
     * through getCustomView, so both layouts must contain R.id.itemBtn1 for ItemViewHolder to
     * bind.
     */
    private final class CountryAdapter extends BaseAdapter implements SpinnerAdapter {
        private final class ItemViewHolder {
            public final TextView label;

            private String countryCode;

            public ItemViewHolder(View view) {
                label = (TextView) view.findViewById(R.id.itemBtn1);
            }

            /**
             * A null locale leaves the recycled label as it was. countryCode keeps the ISO code of
             * the row last bound.
             */
            public void bind(Locale locale) {
                if (locale == null) {
                    return;
                }
                label.setText(locale.getDisplayCountry());
                countryCode = locale.getCountry();
            }
        }

        private final List<Locale> locales;

        public CountryAdapter(List<Locale> locales) {
            this.locales = locales;
        }

        @Override
        public int getCount() {
            // A null list gives an empty spinner rather than a crash.
            return locales != null? locales.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getLocale(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private Locale getLocale(int position) {
            return locales != null? locales.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(R.layout.spinner_item, position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(R.layout.spinner_drop_down_item, position, convertView, parent);
        }

        /**
         * A new view is inflated only when there is none to recycle, and its holder is kept in the
         * view's tag. A recycled view reuses that tag, so findViewById runs once per inflated
         * view.
         */
        private View getCustomView(int layoutId, int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                Context context = parent.getContext().getApplicationContext();
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }
            holder.bind(getLocale(position));
            return convertView;
        }
    }

    /**
     * Any dialog already shown under the class-name tag is removed first, so at most one instance
     * is on screen. The empty argument bundle is attached before show.
     */
    public static RegisterGuideDialog show(FragmentManager fragmentManager) {
        ResultDialogFragment.removeFragmentByTag(fragmentManager, RegisterGuideDialog.class.getName());

        RegisterGuideDialog instance = new RegisterGuideDialog();
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        instance.setArguments(args);

        instance.show(fragmentManager, RegisterGuideDialog.class.getName());
        return instance;
    }

    /**
     * Location updates are ignored, and isLocationEnabled reports false, so this dialog makes no
     * location requests through PermissionAwareFragment.
     */
    @Override
    public void onLocationReceived(int requestId, int purpose, Location location) {}

    @Override
    public boolean isLocationEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader 0 is the country loader started in onActivityCreated. Destroying it here stops a
        // late onLoadFinished from reaching this fragment.
        getLoaderManager().destroyLoader(0);
        countrySpinner = null;
        savedCountry = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AppPreferences mSS = ((BaseMtripActivity)getActivity()).getSettingsStore();
        // Both stored credential values, the uuid and the auth token written by submit, must be
        // non-empty for the user to count as registered. If either is missing and the activity is
        // still alive, cancelling falls back to the login dialog.
        if (!isActivityFinishing() && (
            StringUtils.isEmpty(mSS.getFbSharePicName("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER")) ||
            StringUtils.isEmpty(mSS.getFbSharePicName("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2"))
        )) {
            LoginGuideDialog.showDialog(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onViewCreated has read savedCountry, which loadCountries depends on.
        getLoaderManager().initLoader(0, null, this);

        View v = getView();
        v.findViewById(R.id.layoutMainLL).setVisibility(View.VISIBLE);

        final Context appContext = getActivity().getApplicationContext();
        // Decodes and blurs the splash image off the main thread, using only the application
        // context.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                View view = getView();
                // By the time the blur finishes, the fragment may have lost its view, so the
                // result is then dropped.
                if (view == null) {
                    return;
                }
                BitmapDrawable bmpDrawable = new BitmapDrawable(view.getResources(), result);

                ViewUtils.setBackgroundCompat(view.findViewById(R.id.bkgLoginIV), bmpDrawable);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return NavigationHelper.blurBitmap(AppUtils.decodeBitmap(appContext.getResources(), R.drawable.mtrip_splash_screen), appContext);
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With ADJUST_RESIZE the dialog window shrinks when the keyboard opens, so the lower
        // fields and the submit button can still be reached.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.dialog_register_guide, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        savedCountry = ((BaseMtripActivity)getActivity()).getSettingsStore().getString("country_c_sp");

        countrySpinner = (Spinner)v.findViewById(R.id.countrySpinner);

        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Hide the soft keyboard before the country list opens.
                AppUtils.hideKeyboard(getActivity(), countrySpinner.getWindowToken());
                // Returning false lets the spinner still handle the touch and open its list.
                return false;
            }
        });
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including the ones made by setSelection in onLoadFinished,
                // writes the ISO code to "country_c_sp". That is the key read back as savedCountry
                // the next time the dialog opens.
                Locale locale = (Locale)parent.getItemAtPosition(position);
                ((BaseMtripActivity)getActivity()).getSettingsStore().putString("country_c_sp", locale.getCountry());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        TextView privacyPolicy = (TextView)v.findViewById(R.id.privacyPolicy);
        privacyPolicy.setText(AppUtils.toStyledText(getString(R.string.By_creating_a_LUXE_Profile__you_agree_to_our__Terms___Conditions_and_Privacy_Policy___)));
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewDialog.show(getActivity().getSupportFragmentManager(), -1,
                        "https://shop.cityguide.example/pages/app-terms-condition-and-privacy-policy");
            }
        });

        final EditTextMtrip firstName = (EditTextMtrip)v.findViewById(R.id.firstNameET);
        final EditTextMtrip lastName = (EditTextMtrip)v.findViewById(R.id.lastNameET);
        final EditTextMtrip password = (EditTextMtrip)v.findViewById(R.id.passwordET);
        final EditTextMtrip city = (EditTextMtrip)v.findViewById(R.id.cityET);
        final EditTextMtrip email = (EditTextMtrip)v.findViewById(R.id.emailET);
        final CheckBox subscribe = (CheckBox)v.findViewById(R.id.subscribe);

        WaitingButton btn = (WaitingButton)v.findViewById(R.id.waitingSubmitBtn);
        // The button calls validate first and stops if it returns false. It then calls onStart,
        // runTask and onResult, which passes the value from runTask to handleResult.
        btn.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean onResult(Object o) {
                return handleResult((HttpResponse<String>) o);
            }

            @Override
            public HttpResponse<String> runTask() {
                return submit();
            }

            @Override
            public void onStart() {
                // Locks the inputs while the request runs, and handleResult's finally block
                // unlocks the same set.
                firstName.setEnabled(false);
                lastName.setEnabled(false);
                email.setEnabled(false);
                subscribe.setEnabled(false);

                countrySpinner.setEnabled(false);
                city.setEnabled(false);
            }

            @Override
            public boolean validate() {
                Activity activity = getActivity();

                // Checks run in order and stop at the first failure, so only one field shows an
                // error at a time. For example, an empty last name with a 5-character password
                // reports only the last name. The connection check runs last, once every field has
                // passed.
                if (firstName.getText().toString().length() <= 0) {
                    firstName.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (lastName.getText().toString().length() <= 0) {
                    lastName.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (password.getText().toString().length() < 8) {
                    password.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                } else if (city.getText().toString().length() <= 0) {
                    city.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (email.getText().toString().length() < 2) {
                    email.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (!AppUtils.isValidEmail(email.getText().toString())) {
                    email.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                } else if (!((BaseMtripActivity)activity)
                                .checkConnection(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) {
                    return false;
                }
                return true;
            }

            // Any exception thrown while parsing or making the calls is logged, and null is
            // returned, which handleResult treats as a silent failure. A reply with an empty body
            // is returned as it is.
            private HttpResponse<String> submit() {
                HttpResponse<String> results = null;

                try {
                    AppPreferences mSS = ((BaseMtripActivity)getActivity()).getSettingsStore();
                    Context context = getContext();

                    // Assumes the loader has set an adapter. getSelectedItem is the Locale chosen
                    // in the spinner.
                    String country = ((Locale)countrySpinner.getSelectedItem()).getCountry();
                    HttpResponse<String> signUpResponse = com.velbevik.sync.UserApi
                            .signUp(
                                firstName.getText().toString(),
                                lastName.getText().toString(),
                                password.getText().toString(),
                                country,
                                city.getText().toString(),
                                email.getText().toString(),
                                subscribe.isChecked(),
                                context
                            );

                    results = signUpResponse;
                    if (results != null && results.body != null && !StringUtils.isEmpty(results.body)) {
                        // 201 means the account was created. The raw body is kept, and the uuid
                        // and user_auth_token from its "auth_data" object are stored under the two
                        // keys that onCancel checks. If "auth_data" is missing, optJSONObject
                        // returns null, the next call throws, and submit returns null.
                        if (results.statusCode == 201) {
                            mSS.setString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", results.body);

                            JSONObject userAuthData = new JSONObject(results.body);
                            userAuthData = userAuthData.optJSONObject("auth_data");

                            String uuid = userAuthData.optString("uuid");
                            mSS.setString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uuid);

                            String guideAuthToken = userAuthData.optString("user_auth_token");
                            mSS.setString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", guideAuthToken);

                            // On success, results is replaced by the guide-list reply. What
                            // handleResult sees after a 201 is therefore the fetchGuides status,
                            // so success there hinges on fetchGuides returning 200.
                            results = UserApi.fetchGuides(guideAuthToken, uuid, context);
                            if (results != null && results.isSuccessful()) {
                                JSONObject result = new JSONObject(results.body);
                                JSONArray guides = result.optJSONArray("guides");
                                // Stores the "guides" array as a JSON string for other screens to
                                // read.
                                mSS.setString("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", guides.toString());
                            }

                            // A separate try keeps a tracker failure from throwing away the
                            // registration result that has already been stored.
                            try {
                                if (!StringUtils.isEmpty(uuid)) {
                                    MtripApplication application = (MtripApplication)getActivity().getApplication();
                                    application.getTracker().set("&uid", uuid);
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            }

                        } else {
                            // Any status other than 201 is turned into an error result. The body
                            // becomes the server's "result.message" when present, otherwise the
                            // raw body is kept. statusCode is set to -500 so handleResult never
                            // mistakes it for 200.
                            JSONObject jsonObject = new JSONObject(results.body);
                            jsonObject = jsonObject.optJSONObject("result");

                            if (jsonObject != null) {
                                results.body = jsonObject.optString("message");
                            }

                            results.statusCode = -500;
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, true);
                    return null;
                }

                return results;
            }

            private boolean handleResult(HttpResponse<String> result) {
                // If the activity is finishing, nothing is shown and the fields stay locked.
                if (isActivityFinishing()) return false;

                try {
                    if (result != null) {
                        // 200 comes from the fetchGuides call made after a 201 sign-up. Only then
                        // does the user see the thank-you toast and UserSession.onRegistered run.
                        if (result.statusCode == 200) {
                            Activity activity = getActivity();
                            GuideUtils.showShortToastRes(activity, R.string.Thank_you_for_registering);

                            UserSession.onRegistered(activity);
                        } else {
                            Activity activity = getActivity();
                            // A server message, such as the one submit pulls from
                            // "result.message", is shown as it is. With an empty body, the generic
                            // error toast appears only when checkConnection returns true.
                            if (!StringUtils.isEmpty(result.body)) {
                                GuideUtils.showLongToast(activity, result.body);
                            } else if (((BaseMtripActivity)activity)
                                        .checkConnection(R.string.You_are_not_connected_to_the_Internet)) {
                                GuideUtils.showLongToastRes(activity, R.string.An_error_occurred_during__registration);
                            }
                        }
                    } else {
                        Activity activity = getActivity();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    // Runs after success, error or exception alike, unlocking the inputs that
                    // onStart disabled, unless the activity is finishing.
                    if (!isActivityFinishing()) {
                        firstName.setEnabled(true);
                        lastName.setEnabled(true);
                        email.setEnabled(true);
                        subscribe.setEnabled(true);

                        countrySpinner.setEnabled(true);
                        city.setEnabled(true);
                    }
                }

                // Returns false in every case, whatever the outcome.
                return false;
            }
        });
    }

    @Override
    public Loader<ArrayList<Locale>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<Locale>>(getActivity()) {

            @Override
            protected void onStartLoading() {
                super.onStartLoading();

                // forceLoad runs on every start, so the list is rebuilt rather than taken from a
                // cache, and the index fields keep their first values.
                forceLoad();
            }

            @Override
            public ArrayList<Locale> loadInBackground() {
                return loadCountries();
            }

            private ArrayList<Locale> loadCountries() {
                ArrayList<Locale> data = new ArrayList<Locale>();

                try {
                    String deviceCountry = Locale.getDefault().getCountry();
                    String[] locales = Locale.getISOCountries();
                    boolean hasSavedCountry = !StringUtils.isEmpty(savedCountry);
                    boolean hasDeviceCountry = !StringUtils.isEmpty(deviceCountry);

                    // Each ISO country code becomes a Locale with an empty language.
                    // getDisplayCountry then gives the country's name in the device's current
                    // language.
                    for (String countryCode : locales) {
                        Locale locale = new Locale("", countryCode);
                        data.add(locale);
                    }

                    // sorting
                    Collections.sort(data, new Comparator<Locale>() {
                        @Override
                        public int compare(final Locale object1, final Locale object2) {
                            // Sorts by that localized name, so list order, and so each index,
                            // depends on the device language.
                            return object1.getDisplayCountry().compareTo(object2.getDisplayCountry());
                        }
                    });

                    // Find the index of the saved country, or else of the device country.
                    int index = 0;
                    // If a saved country exists, only it is searched for, and defaultCountryIndex
                    // stays -1 even when no match is found. Example: saved "fr" matches "FR" at
                    // sorted position 72, so savedCountryIndex becomes 72 and the loop stops.
                    // index only counts up for rows that did not match.
                    for (Locale item : data) {
                        String countryCode = item.getCountry();
                        if (hasSavedCountry) {
                            if (savedCountryIndex < 0) {
                                if (savedCountry.equalsIgnoreCase(countryCode)) {
                                    savedCountryIndex = index;
                                    break;
                                }
                            }
                        } else if (hasDeviceCountry) {
                            if (defaultCountryIndex < 0) {
                                if (deviceCountry.equalsIgnoreCase(countryCode)) {
                                    defaultCountryIndex = index;
                                    break;
                                }
                            }
                        }

                        index++;
                    }

                } catch (Exception e) {
                    // On an exception, the partly built list is still returned, possibly unsorted
                    // or without an index found.
                    AppUtils.logException(e, false);
                }

                return data;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<Locale> locales = (ArrayList<Locale>)data;
        if (isActivityFinishing() || countrySpinner == null) {
            return;
        }

        // An empty or null result clears the adapter, and the selection indexes are not applied.
        if (locales == null || locales.isEmpty()) {
            countrySpinner.setAdapter(null);
            return;
        }

        CountryAdapter countryAdapter = new CountryAdapter(locales);
        countrySpinner.setAdapter(countryAdapter);

        // An index of 0 is not applied, but the spinner starts at position 0 anyway. The upper
        // bound guards against an index left over from an earlier, longer list.
        if (savedCountryIndex > 0 && savedCountryIndex < locales.size()) {
            countrySpinner.setSelection(savedCountryIndex);
        } else if (defaultCountryIndex > 0 && defaultCountryIndex < locales.size()) {
            countrySpinner.setSelection(defaultCountryIndex);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (!isActivityFinishing() && countrySpinner != null) {
            countrySpinner.setAdapter(null);
        }
    }
}
