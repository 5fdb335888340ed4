/*
 * Every screen extends this activity. It keeps one AppPreferences instance in three fields. It
 * opens the journal store only when a screen first asks for it and closes it when the screen is
 * destroyed. Receivers are registered in onResume and removed in onPause, with flags that make
 * both calls idempotent. Dialog confirmations are routed by request code: the settings, permission
 * and download codes are handled here and all other codes go to onDialogResult. Account requests
 * run on an AsyncTask between the progress dialog 93 and handleLoginError. Every message dialog
 * goes through showText, which shows nothing for a finishing screen or empty text.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.Toast;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.location.LocationProvider;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.util.Locale;

/**
 * Base of the app's screens.
 *
 * onCreate prepares the preferences and the language, then runs the creation hooks in this order:
 * startBackgroundServices, then initialize, initViews, onCreateActivity, onCreateWebView, so a
 * screen's load starts after its startBackgroundServices has run. A screen overrides the one it
 * needs and calls super first.
 *
 * While the screen is in front it receives: location results from LocationService (when
 * shouldRegisterLocationReceiver), download and sync progress (when isNotificationAllowed), and
 * the push messages that arrived while the app was closed (they are kept by
 * NotificationIntentService until a screen takes them).
 */
public class BaseMtripActivity extends BaseMainMtripActivity implements ResultDialogFragment.ResultListener,
        JournalEntryListener {

    /** LocationService's modes: a fix, a fix with no pending request, permission refused, a Play services issue. */
    private static final int LOCATION_MODE_GPS = 1253252343;
    /**
     * These are only compared with the "fbMode" extra in dispatchLocation. GPS and NETWORK share
     * one path, so a screen tells them apart only by the mode argument it receives.
     */
    private static final int LOCATION_MODE_NETWORK = 125325;
    private static final int LOCATION_MODE_REFUSED = 1253252;
    private static final int LOCATION_MODE_SERVICES_ISSUE = 233542343;

    /** Push message modes: flight check-in, voyage alert, alert with a link, text alert, chat. */
    private static final int PUSH_FLIGHT_CHECK_IN = 1231243569;
    /**
     * These are compared with "fbMode" in handlePushMessage. A value that is not listed here makes
     * that method return false, so the message is not taken.
     */
    private static final int PUSH_VOYAGE_ALERT = 1231435694;
    private static final int PUSH_LINK_ALERT = 123125;
    private static final int PUSH_TEXT_ALERT = 12312435;
    private static final int PUSH_CHAT = 123124356;

    /** Request code of the download abort confirmation (ActivityLauncher.showAbortDownloadDialog). */
    private static final int ABORT_DOWNLOAD_REQUEST = 560;

    /**
     * All three fields point to the one instance set in onCreate. They are null before onCreate
     * runs, which is why getAppPreferences falls back to AppPreferences.getInstance.
     */
    public AppPreferences preferences;
    public AppPreferences userPrefs;
    public AppPreferences appPrefs;

    /** True while a sync was asked for and its result has not come back. */
    public boolean syncPending;

    /**
     * Opened lazily by getOrCreateDao and closed in onDestroy when shouldReleaseDao agrees.
     */
    private JournalDao journalDao;
    /**
     * Keeps onResume and onPause paired, so a second call of either does nothing.
     */
    private boolean receiversRegistered;
    /**
     * Has its own flag because LocationHelper.setActive can register this receiver while the other
     * receivers are already registered.
     */
    private boolean locationReceiverRegistered;
    /**
     * Final, so its active requests outlive a pause and are read again at every registerReceivers.
     */
    private final LocationHelper locationHelper = new LocationHelper();

    /**
     * One instance is registered both with LocalBroadcastManager and with the context, so
     * unregistering it must remove both registrations.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchLocation(intent);
        }
    };

    /**
     * The isFinishing check stops a broadcast that arrives between finish and onPause from opening
     * a dialog on a closing screen.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                showCancelDialog(intent);
            }
        }
    };

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A message taken here gets a result code other than 0, so the sender neither posts a
            // notification nor keeps it for later.
            if (!isFinishing() && handlePushMessage(intent)) {
                setResultCode(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super runs first so the parent classes are set up before the preferences and locale are
        // read.
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        preferences = AppPreferences.getInstance(context);
        userPrefs = preferences;
        appPrefs = preferences;
        // A copy of the stored flag taken at creation. setSyncPending changes only this field.
        syncPending = preferences.syncPending;

        // If the locale cannot be applied, the failure is logged and the screen goes on in its
        // current language.
        try {
            applyLocale(AppPreferences.getLocale(context), getResources());
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

        // Services start before initialize. The default bodies of initialize, initViews and
        // onCreateActivity each call the next hook, so an override that skips super stops the
        // chain before onCreateWebView.
        startBackgroundServices(savedInstanceState);
        initialize(savedInstanceState);
    }

    protected void startBackgroundServices(Bundle savedInstanceState) {
    }

    protected void initialize(Bundle savedInstanceState) {
        initViews(savedInstanceState);
    }

    protected void initViews(Bundle savedInstanceState) {
        onCreateActivity(savedInstanceState);
    }

    protected void onCreateActivity(Bundle savedInstanceState) {
        onCreateWebView(savedInstanceState);
    }

    /** Last creation hook: screens that host a web page build it here. */
    protected void onCreateWebView(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receivers are registered before checkPendingMessages, so pushReceiver is listening
        // when the stored push messages are handed to a screen.
        registerReceivers();

        // This runs on every resume, so coming back from the settings page with location still off
        // asks again.
        if (isGpsRequired()) {
            requireGpsEnabled();
        }

        NotificationIntentService.checkPendingMessages(this);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, mirroring the order used in onResume.
        unregisterReceivers();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The store is closed only if it was ever opened. Nulling the field lets a later
        // getOrCreateDao open a new one.
        if (journalDao != null && shouldReleaseDao()) {
            journalDao.close();
            journalDao = null;
        }
        super.onDestroy();
    }

    private void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);

        // The screen listens to locations when it follows them itself, or when a dialog has turned
        // on a request through LocationHelper.
        if (shouldRegisterLocationReceiver() || locationHelper.hasActiveRequests()) {
            registerLocationReceiver();
        }

        // unregisterReceivers asks isNotificationAllowed again, so the hook must give the same
        // answer from onResume to onPause for the two calls to match.
        if (isNotificationAllowed()) {
            IntentFilter filter = new IntentFilter("com.velbevik.dl");
            filter.addAction("com.velbevik.dl2");
            filter.addAction("com.velbevik.dl3");
            broadcasts.registerReceiver(progressReceiver, filter);
        }

        // The push receiver is registered on every screen whatever the hooks say, and as a context
        // receiver so it can answer through setResultCode.
        IntentFilter pushFilter = new IntentFilter("com.velbevik.dl");
        pushFilter.addAction("com.velbevik.dl.chat");
        registerAppReceiver(pushReceiver, pushFilter);
    }

    private void registerLocationReceiver() {
        if (locationReceiverRegistered) {
            return;
        }
        locationReceiverRegistered = true;
        // LocationService answers a refused permission locally and its fixes as app broadcasts:
        // both are listened to.
        IntentFilter filter = new IntentFilter("com.velbevik.dl3");
        // The same filter is used for both registrations, so local and app broadcasts with that
        // action both reach dispatchLocation.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
        registerAppReceiver(locationReceiver, filter);
    }

    private void unregisterLocationReceiver() {
        if (!locationReceiverRegistered) {
            return;
        }
        locationReceiverRegistered = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        unregisterAppReceiver(locationReceiver);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it. Older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceivers() {
        if (!receiversRegistered) {
            return;
        }
        receiversRegistered = false;

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Called without checking the hooks, because its own flag records whether it was
        // registered.
        unregisterLocationReceiver();
        if (isNotificationAllowed()) {
            broadcasts.unregisterReceiver(progressReceiver);
        }
        unregisterAppReceiver(pushReceiver);
    }

    private void unregisterAppReceiver(BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. It is swallowed so that pausing never fails here.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    private void dispatchLocation(Intent intent) {
        if (intent == null || isFinishing()) {
            return;
        }

        // -1 matches none of the modes, so an intent without the extra falls into default and is
        // ignored.
        int mode = intent.getIntExtra("fbMode", -1);
        int requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);

        switch (mode) {
            case LOCATION_MODE_GPS:
            case LOCATION_MODE_NETWORK:
                Parcelable extra = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                // A missing extra, or one that is not a Location, gives null. Both hooks are still
                // called, so they must accept a null location.
                Location location = extra instanceof Location ? (Location) extra : null;
                // Both hooks receive the same three values, with onLocationResult called first.
                onLocationResult(mode, requestCode, location);
                onLocationUpdate(mode, requestCode, location);
                break;
            case LOCATION_MODE_REFUSED:
                onLocationRequestReset();
                break;
            case LOCATION_MODE_SERVICES_ISSUE:
                onIgnoredEvent(mode);
                break;
            default:
                // sync results share the action: not a location event
                break;
        }
    }

    // ─── Hooks ───────────────────────────────────────────────────────────

    /** Whether the screen wants LocationService's results while it is in front. */
    public boolean shouldRegisterLocationReceiver() {
        // By default a screen that needs location also listens to the results.
        return isGpsRequired();
    }

    /** A location result: mode, the request code the location was asked with, the fix or null. */
    public void onLocationResult(int mode, int requestCode, Location location) {
    }

    /** The same result, for screens that watch the location through isGpsRequired. */
    public void onLocationUpdate(int mode, int requestCode, Location location) {
    }

    /** Whether the screen needs the location services turned on while it is in front. */
    public boolean isGpsRequired() {
        return false;
    }

    /** The location permission was refused: no result will come for the pending requests. */
    public void onLocationRequestReset() {
    }

    /** A location event that carries no fix (Play services status). */
    public void onIgnoredEvent(int event) {
    }

    /** A journal was created for the screen. */
    @Override
    public void onJournalCreated(int id, long date) {
    }

    /** Whether the screen follows download and sync progress while it is in front. */
    protected boolean isNotificationAllowed() {
        return false;
    }

    /** Whether the journal store is closed with the screen. */
    protected boolean shouldReleaseDao() {
        return true;
    }

    public boolean hasSupportLoader() {
        return false;
    }

    /**
     * A download or sync broadcast: 130 carries a message to show, 131 a failure.
     */
    protected void showCancelDialog(Intent intent) {
        if (intent == null) {
            return;
        }

        // The same "fbMode" extra also carries location and push modes, so every value other than
        // 130 and 131 is ignored here.
        switch (intent.getIntExtra("fbMode", -1)) {
            case 130:
                showStatusText(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                break;
            case 131:
                showMessageDialog(intent);
                break;
            default:
                break;
        }
    }

    // ─── Back ────────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // Back is routed through onBackRequested, so a subclass overrides one method and goBack
        // behaves the same way.
        onBackRequested();
    }

    /** Back: by default a fragment put on the back stack goes first, then the screen closes. */
    public void onBackRequested() {
        // Only the support fragment manager's back stack counts. Each press pops one entry.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        close();
    }

    public void close() {
        finish();
    }

    public final void goBack() {
        onBackRequested();
    }

    // ─── Dialog results ──────────────────────────────────────────────────

    @Override
    public void onConfirm(int requestCode, String data, Object customData) {
        // The codes handled in this switch never reach onDialogResult, so a subclass that reuses
        // one of them for its own dialog never sees that dialog's result.
        switch (requestCode) {
            case 1445:
            case 1446:
            case 1447:
            case 1448:
                // the "turn on the permission" dialogs: Settings opens the app's settings page
                openAppSettings();
                return;
            case GPS_SETTINGS_REQUEST:
                openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                return;
            case 7:
                // the "no connection" dialog, whose first button is Settings
                openSettings(Settings.ACTION_WIRELESS_SETTINGS);
                return;
            case ABORT_DOWNLOAD_REQUEST:
                DownloadStarter.startDownloadWithSettings(getApplicationContext());
                return;
            default:
                onDialogResult(requestCode, data, customData);
        }
    }

    @Override
    public void onCancel2(int requestCode, String data, Object customData) {
    }

    @Override
    public void onDismissed(int requestCode) {
    }

    /** The confirmed result of a dialog that the base does not handle itself. */
    public void onDialogResult(int requestCode, String data, Object customData) {
    }

    public final void onDialogConfirm(int requestCode, String data, Object customData) {
        onConfirm(requestCode, data, customData);
    }

    public final void onDialogCancel(int requestCode, String data, Object customData) {
        onCancel2(requestCode, data, customData);
    }

    /** An option chosen in a list dialog of a fragment. */
    public void onOptionSelected(int option) {
    }

    public void onEmptyAction() {
    }

    public void onLocationSettingsRequested() {
        openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /** The address typed in the "forgot password" dialog. */
    public void onEmailSubmitted(String email) {
        // The address is checked before the connection, so an invalid address never triggers the
        // offline message.
        if (!AppUtils.isValidEmail(email)) {
            showMessage(R.string.Please_enter_a_valid_email);
            return;
        }
        // The request is sent only when requireNetwork returns true.
        if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            requestAuthEmail(email);
        }
    }

    public void onErrorMessage(String message) {
        showInfoMessage(message);
    }

    private void openAppSettings() {
        // A "package" URI with this app's name opens the system page for this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startSettings(intent);
    }

    private void openSettings(String action) {
        startSettings(new Intent(action));
    }

    private void startSettings(Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK opens the settings page in a separate task. If no activity
            // handles the intent, the failure is only logged and the user sees nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.logException(e, false);
        }
    }

    // ─── Accounts ────────────────────────────────────────────────────────

    /**
     * Sends the password reset mail of the account.
     */
    public final void requestAuthEmail(final String email) {
        // The network call runs off the main thread. The progress dialog 93 is shown before it and
        // hidden after it on the main thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(93);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return AccountApi.sendPasswordReset(email, getApplicationContext());
            }

            @Override
            protected void onPostExecute(Integer result) {
                // When the screen is finishing, dialog 93 is left in the map, and
                // BaseParseActivity.onDestroy dismisses it.
                if (isFinishing()) {
                    return;
                }
                hideProgressDialog(93);

                // Only 200 counts as sent. A null result becomes -1, and handleLoginError reports
                // -1 as no connection.
                if (result != null && result == 200) {
                    ActivityLauncher.showOneButtonDialog(BaseMtripActivity.this,
                            getString(R.string.start_password_reset_sent, email));
                } else {
                    handleLoginError(result == null ? -1 : result);
                }
            }
        }.execute();
    }

    /** A password is given: otherwise the user is told and false is returned. */
    public final boolean isPasswordValid(String password) {
        // A value of three spaces is not empty, but its trimmed length is 0, so it is rejected as
        // missing.
        if (StringUtils.isEmpty(password) || password.trim().length() == 0) {
            showMissingInfoError(R.string.start_password_required);
            return false;
        }
        return true;
    }

    public final boolean validatePassword(String password) {
        return isPasswordValid(password);
    }

    public final boolean validatePassword(EditText passwordField) {
        // A null field becomes a null password, which gives the "password required" message.
        return isPasswordValid(passwordField == null ? null : passwordField.getText().toString());
    }

    /**
     * The answer of an account request: 200 signs the user in and closes the screen; a lost
     * connection and server errors are told. Returns 0 when handled, -1 otherwise.
     */
    protected int handleLoginError(int code) {
        // For example, 505 shows the offline message and returns 0, while 404 shows the general
        // error and returns -1.
        switch (code) {
            case 200:
                setResult(Activity.RESULT_OK);
                finish();
                return 0;
            case -1:
            case 0:
            case 505:
                showMessage(R.string.You_are_not_connected_to_the_Internet);
                return 0;
            default:
                showError(R.string.An_error_has_occured__please_try_later);
                return -1;
        }
    }

    protected int handleLoginResult(int code) {
        return handleLoginError(code);
    }

    // ─── Messages ────────────────────────────────────────────────────────

    /**
     * A string resource is shown in a dialog; a small number is a dialog code (see postEmptyMessage).
     */
    public final void showMessage(int id) {
        // App string resource ids are large values, so a small code such as 93 fails this check
        // and shows the progress dialog of that code instead.
        if (isStringResource(id)) {
            showText(getString(id));
        } else {
            postEmptyMessage(id);
        }
    }

    public final void showInfo(int id) {
        showMessage(id);
    }

    public final void showError(int messageId) {
        // messageId must name a string resource, because getString throws for any other id.
        showText(getString(messageId));
    }

    public final void showMissingInfoError(int messageId) {
        showText(getString(messageId));
    }

    public final void showInfoMessage(String message) {
        showText(message);
    }

    public final void showErrorDialog(int messageId, int titleId) {
        // Dialogs are not opened on a finishing screen, where the fragment transaction could fail.
        if (!isFinishing()) {
            ActivityLauncher.showOkDialog(this, getString(messageId), getString(titleId));
        }
    }

    public final void showConfirmDialog(String cancelText, String confirmText, String message, int requestCode) {
        if (!isFinishing()) {
            ActivityLauncher.showMessageDialog(getSupportFragmentManager(), cancelText, confirmText, message, requestCode, null);
        }
    }

    public final void showMessageDialog(String cancelText, String confirmText, String message, int requestCode) {
        showConfirmDialog(cancelText, confirmText, message, requestCode);
    }

    public final void showSettingsDialog(String cancelText, String confirmText, String message, int requestCode) {
        showConfirmDialog(cancelText, confirmText, message, requestCode);
    }

    public final void showErrorMessage(int messageId) {
        showError(messageId);
    }

    public final void showAlertDialog(String cancelText, String confirmText, String message, int requestCode) {
        showConfirmDialog(cancelText, confirmText, message, requestCode);
    }

    /** A failed download or sync: its message, or a general one. */
    public final void showMessageDialog(Intent intent) {
        // A null intent or a missing extra falls back to the general error text.
        String message = intent == null ? null : intent.getStringExtra("BRODCAST_INFO_INTENT");
        showText(StringUtils.isEmpty(message) ? getString(R.string.An_error_has_occured__please_try_later) : message);
    }

    public final void showDownloadError(Intent intent) {
        showMessageDialog(intent);
    }

    public void onFileCopyProgress(Intent intent) {
        showDownloadError(intent);
    }

    public final void showSettingsDialog(String message) {
        showInfoMessage(message);
    }

    public void showStatusText(String text) {
        // Status text is a short toast rather than a dialog, so it does not block the screen.
        if (!StringUtils.isEmpty(text) && !isFinishing()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void showText(String text) {
        // Every text dialog in this class passes through here, so the isFinishing and empty-text
        // rules apply to all of them.
        if (!isFinishing() && !StringUtils.isEmpty(text)) {
            ActivityLauncher.showOneButtonDialog(this, text);
        }
    }

    private boolean isStringResource(int id) {
        try {
            // getResourceTypeName throws for an unknown id. That is caught and the id is treated
            // as a dialog code.
            return "string".equals(getResources().getResourceTypeName(id));
        } catch (Exception e) {
            return false;
        }
    }

    // ─── Push messages ───────────────────────────────────────────────────

    /**
     * Shows a push message that arrived while the screen is in front. True when taken.
     */
    private boolean handlePushMessage(Intent intent) {
        if (intent == null) {
            return false;
        }

        int mode = intent.getIntExtra("fbMode", -1);
        String body = intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE");

        switch (mode) {
            case PUSH_LINK_ALERT: {
                // the link travels as "<notification id>###<url>"
                String packed = intent.getStringExtra("BRODCAST_INFO_INTENT");
                // For example, "7###abc" has "###" at index 1, so the substring starts at index 4
                // and gives "abc".
                String url = packed == null ? null : packed.substring(packed.indexOf("###") + 3);
                if (StringUtils.isEmpty(url)) {
                    showText(body);
                } else {
                    ActivityLauncher.showDialogWithIntent(getSupportFragmentManager(), body,
                            getString(R.string.app_icone_name), new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PUSH_LINK_ALERT);
                }
                return true;
            }
            case PUSH_TEXT_ALERT:
                showText(body);
                return true;
            case PUSH_VOYAGE_ALERT:
                // the alert's own voyage opens, as the voyage loader opens a chosen one
                com.velbevik.handler.NavigationHelper.selectVoyage(AppUtils.toInt(intent.getStringExtra("BRODCAST_INFO_VI_INTENT")), this);
                return true;
            case PUSH_FLIGHT_CHECK_IN:
            case PUSH_CHAT:
                // the check-in links are on the voyage dashboard
                if (!(this instanceof com.velbevik.view.travel.GuideVoyageActivity)) {
                    ActivityLauncher.openVoyage(this);
                }
                return true;
            default:
                return false;
        }
    }

    // ─── Location ────────────────────────────────────────────────────────

    /**
     * True when the location is inside the guide's map region. Outside it, the user is told when
     * showMessage is set.
     */
    public final boolean checkArrival(Location location, DatabaseManager db, boolean showMessage) {
        // With a null location and showMessage set, the "unavailable" message appears only if
        // LocationProvider has no last fix either. Otherwise false is returned with no message.
        if (location == null) {
            if (showMessage) {
                isLocationAvailable();
            }
            return false;
        }

        // The region test reads the guide's map region from the given database.
        if (MapRegion.isInside(db, location)) {
            return true;
        }

        if (showMessage) {
            showError(R.string.start_not_in_city);
        }
        return false;
    }

    public final boolean isLocationInMapArea(Location location, DatabaseManager db, boolean showMessage) {
        return checkArrival(location, db, showMessage);
    }

    /** Tells the user that no position is known yet. Returns whether one is known. */
    public final boolean isLocationAvailable() {
        // This checks LocationProvider's last fix, not a location passed in by the caller.
        if (LocationProvider.getInstance().getLastLocation() != null) {
            return true;
        }
        showError(R.string.start_location_unavailable);
        return false;
    }

    /** True when the location is missing: the user is told. */
    public final boolean isLocationRejected(Location location) {
        if (location != null) {
            return false;
        }
        showError(R.string.start_location_unavailable);
        return true;
    }

    public final boolean requireLocation(Location location) {
        return isLocationRejected(location);
    }

    public final boolean handleMissingLocation(Location location) {
        return isLocationRejected(location);
    }

    /** True when the location services are off: the user is asked to turn them on. */
    public final boolean isLocationDisabled() {
        return requireGpsEnabled();
    }

    public final boolean checkPlayServices() {
        // A missing Play services shows a short toast and returns false, so the caller can stop
        // there.
        if (AppUtils.isGooglePlayAvailable(getApplicationContext())) {
            return true;
        }
        GuideUtils.showShortToastRes(this, R.string.can_t_find_google_api);
        return false;
    }

    /** The location requests the screen follows besides its own (see LocationHelper). */
    public final LocationHelper getLocationHelper() {
        return locationHelper;
    }

    /**
     * Location requests that a part of the screen (a dialog) turns on: while one is on, the
     * screen receives the location results even if it doesn't follow them itself.
     */
    public final class LocationHelper {
        /**
         * A set: turning the same code on twice keeps one entry, and one setActive(code, false)
         * removes it.
         */
        private final java.util.Set<Integer> activeRequests = new java.util.HashSet<Integer>();

        public void setActive(int requestCode, boolean active) {
            if (active) {
                activeRequests.add(requestCode);
                // When the screen is resumed, the receiver is registered at once. Otherwise the
                // next registerReceivers picks the request up through hasActiveRequests. Removing
                // the last request leaves the receiver registered until onPause.
                if (receiversRegistered) {
                    registerLocationReceiver();
                }
            } else {
                activeRequests.remove(requestCode);
            }
        }

        public boolean isActive(int requestCode) {
            return activeRequests.contains(requestCode);
        }

        boolean hasActiveRequests() {
            return !activeRequests.isEmpty();
        }
    }

    // ─── Accessors ───────────────────────────────────────────────────────

    public final AppPreferences getAppPreferences() {
        // Falls back to the shared instance when this is called before onCreate has set the field.
        return preferences != null ? preferences : AppPreferences.getInstance(getApplicationContext());
    }

    public final AppPreferences getSettings() {
        return getAppPreferences();
    }

    public final AppPreferences getSettingsStore() {
        return getAppPreferences();
    }

    public final AppPreferences getUserManager() {
        return getAppPreferences();
    }

    /** The journal store of the screen, opened once. */
    public final JournalDao getOrCreateDao() {
        // Built on the application context, once per screen. Later calls return the same store
        // until onDestroy releases it.
        if (journalDao == null) {
            Context context = getApplicationContext();
            journalDao = new JournalDao(context, DatabaseManager.getInstance(context));
        }
        return journalDao;
    }

    public final JournalDao getConfigDao() {
        return getOrCreateDao();
    }

    /** Whether guide data is being downloaded. */
    public final boolean isDownloadInProgress() {
        // The flag is read with getBooleanSecure under the key "IS_DOWNLOADING_DATA".
        return getAppPreferences().getBooleanSecure("IS_DOWNLOADING_DATA");
    }

    public void setSyncPending(boolean pending) {
        syncPending = pending;
    }

    /** Changes the language of the screens. */
    public final void setLocale(Locale locale) {
        applyLocale(locale, getResources());
    }

    /** The guide data changed: the screen shows it again. */
    public void notifyDataChanged() {
        // recreate runs the whole onCreate hook chain again, and onResume registers the receivers
        // again.
        recreate();
    }

    public void refreshData() {
        notifyDataChanged();
    }

    public void reloadContent() {
        notifyDataChanged();
    }

    public final void notifyAction(int code) {
        // Through postEmptyMessage, this shows the progress dialog of the code until
        // sendNotificationMessage hides it.
        postEmptyMessage(code);
    }

    public final void openUrl(String url) {
        ActivityLauncher.openUrlInBrowser(url, this);
    }

    /**
     * Starts the purchase of a product (the guide's in-app product is named after its city),
     * after checking the connection when asked.
     */
    public final void launchPurchase(String productId, boolean checkNetwork) {
        // With checkNetwork false, the purchase starts without any connection check.
        if (checkNetwork && !requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        startPurchase(productId);
    }
}
