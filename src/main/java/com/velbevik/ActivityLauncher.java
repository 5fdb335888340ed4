/*
 * Central static launcher for the guide's screens and dialogs. Most public methods build an Intent
 * or a dialog fragment, fill in the extras the receiver reads, and often first write state into
 * AppPreferences or AppSession so the next screen can pick it up; preference keys are usually
 * suffixed with a screen class name and the current city. Most screen launches go through
 * startIntentAndFinish or startActivityForResultAndFinish, which cast the given Context to
 * Activity, can finish the caller and switch off the transition animation, so callers must pass an
 * Activity. Dialog helpers end in BaseDialogFragment and a few dialog classes, and their request
 * codes come back to the caller's result handling. AsyncTasks choose the trip screen, build
 * support emails and prepare offline data off the main thread, then act on the result in
 * onPostExecute; the block near the end maps other names onto these launchers, mostly by plain
 * delegation.
 */
package com.velbevik;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.widget.Toast;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.session.AppSession;
import com.velbevik.types.AddMode;
import com.velbevik.types.HtmlInfo;
import com.velbevik.types.MapAction;
import com.velbevik.types.MapLocationType;
import com.velbevik.types.PictureSource;
import com.velbevik.types.RouteOrigin;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.DialogChangePicturePoiActivity;
import com.velbevik.view.DialogShareItineraryLinkActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideOthersDestinationsActivity;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.SavedItemsActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.account.CreateAccountActivity;
import com.velbevik.view.account.LoginModeSelectionActivity;
import com.velbevik.view.account.LoginModeSelectionApiActivity;
import com.velbevik.view.account.LoginMtripActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.browse.GuideBrowserTourListActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.selection.SelectionDialog;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.WaitDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.PermissionAwareFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.RouteOptionsDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.actionpicker.AddEntryOptionsDialog;
import com.velbevik.view.fragment.dialogs.SyncProgressDialogFragment;
import com.velbevik.view.fragment.map.MapPickerFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.poi.action.PoiActionDialog;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.fragment.search.SearchStreetFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalAddPictureDActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteOnlyActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.journal.GuideTripJournalShareJournalLinkDialogActivity;
import com.velbevik.view.journal.GuideTripJournalTravelActivity;
import com.velbevik.view.map.CruiseItineraryMapActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;
import com.velbevik.view.map.GuideBrowserMapNearMyAccomodationActivity;
import com.velbevik.view.map.GuideBrowserMapOnMyWayActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.map.TripMapSwitchActivity;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.postcard.DialogChangePicturePostCardActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.postcard.WriteYourMessageActivity;
import com.velbevik.view.progress.ShareJournalProgressActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.TripGeniusActivity;
import com.velbevik.view.trip.TripSettingActivity;
import com.velbevik.view.web.AboutTheAppActivity;
import com.velbevik.view.web.BookingActivity;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.velbevik.view.web.InternalWebViewActivity;
import com.velbevik.view.web.WebViewActivity;
import com.velbevik.view.web.WebViewDescriptionActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ActivityLauncher {
    /**
     * Show search fragment
     */
    public static void showSearchFragment(FragmentManager fragmentManager) {
        // The search fragment replaces whatever fills searchContentVG and is tagged with its class
        // name. Adding it to the back stack lets popBackStackOrExit undo it.
        // executePendingTransactions runs the commit at once, so the fragment is attached, and can
        // be found by that tag, when this method returns.
        SearchFragment fragment = new SearchFragment();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(R.id.searchContentVG, fragment, SearchFragment.class.getName());
        trans.addToBackStack(null);
        trans.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Show search result fragment
     */
    public static void showSearchResultFragment(String query, FragmentManager fragmentManager) {
        // Same pattern as showSearchFragment, but the fragment is SearchStreetFragment built for
        // the query. Both use the same container and the back stack, so showing results after the
        // search screen stacks two entries, and the back key pops them one at a time.
        FragmentTransaction trans = fragmentManager.beginTransaction();
        Fragment fragment = SearchStreetFragment.newInstance(query);
        trans.replace(R.id.searchContentVG, fragment, SearchStreetFragment.class.getName());
        trans.addToBackStack(null);
        trans.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Shared tail for most launchers. Precondition: context is an Activity, since it is cast after
     * the launch and any other context throws ClassCastException. A NoClassDefFoundError thrown
     * while starting, raised when a class the target needs cannot be loaded, goes to
     * handleMissingPlayServices instead of crashing, and the caller is still finished if finish is
     * true. overridePendingTransition(0, 0) runs after the start and any finish, so neither
     * transition animates.
     */
    private static void startIntentAndFinish(Context context, boolean finish, Intent intent) {
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } catch (final NumberFormatException e) {
            // ignored
        }
        // setFlags replaces the whole flag set, so the intent is started with CLEAR_TOP: if an
        // instance of the target already sits in the task, the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            context.startActivity(intent);
        } catch (NoClassDefFoundError e) {
            handleMissingPlayServices(context);
        }

        Activity activity = (Activity) context;

        if (finish)
            activity.finish();

        activity.overridePendingTransition(0, 0);
    }

    /**
     * Returns true when Google Play services are unavailable. In that case it shows a short toast,
     * only when the context is a FragmentActivity, and steps back with onBackPressed, only for a
     * BaseMainMtripActivity. When the services are available it does nothing and returns false, so
     * the caught error passes without any message.
     */
    private static boolean handleMissingPlayServices(final Context context) {
        if (!AppUtils.isGooglePlayAvailable(context.getApplicationContext())) {
            if (context instanceof FragmentActivity) {
                showPlayServicesToast((FragmentActivity) context);
            }
            if (context instanceof BaseMainMtripActivity) {
                BaseMainMtripActivity activity = (BaseMainMtripActivity) context;
                activity.onBackPressed();
            }
            return true;
        }
        return false;
    }

    private static void showPlayServicesToast(Activity fragmentActivity) {
        Toast.makeText(fragmentActivity, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false when an entry was popped, meaning the caller should stay, and true only when
     * the back stack is empty (count 0), meaning the caller may leave the screen. popBackStack is
     * asynchronous, so the fragment is removed on a later pass of the main loop. The keyboard is
     * hidden at once so it does not stay over the screen underneath.
     */
    public static boolean popBackStackOrExit(Activity currentActivity, FragmentManager fragmentManager) {


        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            AppUtils.hideKeyboard(currentActivity);

            return false;
        }

        return true;
    }

    /**
     * Cancel goes in the first text slot and OK in the second. showMessageDialog passes them on
     * unchanged, so code that reacts to the buttons under requestCode sees them in that order.
     */
    public static void showCancelOkDialog(FragmentActivity fragmentActivity, String title, int requestCode) {
        String cancelText = fragmentActivity.getString(R.string.Cancel);
        String okText = fragmentActivity.getString(R.string.OK);
        showConfirmDialog(fragmentActivity, cancelText, okText, title, requestCode);
    }

    public static void showConfirmDialog(FragmentActivity fragmentActivity, String text1, String text2, String title, int requestCode) {
        showMessageDialog(fragmentActivity.getSupportFragmentManager(), text1, text2, title, requestCode, null);
    }

    /**
     * This always takes the BaseDialogFragment branch of showMessageDialogWithTag, so the
     * selectedLang value handed over here is never read on this path.
     */
    public static void showMessageDialog(FragmentManager fragmentManager, String text1, String text2, String title, int requestCode, String tag) {
        showMessageDialogWithTag(fragmentManager, text1, text2, title, requestCode, tag, true, "loading");
    }

    /**
     * useBaseDialog picks between two dialog classes. False goes to ConfirmDialogFragment, the
     * only one that receives selectedLang. True goes to BaseDialogFragment.showMessage with the
     * same texts, title, request code and tag. A null tag is passed through as given.
     */
    public static void showMessageDialogWithTag(FragmentManager fragmentManager, String text1, String text2, String title, int requestCode, String tag, boolean useBaseDialog, String selectedLang) {
        if (!useBaseDialog) {
            ConfirmDialogFragment.showWithTag(fragmentManager, text1, text2, title, requestCode, tag, selectedLang);
        } else {
            BaseDialogFragment.showMessage(fragmentManager, text1, text2, title,
                    requestCode, tag);
        }
    }

    /**
     * Asks the user to confirm leaving a required download. The answer comes back under request
     * code 560, which the caller's dialog result handling must match.
     */
    public static void showAbortDownloadDialog(FragmentActivity fragmentActivity) {
        String cancelText = fragmentActivity.getString(R.string.Cancel);
        String okText = fragmentActivity.getString(R.string.OK);
        String title = fragmentActivity.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__);
        showConfirmDialog(fragmentActivity, cancelText, okText, title, 560);
    }

    /**
     * Any exception from showing the dialog is logged rather than thrown. Callers never see a
     * failure; the dialog may simply not appear.
     */
    public static void showErrorDialog(FragmentManager fragmentManager, String text, String title, int requestCode) {
        try {
            BaseDialogFragment.showErrorMessage(fragmentManager,
                    text, title, requestCode);
        } catch (Exception e) {
            AppUtils.logException(e,false);
        }
    }

    /**
     * OK becomes the single button. Exceptions, including a failed string lookup, are logged and
     * swallowed, so the caller continues without a dialog.
     */
    public static void showOkDialog(FragmentActivity fragmentActivity, String title, String text) {
        try {
            String ok = fragmentActivity.getString(R.string.OK);
            BaseDialogFragment.showTextMessage(fragmentActivity.getSupportFragmentManager(), ok, title, text);
        } catch (Exception e) {
            AppUtils.logException(e,false);
        }
    }

    /**
     * Unlike showOkDialog there is no try/catch here, so any failure reaches the caller. An empty
     * string fills the third text slot of showMessageNoTitle.
     */
    public static void showInfoDialog(FragmentActivity fragmentActivity, String title, String text) {
        String ok = fragmentActivity.getString(R.string.OK);
        BaseDialogFragment.showMessageNoTitle(fragmentActivity.getSupportFragmentManager(), ok, title, "", text);
    }

    /**
     * The Cancel label fills the first text slot of showErrorDialog and the message the second,
     * the same order showTextDialog and showOneButtonDialog use. The result arrives under request
     * code 2.
     */
    public static void showCancelDialog(FragmentActivity fragmentActivity, String text) {
        String ok = fragmentActivity.getString(R.string.Cancel);
        showErrorDialog(fragmentActivity.getSupportFragmentManager(), ok, text, 2);
    }

    public static void showPermissionDialog(final BaseMtripActivity activity, int requestCode, FragmentManager fragmentManager) {
        activity.getApplicationContext();
        // The dialog shown is AccommodationDialog, keyed by requestCode on the given fragment
        // manager.
        AccommodationDialog.show(fragmentManager, requestCode);
    }

    /**
     * If the package is installed, the app is launched. Otherwise its store page opens through
     * openUrlInBrowser with a market: URI. That path also needs a network connection and a URL
     * that AppUtils.isValidUrl accepts, and its return code is dropped.
     */
    public static void openStoreOrBrowser(String packageName, final BaseMainMtripActivity activity) {
        Context applicationContext = activity.getApplicationContext();

        if (AppUtils.isAppInstalled(packageName, applicationContext))
            AppUtils.launchApp(packageName, activity, true);
        else
            openUrlInBrowser("market://details?id=" + packageName, activity);
    }

    /**
     * Result codes: 0 when offline or when the URL fails AppUtils.isValidUrl, and nothing is
     * launched; -1 when the view intent was started; -9 when launching threw, for example because
     * no app handles the URI. On -9 a no-browser toast is shown and the exception is logged. The
     * network check comes first, so an invalid URL while offline still yields 0.
     */
    public static int openUrlInBrowser(String data, final BaseMainMtripActivity activity) {
        try {
            if (!activity.checkNetworkConnected())
                return 0;

            if (!AppUtils.isValidUrl(data))
                return 0;

            Intent rcv = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            activity.startActivity(rcv);

            return -1;
        } catch (Exception e) {
            GuideUtils.showShortToastRes(activity, R.string.noBrowerFound);
            AppUtils.logException(e, false);
            return -9;
        }
    }

    public static void showHtmlDialog(String html, HtmlInfo types, FragmentManager fragmentManager, String poiName) {

        // Converts the HTML to plain text for a list dialog. Null or empty html, or a parse error
        // (logged), gives an empty string. Otherwise the Spanned is flattened with toString, which
        // drops links and styling. The request code comes from the HtmlInfo value and poiName
        // becomes the title, so types must not be null.
        Spanned result = null;

        if (!StringUtils.isEmpty(html)) {
            try {
                result = AppUtils.fromHtml(html);
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

        }

        String text = result != null ? result.toString() : "";

        showListDialog(fragmentManager, text, poiName, types.requestCode);
    }

    public static void showListDialog(FragmentManager fragmentManager, String text, String title, int requestCode) {
        // The title goes before the text in UserMessageDialog.newInstance, the reverse of this
        // method's parameter order.
        UserMessageDialog.newInstance(fragmentManager, title, text, requestCode);
    }

    public static void pickImageOrRequest(PermissionAwareFragment fragment, Context context) {
        // The fragment's host must be a BaseMtripActivity, because it is cast. If ensureGpsEnabled
        // returns false, nothing happens. When AppUtils reports external storage, the user picks a
        // source in PhotoSourceDialog; otherwise the gallery picker opens straight away through
        // pickImage.
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();

        if (!activity.ensureGpsEnabled()) {
            return;
        }

        if (AppUtils.hasExternalStorage(context)) {
            PhotoSourceDialog.show(fragment.getChildFragmentManager());
        } else {
            pickImage(fragment);
        }
    }

    public static void pickImage(PermissionAwareFragment fragment) {
        int permissionStatus = fragment.requestStoragePermission();

        // 1140: permission request pending, 1149: permission permanently denied
        if (permissionStatus != 1140 && permissionStatus != 1149) {
            Intent intent = new Intent();
            intent.setType("image/*");

            intent.setAction(Intent.ACTION_GET_CONTENT);
            fragment.startActivityForResult(intent, 81);
        } else if (permissionStatus == 1149) {
            String yes = fragment.getString(R.string.Cancel);
            String no = fragment.getString(R.string.Settings);
            String txtAccessStorageError = fragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name));
            showMessageDialog(fragment.getChildFragmentManager(), yes, no, txtAccessStorageError, 1447, null);
        }
    }

    public static void openBookingPage(int poiId, FragmentActivity activity, String url, String javaScript, int requestCode) {

        // The POI id is not put in the intent. It is stored in preferences under a key built from
        // a prefix, BookingActivity's class name and the current city, e.g. id_poi_key_of_br_ +
        // com.velbevik.view.web.BookingActivity + _ + city, so BookingActivity must build the same
        // key to read it. The request code travels as TRANSPORT_ID. SHOW_CP_T_C is true only for
        // positive codes: 5 gives true, 0 or -1 gives false. The caller is not finished.
        Context applicationContext = activity.getApplicationContext();
        AppPreferences pref_mgr = AppPreferences.getInstance(applicationContext);
        String name = BookingActivity.class.getName();
        pref_mgr.setInt("id_poi_key_of_br_" + name + "_" + AppSettings.getInstance(applicationContext).getCity(), poiId);

        Intent intent = new Intent(applicationContext, BookingActivity.class);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("TRANSPORT_ID", requestCode);
        boolean showCpTAndC = requestCode > 0;
        intent.putExtra("SHOW_CP_T_C", showCpTAndC);
        intent.putExtra("is_load_web_view_key", true);
        intent.putExtra("webview_javascript_key", javaScript);
        startIntentAndFinish(activity, false, intent);
    }

    public static int openUrlExternal(String localUrl, Context context) {
        // Same result codes as openUrlInBrowser (0 for an invalid URL, -1 when started, -9 on
        // failure, which is logged), but without the network check and without the toast.
        try {
            if (!AppUtils.isValidUrl(localUrl))
                return 0;

            Intent rcv = new Intent(Intent.ACTION_VIEW, Uri.parse(localUrl));
            context.startActivity(rcv);

            return -1;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return -9;
        }
    }

    public static void showRatingDialog(FragmentManager fragmentManager, String pTitle, String activityName, int requestCode) {
        // Passes the title, an activity name and the request code to WaitDialogFragment, which is
        // the dialog actually shown.
        WaitDialogFragment.show(fragmentManager, pTitle, activityName, requestCode);
    }

    public static void refreshOnUiThread(final FragmentActivity activity) {
        // Can be called from a worker thread: runOnUiThread posts the RefreshRunnable to the main
        // thread, or runs it at once when already on it.
        activity.runOnUiThread(new RefreshRunnable(activity));
    }

    public static void showForgotPasswordDialog(final FragmentActivity activity, String tag) {
        // Forgot password is the first button and Cancel the second. The two messages are joined
        // with a blank line. The answer comes back under request code 9 together with the caller's
        // tag, which separates this dialog from others using the same code.
        String yes = activity.getString(R.string.Forgot_password);
        String no = activity.getString(R.string.Cancel);
        String txtInvalidCredentialsAccountExists = activity.getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect);
        String txtCredentialsHelp = activity.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
        showMessageDialog(activity.getSupportFragmentManager(), yes, no, txtInvalidCredentialsAccountExists + "\n\n" + txtCredentialsHelp, 9, tag);
    }

    public static void openGuideActivity(Context context) {
        startActivityForClass(context, GuideActivity.class, true);
    }

    private static void startActivityForClass(Context context, Class<?> clazz, boolean finish) {
        // The intent is built from the application context, which is enough for an explicit class.
        // Launching still goes through startIntentAndFinish, so context must be an Activity.
        Intent intent = new Intent(context.getApplicationContext(), clazz);

        startIntentAndFinish(context, finish, intent);
    }

    public static void showTimeDialog(int requestCode, FragmentManager fragmentManager) {
        // Opens PoiDialogFragment with fixed filter arguments. Only the request code varies, and
        // the result is delivered under it.
        PoiDialogFragment.showPoiWithFilter(fragmentManager, 1520040, -1, requestCode, 0, null, null);
    }

    public static void openCouponList(Context context, int idSelectedTag, List<Integer> filtersFound) {
        // The selected tag is stored only when it is positive. When filtersFound is given, a
        // cached boolean holding StringUtils.isEmptyList for that list is stored under a key of
        // class name, tag and city, e.g. tag 7 gives current_category_key_<class>_7_<city>. A null
        // list writes nothing. With request code -1 no result is returned, and the caller is
        // finished.
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());

        if (idSelectedTag > 0) {
            String name = GuideBrowserCouponListActivity.class.getName();
            pref_mgr.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), idSelectedTag);
        }

        if (filtersFound != null) {
            String name = GuideBrowserCouponListActivity.class.getName();
            pref_mgr.setBooleanCached("current_category_key_" + name + "_" + idSelectedTag + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), StringUtils.isEmptyList(filtersFound));
        }

        startActivityForResultWithClass(false, context, GuideBrowserCouponListActivity.class, true, -1);
    }


    private static void startActivityForResultWithClass(boolean forcePurge, Context context, Class<?> clazz, boolean finish, int requestCode) {
        // Puts the request code into the intent as request_code, so the started screen can read
        // what it was opened with, then hands over to startActivityForResultWithFlags.
        Intent intent = new Intent(context.getApplicationContext(), clazz);
        intent.putExtra("request_code", requestCode);

        startActivityForResultWithFlags(forcePurge, context, finish, requestCode, intent);
    }

    private static void startActivityForResultWithFlags(boolean forcePurge, Context context, boolean finish, int requestCode, Intent intent) {
        // forcePurge sets CLEAR_TOP and NO_ANIMATION together, replacing any flags already on the
        // intent; without it the intent keeps whatever flags it has. A negative request code such
        // as -1 makes startActivityForResult act as a plain start with no result. context must be
        // an Activity. The caller is finished after the start when finish is true, and the
        // transition is disabled either way.
        if (forcePurge)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
        if (finish)
            activity.finish();

        activity.overridePendingTransition(0, 0);
    }

    public static void openOnMyWayList(int idSelectedTag, Context context) {
        // The session add mode is set to ADD_TO_MY_TRIP before launching, so the list opens in
        // that mode. Unlike the coupon list, the tag is stored whatever its value, including 0 or
        // negative numbers.
        AppSession.getInstance().mode = AddMode.ADD_TO_MY_TRIP;
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());
        String name = GuideBrowserOnMyWayListActivity.class.getName();
        pref_mgr.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), idSelectedTag);

        startActivityForResultWithClass(false, context, GuideBrowserOnMyWayListActivity.class, true, -1);
    }

    public static void openNearAccommodationList(int idSelectedTag, Context context) {
        // Same steps as openOnMyWayList, for the accommodation list: session mode first, then the
        // tag under KY_CURRENT_SUBJECT_ with this class name and city, then a launch with no
        // result that finishes the caller.
        AppSession.getInstance().mode = AddMode.ADD_TO_MY_TRIP;
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());
        String name = GuideBrowserNearAccomodationListActivity.class.getName();
        pref_mgr.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), idSelectedTag);

        Class<GuideBrowserNearAccomodationListActivity> clazz = GuideBrowserNearAccomodationListActivity.class;
        startActivityForResultWithClass(false, context, clazz, true, -1);
    }

    public static void openNearAccommodationListDefault(Context context) {
        // Sets the add mode but writes no tag, so any tag stored earlier for this city stays in
        // place. The start goes through startIntentAndFinish with CLEAR_TOP.
        AppSession.getInstance().mode = AddMode.ADD_TO_MY_TRIP;
        Class<GuideBrowserNearAccomodationListActivity> clazz = GuideBrowserNearAccomodationListActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openCheckInList(Context context) {
        Class<GuideBrowserCheckInListActivity> clazz = GuideBrowserCheckInListActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openMapForMode(MapAction mode, BaseMtripActivity activity) {
        // Saves the map mode under slot 2 in preferences before the map screen opens.
        AppPreferences.setModeFor(2, mode.key, activity.getApplicationContext());

        openMapView(activity, true, mode);
    }

    public static void openExplorationMap(Activity activity) {
        // Reads the stored map mode key, passing EXPLORATION's key as the default, converts it
        // with MapAction.fromKey and opens the matching map screen, finishing the caller.
        MapAction mode = MapAction.fromKey(AppPreferences.getStoredKey(activity, MapAction.EXPLORATION.key));
        openMapView(activity, true, mode);
    }

    public static void openMapView(Activity activity, boolean finish, MapAction mode) {

        Class<?> clazz;

        // ROUTAGE selects the routing map. Every other mode, including EXPLORATION, opens
        // MapViewActivity. The caller is finished.
        if (mode == MapAction.ROUTAGE) {
            clazz = MapViewRoutingActivity.class;
        } else {
            clazz = MapViewActivity.class;
        }

        try {
            startActivityForClass(activity, clazz, true);
        } catch (NoClassDefFoundError e) {
            ActivityLauncher.handleMissingPlayServices(activity);
        }
    }

    public static void openCruiseRouteMap(org.mapsforge.a.a.a start_gcp, org.mapsforge.a.a.a end_gcp, FragmentActivity activity) {
        Class<CruiseRouteMapActivity> clazz = CruiseRouteMapActivity.class;
        // The end point is stored under KGE and the start point under KGS, each as the value its
        // i() call returns; the receiving screen reads them by these keys. The caller stays open.
        Intent intent = new Intent(activity.getApplicationContext(), clazz);

        intent.putExtra("KGE", end_gcp.i());
        intent.putExtra("KGS", start_gcp.i());

        startIntentAndFinish(activity, false, intent);
    }

    public static void openRouteMapFor(int poiId, org.mapsforge.a.a.a gcp, MapAction mode, FragmentActivity activity) {
        // Route launch with a false clear-top flag; applyRouteSettings lists what is written.
        applyRouteSettings(poiId, gcp, mode, activity, false);
    }

    public static void applyRouteSettings(int poiId, org.mapsforge.a.a.a gcp, MapAction mode, FragmentActivity activity, boolean clearTopFlag) {

        // Writes the whole route context to preferences before launching: the selected POI, the
        // clear-top flag, the mode in slot 2, and the point's latitude and longitude narrowed from
        // double to float, which keeps about seven significant digits. End POI and route index are
        // reset to -1, so values from an earlier route are not reused. Then the map for the mode
        // opens and the caller is finished.
        Context applicationContext = activity.getApplicationContext();
        AppPreferences.setSelectedPoiId(poiId, applicationContext);
        AppPreferences.setRouteFlag(clearTopFlag, applicationContext);

        AppPreferences.setModeFor(2, mode.key, applicationContext);
        AppPreferences.setLatitude((float) gcp.getLatitude(), applicationContext);
        AppPreferences.setLongitude((float) gcp.getLongitude(), applicationContext);

        AppPreferences.setEndPoiId(-1, applicationContext);
        AppPreferences.setRouteIndex(-1, applicationContext);

        AppPreferences.setModeFor(2, mode.key, activity.getApplicationContext());

        openMapView(activity, true, mode);
    }

    public static void applyMapSettings(int poiId, int endPoiId, MapAction mode, FragmentActivity activity) {

        // Variant of applyRouteSettings for a route between two POIs. The end POI id is stored
        // instead of a point, and the stored start latitude and longitude are cleared, so an
        // earlier start point does not remain. The clear-top flag is always false.
        Context applicationContext = activity.getApplicationContext();
        AppPreferences.setSelectedPoiId(poiId, applicationContext);
        AppPreferences.setRouteFlag(false, applicationContext);

        AppPreferences.setModeFor(2, mode.key, applicationContext);
        AppPreferences.setEndPoiId(endPoiId, applicationContext);
        AppPreferences.clearStartLatLon(applicationContext);

        AppPreferences.setModeFor(2, mode.key, activity.getApplicationContext());

        openMapView(activity, true, mode);
    }

    public static void openMapViewCentered(MapAction mode, final Activity activity,
                                           int idSelectedPOI) {
        // Unlike the other map launchers, the POI to center on travels in the intent as
        // ID_POI_KEY_TO_CENTER rather than through preferences. The mode is still saved in slot 2
        // and ROUTAGE still selects the routing screen. The caller is finished.
        AppPreferences.setModeFor(2, mode.key, activity.getApplicationContext());

        Class<?> clazz;

        if (mode == MapAction.ROUTAGE) {
            clazz = MapViewRoutingActivity.class;
        } else {
            clazz = MapViewActivity.class;
        }

        Intent intent = new Intent(activity, clazz);
        intent.putExtra("ID_POI_KEY_TO_CENTER", idSelectedPOI);
        startIntentAndFinish(activity, true, intent);
    }


    public static void openLoadVoyage(Context context, boolean fDl) {
        // FORCE_DL is passed through to the voyage loader, and the caller is finished.
        Intent intent = new Intent(context, GuideLoadVoyageActivity.class);
        intent.putExtra("FORCE_DL", fDl);

        startIntentAndFinish(context, true, intent);
    }

    public static void openVoyageDocuments(FragmentActivity activity, int sessionId) {
        // The session id travels under the same session extra key other launchers here use, and
        // the caller is finished.
        Intent intent = new Intent(activity, GuideVoyageDocumentsActivity.class);
        intent.putExtra("facebook-session", sessionId);

        startIntentAndFinish(activity, true, intent);
    }

    public static void openVoyage(Context context) {
        startActivityForClass(context, GuideVoyageActivity.class, true);
    }

    public static void openLoadTrip(Context context) {
        // Opens the trip loader and keeps the caller.
        startActivityForClass(context, LoadTripActivity.class, false);
    }

    public static void openLoadTripWithIntent(Context context, Intent intent) {
        // The caller's own intent is nested whole under KY_PARENT_INTENT (Intent is Parcelable),
        // so LoadTripActivity can read the data and extras the first screen was started with. The
        // caller is finished.
        Intent iac = new Intent(context, LoadTripActivity.class);
        // forward data from the first activity
        iac.putExtra("KY_PARENT_INTENT", intent);
        startIntentAndFinish(context, true, iac);
    }

    public static void openLoginModeSelection(int mode, BaseMtripActivity activity, int requestCode) {

        // When requireNetwork returns false, nothing is launched, so the login choice never opens
        // offline. Otherwise MODE_KEY carries the mode, the result arrives under requestCode and
        // the caller stays.
        if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))
            return;

        Class<LoginModeSelectionActivity> clazz = LoginModeSelectionActivity.class;
        Intent intent = new Intent(activity, clazz);

        intent.putExtra("MODE_KEY", mode);
        startActivityForResultAndFinish(activity, false, requestCode, intent);
    }

    private static void startActivityForResultAndFinish(Activity activity, boolean finish, int requestCode, Intent intent) {
        // Launch-for-result path that sets no flags, unlike startIntentAndFinish. A finished
        // caller cannot receive the result, so finish=true only fits launches that want none, such
        // as request code -1.
        activity.startActivityForResult(intent, requestCode);
        if (finish)
            activity.finish();

        activity.overridePendingTransition(0, 0);
    }

    public static void openSplashScreen(Context context) {
        // Opens the splash screen and keeps the caller; openSplashScreenAndFinish is the variant
        // that finishes it.
        startActivityForClass(context, GuideContainerSplashScreenActivity.class, false);
    }

    public static void openSplashScreenAndFinish(Activity activity) {
        startActivityForClass(activity, GuideContainerSplashScreenActivity.class, true);
    }

    public static void openLauncherHome(Context context) {
        // Builds a MAIN/LAUNCHER intent aimed at the splash screen, the same shape as a
        // launcher-icon start, and keeps the caller.
        Intent intent = new Intent(context, GuideContainerSplashScreenActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startIntentAndFinish(context, false, intent);
    }

    public static void openTravelLogin(Context context) {
        // MODE_KEY is fixed at 44 for this entry point, and the caller is finished.
        Intent intent = new Intent(context, TravelLoginActivity.class);
        intent.putExtra("MODE_KEY", 44);

        startIntentAndFinish(context, true, intent);
    }

    public static void openMtripLogin(Activity activity, int requestCode) {
        // requestCode is only forwarded as MODE_KEY. The login result always arrives under request
        // code 91, so the caller's result handler must check 91.
        Intent intent = new Intent(activity, LoginMtripActivity.class);
        intent.putExtra("MODE_KEY", requestCode);

        startActivityForResultAndFinish(activity, false, 91, intent);
    }

    public static void openApiLoginSelection(Activity activity, int session) {
        // The session value goes into the session extra. The result returns under request code 34,
        // which openWebViewForResult also uses.
        Intent intent = new Intent(activity, LoginModeSelectionApiActivity.class);
        intent.putExtra("facebook-session", session);
        startActivityForResultAndFinish(activity, false, 34, intent);
    }

    public static void openCreateAccount(Activity activity, int requestCode) {
        // Like openMtripLogin: the argument becomes MODE_KEY and the result comes back under the
        // fixed request code 92.
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        intent.putExtra("MODE_KEY", requestCode);
        startActivityForResultAndFinish(activity, false, 92, intent);
    }

    public static void openCamera(BaseMtripActivity activity) {

        // Status codes from requestCameraPermission(12): 1140 and 1148 do nothing yet, 1149 shows
        // a dialog with Cancel and Settings under request code 1446, and any other value takes a
        // photo. The photo path is the app data dir plus camera_<millis>.jpg, e.g. millis 123456
        // gives <dataDir>/camera_123456.jpg. The directory and an empty file are created first,
        // and failures there are only logged.
        int permissionStatus = activity.requestCameraPermission(12);

        // 1140 and 1148: permission not available yet, 1149: permission permanently denied
        if (permissionStatus != 1140 && permissionStatus != 1148 && permissionStatus != 1149) {

            String tempFolder = AppPaths.getInstance(activity).getDataDir();
            String dest = String.format(tempFolder + "/camera_%d.jpg", System.currentTimeMillis());

            StringUtils.createDirectory(tempFolder);

            try {
                File tempFile = new File(dest);
                tempFile.createNewFile();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

            // The path is saved under C_IMAGE_FILE_NAME_ before the camera starts. With
            // EXTRA_OUTPUT the camera result carries no image data of its own, and this activity
            // may be recreated while the camera is in front. The handler for request code 84 reads
            // the path back from here.
            AppPreferences pref_mgr = AppPreferences.getInstance(activity.getApplicationContext());
            pref_mgr.setString2("C_IMAGE_FILE_NAME_", dest);

            Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file is exposed through AppUtils.getUriForFile and passed as EXTRA_OUTPUT, which
            // tells the camera app to write the full-size picture to that URI.
            Uri fileUri = AppUtils.getUriForFile(activity.getApplicationContext(), new File(dest));
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            activity.startActivityForResult(callCameraApplicationIntent, 84);
        } else if (permissionStatus == 1149) {
            String yes = activity.getString(R.string.Cancel);
            String no = activity.getString(R.string.Settings);
            String txtAccessCameraError = activity.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name));
            showMessageDialog(activity.getSupportFragmentManager(), yes, no, txtAccessCameraError, 1446, null);
        }
    }

    public static void openCameraFragment(PermissionAwareFragment fragment) {

        // Checks the camera permission itself instead of taking a status from the host. On API 23
        // and above, a permission not yet granted starts the system request with code 12 and stops
        // here, so the camera must be started again after the grant. Below API 23 permissions are
        // granted at install and the status stays 1147. This path has no Settings dialog.
        int permissionStatus = 1147;

        // Check for required permissions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
                permissionStatus = 1140;
            }
        }

        if (permissionStatus != 1140) {

            // Same capture steps as openCamera, with the result delivered to the fragment under
            // request code 84.
            String tempFolder = AppPaths.getInstance(fragment.getActivity().getApplicationContext()).getDataDir();
            String dest = String.format(tempFolder + "/camera_%d.jpg", System.currentTimeMillis());

            StringUtils.createDirectory(tempFolder);

            try {
                File tempFile = new File(dest);
                tempFile.createNewFile();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

            AppPreferences pref_mgr = AppPreferences.getInstance(fragment.getActivity().getApplicationContext());
            pref_mgr.setString2("C_IMAGE_FILE_NAME_", dest);

            Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri fileUri = AppUtils.getUriForFile(fragment.getActivity().getApplicationContext(), new File(dest));
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            fragment.startActivityForResult(callCameraApplicationIntent, 84);
        }
    }

    @Deprecated
    public static void openBrowserTourList(Context context, AddMode mode, int idSelectedTag) {
        // The session mode is replaced in every case, even with null. The subject is stored only
        // when the tag is positive and the mode is non-null, under a key built from
        // mode.toString(), GuideBrowserListActivity's class name and the city; a mode whose
        // toString is M gives KY_CURRENT_SUBJECT_M_<list class>_<city>. Then the tour list opens
        // and the caller is finished.
        AppSession.getInstance().mode = mode;
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());

        if (idSelectedTag > 0 && mode != null) {
            String name = mode.toString() + "_"
                    + GuideBrowserListActivity.class.getName();
            pref_mgr.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), idSelectedTag);
        }

        Intent intent = new Intent(context, GuideBrowserTourListActivity.class);

        startIntentAndFinish(context, true, intent);
    }

    @Deprecated
    public static void openBrowserList(Context context, boolean keep, AddMode mode, int idSelectedTag, int keyTag) {
        // Uses the same subject key format as openBrowserTourList, then always stores keyTag under
        // KY_KEY_TAG_ with the list class and city, even -1 as openSubject passes. keep is handed
        // to startIntentAndFinish as its finish flag, so true finishes the caller.
        AppSession.getInstance().mode = mode;
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());
        if (idSelectedTag > 0 && mode != null) {
            String name = mode.toString() + "_"
                    + GuideBrowserListActivity.class.getName();
            pref_mgr.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), idSelectedTag);
        }

        String name = GuideBrowserListActivity.class.getName();
        pref_mgr.setInt("KY_KEY_TAG_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), keyTag);

        Class<GuideBrowserListActivity> clazz = GuideBrowserListActivity.class;
        Intent intent = new Intent(context, clazz);

        startIntentAndFinish(context, keep, intent);
    }

    public static void openPassTourList(int idSelectedTag, Context context) {
        // Stores the subject only for a positive tag, then opens the pass-tour list and finishes
        // the caller.
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());
        if (idSelectedTag > 0) {
            String name = GuideBrowserListPassTourActivity.class.getName();
            pref_mgr.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getInstance(context.getApplicationContext()).getCity(), idSelectedTag);
        }

        Class<GuideBrowserListPassTourActivity> clazz = GuideBrowserListPassTourActivity.class;
        Intent intent = new Intent(context, clazz);

        startIntentAndFinish(context, true, intent);
    }

    public static void openMapBrowser(Context context) {
        startActivityForClass(context, GuideBrowserMapActivity.class, true);
    }

    public static void showAdDialog(int title, int msg, int image, int id, FragmentManager supportFragmentManager) {
        // The arguments are reordered for AddPoiDialogFragment.show, which takes the title last:
        // (msg, image, id, title).
        AddPoiDialogFragment.show(supportFragmentManager, msg, image, id, title);
    }

    public static void openSuggestedItinerary(Context context) {
        Class<SuggestedItineraryActivity> clazz = SuggestedItineraryActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void loadAndOpenTrip(final FragmentActivity activity, final DatabaseManager dbHelper) {

        // The trip choice reads the database, so it runs in doInBackground; onPostExecute then
        // launches on the main thread. The task holds the activity until it ends and checks
        // isFinishing before using it.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                return checkItineraryOpened();
            }

            @Override
            protected void onPostExecute(Integer action) {
                super.onPostExecute(action);

                // action is an Integer that checkItineraryOpened sets to null on failure. Testing
                // for null before the switch avoids the NullPointerException that unboxing null
                // would throw. A finishing activity gets no launch either.
                if (action == null || activity == null || activity.isFinishing())
                    return;

                // 0 opens the trip in its stored mode and 2 opens the suggested itinerary; both
                // finish the caller.
                switch (action) {
                    case 0:
                        ActivityLauncher.openTripMode(activity, true);
                        break;

                    case 1:
                        ActivityLauncher.startActivityForClass(activity,
                                MyTripActivity.class, true);
                        break;

                    case 2:
                        ActivityLauncher.openSuggestedItinerary(activity);
                        break;

                    default:
                        break;
                }
            }

            // Returns 0 only when the KEY_IS_ITINERARY_OPENNED preference is enabled and the
            // current itinerary is active. Every other combination gives 2, e.g. enabled but
            // inactive. Any exception while reading is logged and yields null, so no screen opens.
            private Integer checkItineraryOpened() {
                try {
                    Itinerary itinerary = Itinerary.getCurrent(dbHelper);

                    if (AppPreferences.getInstance(dbHelper.context).isEnabled("KEY_IS_ITINERARY_OPENNED") && itinerary.isActive) {
                        return 0; // open itinerary
                    } else {
                        return 2; // suggested itinerary
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

                return null;
            }
        }.execute();
    }

    public static void openTripMode(Context context, boolean finish) {
        // IS_MAP_MODE chooses between the trip map and the itinerary screen; only the itinerary
        // path marks the itinerary as opened.
        if (AppPreferences.getInstance(context).isEnabled("IS_MAP_MODE")) {
            startActivityForClass(context, TripMapActivity.class, finish);
        } else {
            openTripItinerary(context, finish);
        }
    }

    public static void openTripItinerary(Context context, boolean finish) {
        // Setting KEY_IS_ITINERARY_OPENNED here is what lets loadAndOpenTrip later go straight
        // back to the trip instead of the suggested itinerary, for as long as the itinerary stays
        // active.
        AppPreferences.getInstance(context).setBoolean("KEY_IS_ITINERARY_OPENNED", true);

        startActivityForClass(context, TripActivity.class, finish);
    }

    public static void openTripMap(Context context, boolean finish) {
        startActivityForClass(context, TripMapActivity.class, true);
    }

    public static void openTripMapSwitch(Context context) {
        Class<TripMapSwitchActivity> clazz = TripMapSwitchActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openCheckInMap(Context context) {
        Class<GuideBrowserMapCheckInActivity> clazz = GuideBrowserMapCheckInActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openNearAccommodationMap(Context context) {
        Class<GuideBrowserMapNearMyAccomodationActivity> clazz = GuideBrowserMapNearMyAccomodationActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openOnMyWayMap(Context context) {
        Class<GuideBrowserMapOnMyWayActivity> clazz = GuideBrowserMapOnMyWayActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void setTripEditMode(Context context, boolean mode) {
        // Stores the edit flag under trip_is_edit_mode, then starts the trip screen again and
        // finishes the caller, so the trip screen opens after the flag is written.
        AppPreferences pref_mgr = AppPreferences.getInstance(context.getApplicationContext());
        pref_mgr.setBoolean("trip_is_edit_mode", mode);

        openTripMode(context, true);
    }

    public static void showBookingOptions(final int location_end_id, int previousLocationId,
                                          int KY_CURRENT_TAG, final Activity activity, boolean showAccoBtn, boolean previousBtn, final RouteOrigin mode, FragmentManager fragmentManager) {
        // While the IS_DOWNLOADING_DATA secure flag is set, only a long toast appears and no
        // dialog opens. Otherwise every option goes into a Bundle for RouteOptionsDialog. mode
        // must be non-null, because its toString is stored under MODE_KEY. The activity supplies
        // only the context and the toast.
        AppPreferences pref_mgr = AppPreferences.getInstance(activity.getApplicationContext());
        if (pref_mgr.getBooleanSecure("IS_DOWNLOADING_DATA")) {
            GuideUtils.showLongToastRes(activity, R.string.Downloading_data);
            return;
        }
        Bundle bundle = new Bundle();

        bundle.putBoolean("show_acco_btn", showAccoBtn);

        bundle.putBoolean("show_previous_btn", previousBtn);
        bundle.putInt("end_location_id", location_end_id);
        bundle.putInt("previous_location_id", previousLocationId);
        bundle.putInt("KY_CURRENT_SUBJECT", KY_CURRENT_TAG);
        bundle.putString("MODE_KEY", mode.toString());

        RouteOptionsDialog.newInstance(fragmentManager, bundle);
    }

    public static void showLocalizedDialog(FragmentManager fragmentManager, String text, String title, int requestCode, Context context) {
        // Cancel and OK labels are looked up from the context, then handed to
        // showDialogWithButtons as the two buttons.
        String cancelText = context.getString(R.string.Cancel);
        String okText = context.getString(R.string.OK);
        showDialogWithButtons(fragmentManager, text, title, cancelText, okText, requestCode);
    }

    public static void showDialogWithButtons(FragmentManager fragmentManager, String text, String title, String text1, String text2, int requestCode) {
        // BaseDialogFragment.showMessageWithButtons takes the two button texts before the message
        // and title, so the parameters are reordered here.
        BaseDialogFragment.showMessageWithButtons(fragmentManager, text1, text2, text, title, requestCode);
    }

    public static void openTripGenius(Activity activity, boolean finish, int requestCode) {
        // -1 means no result is wanted, and the screen starts through startIntentAndFinish with
        // CLEAR_TOP. Any other code starts it for a result under that code, without flags.
        if (requestCode == -1) {
            Class<TripGeniusActivity> clazz = TripGeniusActivity.class;
            startActivityForClass(activity, clazz, finish);
        } else {
            Intent intent = new Intent(activity, TripGeniusActivity.class);

            startActivityForResultAndFinish(activity, finish, requestCode, intent);
        }
    }

    public static void openTripGeniusForResult(Fragment fragment) {
        // Started from the fragment, so the result under request code 30 reaches the fragment's
        // own onActivityResult.
        Activity activity = fragment.getActivity();
        fragment.startActivityForResult(new Intent(activity, TripGeniusActivity.class), 30);
    }

    public static void showFragmentDialog(Fragment fragment, int requestCode) {
        // The dialog lives in the fragment's child fragment manager, so it follows the fragment's
        // lifecycle; its result goes under requestCode.
        PoiActionDialog.show(fragment.getChildFragmentManager(), requestCode);
    }

    public static void showDateDialog(FragmentManager fragmentManager, boolean first_day, long d, boolean auto_validate) {
        // Plain date dialog: both bounds are passed as -1.
        showDateRangeDialog(fragmentManager, first_day, d, auto_validate, -1, -1);
    }

    public static void showDateRangeDialog(FragmentManager fragmentManager, boolean first_day, long d, boolean auto_validate, long minDate, long maxDate) {
        // Every setting travels as a fragment argument, so it survives the dialog being recreated.
        // The tag is Class.toString(), which carries the class prefix, e.g. class
        // com.velbevik.view.fragment.dialog.DatePickerFragment; a lookup of the dialog must use
        // the same string.
        DatePickerFragment newFragment = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putBoolean("KY_IS_FIRST_DAY", first_day);
        args.putLong("KY_d", d);
        args.putBoolean("auto_validate", auto_validate);
        args.putLong("minDate", minDate);
        args.putLong("maxDate", maxDate);
        newFragment.setArguments(args);

        newFragment.show(fragmentManager,
                DatePickerFragment.class.toString());
    }

    public static void openTripActivitySwitch(Context context) {
        Class<TripActivitySwitchActivity> clazz = TripActivitySwitchActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openTripSettings(Context context) {
        Class<TripSettingActivity> clazz = TripSettingActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openAugmentedReality(Activity activity) {
        Class<AugmentedRealityActivity> clazz = AugmentedRealityActivity.class;
        Intent intent = new Intent(activity, clazz);

        // Request code -1 means no result comes back, which is why the caller can be finished
        // here.
        startActivityForResultAndFinish(activity, true, -1, intent);
    }

    public static void openJournalNoteEditor(Activity activity, boolean finish, int id_poi, boolean fUsb, int session) {
        Class<?> clazz;
        // An id of 0 or less, e.g. -1, opens the note-only editor; a positive id opens the editor
        // tied to that POI. KY_d is fixed at -1, KY_IS_O_M at false, and the result returns under
        // request code 249.
        if (id_poi <= 0)
            clazz = GuideTripJournalEditNoteOnlyActivity.class;
        else
            clazz = GuideTripJournalEditNoteActivity.class;

        Intent intent = new Intent(activity, clazz);
        intent.putExtra("ID_POI_KEY", id_poi);
        intent.putExtra("facebook-session", session);
        intent.putExtra("KY_d", -1L);
        intent.putExtra("KY_IS_O_M", false);
        intent.putExtra("KY_F_US_B_P", fUsb);

        startActivityForResultAndFinish(activity, finish, 249, intent);
    }

    public static void openLocateOnMap(final Fragment fragment, final Activity activity, double latitude, double longitude, int zoom, int poi_id, int tile, MapLocationType type) {
        // When fragment is given, its activity is used, the activity argument is ignored and the
        // result goes to the fragment; otherwise activity is used, so at least one must be
        // non-null. The POI id goes to preferences as the selected POI. Center, zoom, tile and
        // mode go in the intent, and c_s_picture is fixed at -1. Results arrive under 923.
        final Activity activity2 = fragment != null ? fragment.getActivity() : activity;
        Context applicationContext = activity2.getApplicationContext();
        AppPreferences.setSelectedPoiId(poi_id, applicationContext);

        Intent intent = new Intent(activity2, LocateOnMapActivity.class);

        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", latitude);
        bundle.putDouble("center_longitude_key", longitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoom);
        bundle.putInt("com.velbevik.osm.views.tile", tile);
        bundle.putString("MODE_KEY", type.toString());
        bundle.putInt("c_s_picture", -1);

        intent.putExtras(bundle);

        if (fragment != null)
            fragment.startActivityForResult(intent, 923);
        else
            activity2.startActivityForResult(intent, 923);
    }

    public static void openLocateOnMapActivity(MapLocationType type, double latitude, double longitude, int zoom, Activity activity, int source_picture) {
        // Variant for an activity host: no tile extra and no selected-POI write, and the picture
        // source is passed through. The result arrives under 923 and the caller stays.
        Intent intent = new Intent(activity, LocateOnMapActivity.class);

        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", latitude);
        bundle.putDouble("center_longitude_key", longitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoom);
        bundle.putString("MODE_KEY", type.toString());
        bundle.putInt("c_s_picture", source_picture);

        intent.putExtras(bundle);

        startActivityForResultAndFinish(activity, false, 923, intent);
    }

    public static void openLocateOnMapFragment(MapLocationType type, double latitude, double longitude, int zoom, Fragment fragment, int source_picture) {

        // Same as openLocateOnMapActivity but for a fragment host; the result goes to the fragment
        // under 923.
        Intent intent = new Intent(fragment.getActivity(), LocateOnMapActivity.class);

        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", latitude);
        bundle.putDouble("center_longitude_key", longitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoom);
        bundle.putString("MODE_KEY", type.toString());
        bundle.putInt("c_s_picture", source_picture);

        intent.putExtras(bundle);

        fragment.startActivityForResult(intent, 923);
    }

    public static void openHelpList(Context context) {
        Class<HelpListActivity> clazz = HelpListActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openMorePanel(Context context) {
        Class<MorePanelListActivity> clazz = MorePanelListActivity.class;
        startActivityForClass(context, clazz, true);
    }

    public static void openGeneralInfo(Context context, String title, String session) {
        // MODE_KEY holds a boolean here, while other launchers put an int or a String under the
        // same key, so each receiving screen must read it with its own type. The caller is
        // finished.
        Intent intent = new Intent(context, GeneralInfoActivity.class);
        intent.putExtra("title_key", title);
        intent.putExtra("facebook-session", session);
        intent.putExtra("MODE_KEY", false);

        startIntentAndFinish(context, true, intent);
    }

    public static void showFragmentDialogWithOptions(FragmentManager fragmentManager, String text, String title, boolean custom, int requestCode, boolean choice) {
        // Forwards to SelectionDialog; custom and choice are passed through unchanged.
        SelectionDialog.show(fragmentManager, text, title, custom, requestCode, choice);
    }

    public static void openTreeArticleList(Context context, String id, String title, Intent intent) {

        // id is stored under title_key and title under the session extra key. The caller's intent
        // is nested under KY_PARENT_INTENT, MODE_KEY is -1 and the caller stays.
        Intent intent2 = new Intent(context, GuideTreeArticleListActivity.class);
        intent2.putExtra("title_key", id);
        intent2.putExtra("facebook-session", title);
        // forward data from the first activity
        intent2.putExtra("KY_PARENT_INTENT", intent);
        intent2.putExtra("MODE_KEY", -1);
        startIntentAndFinish(context, false, intent2);
    }

    public static void showDialogWithIntent(FragmentManager fragmentManager, String text, String title, Intent intent, int requestCode) {
        SelectionDialog.showWithIntent(fragmentManager, text, title, intent, requestCode);
    }

    public static void openPostCard(int poi_id, Context context, PictureSource mode, Intent intent) {
        // The picture source travels as its toString under MODE_KEY. The caller's intent is nested
        // for the postcard screen, and the caller is finished.
        Intent intent2 = new Intent(context, PostCardActivity.class);
        intent2.putExtra("ID_POI_KEY", poi_id);
        intent2.putExtra("MODE_KEY", mode.toString());

        // forward data from the first activity
        intent2.putExtra("KY_PARENT_INTENT", intent);

        startIntentAndFinish(context, true, intent2);
    }

    public static void openPostCardWithFile(int poi_id, Context context, String data, PictureSource mode, Intent intent) {
        // Same as openPostCard plus the picture's file name under file_name_key.
        Intent intent2 = new Intent(context, PostCardActivity.class);
        intent2.putExtra("ID_POI_KEY", poi_id);
        intent2.putExtra("MODE_KEY", mode.toString());
        intent2.putExtra("file_name_key", data);

        // forward data from the first activity
        intent2.putExtra("KY_PARENT_INTENT", intent);

        startIntentAndFinish(context, true, intent2);
    }

    public static void openPostCardJournal(int poi_id, Context context, String data, PictureSource mode) {

        // Journal variant with a file name. It forwards no parent intent and keeps the caller.
        Intent intent = new Intent(context, PostCardJournalActivity.class);

        intent.putExtra("ID_POI_KEY", poi_id);
        intent.putExtra("MODE_KEY", mode.toString());
        intent.putExtra("file_name_key", data);

        startIntentAndFinish(context, false, intent);
    }

    public static void pickImageFragment(BaseFragment3 fragment) {
        // Same status handling as pickImage, except that BaseFragment3 receives request code 81
        // when asking for the permission.
        int permissionStatus = fragment.requestStoragePermission(81);

        // 1140: permission request pending, 1149: permission permanently denied
        if (permissionStatus != 1140 && permissionStatus != 1149) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            fragment.startActivityForResult(intent, 81);
        } else if (permissionStatus == 1149) {
            String yes = fragment.getString(R.string.Cancel);
            String no = fragment.getString(R.string.Settings);
            String txtAccessStorageError = fragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name));
            showMessageDialog(fragment.getChildFragmentManager(), yes, no, txtAccessStorageError, 1447, null);
        }
    }

    public static void openChangePoiPicture(Fragment fragment, int id_poi) {

        // The result comes back to the fragment under request code 83. The post card and journal
        // picture launchers use the same code, so a handler cannot tell them apart by the code
        // alone.
        Intent intent = new Intent(fragment.getContext(), DialogChangePicturePoiActivity.class);
        intent.putExtra("ID_POI_KEY", id_poi);

        fragment.startActivityForResult(intent, 83);
    }

    public static void openShareItineraryLink(Activity activity, boolean finish) {
        // request_code -1 is put in the intent, and startActivityForResult with -1 returns no
        // result.
        Intent intent = new Intent(activity.getApplicationContext(), DialogShareItineraryLinkActivity.class);
        intent.putExtra("request_code", -1);
        startActivityForResultAndFinish(activity, finish, -1, intent);
    }

    public static void openChangePostCardPicture(Activity activity, int id_poi) {

        Intent intent = new Intent(activity, DialogChangePicturePostCardActivity.class);
        intent.putExtra("ID_POI_KEY", id_poi);

        startActivityForResultAndFinish(activity, false, 83, intent);
    }

    public static void openAddJournalPicture(Activity activity) {
        // ID_POI_KEY is fixed at -1, and the result uses code 83.
        Class<GuideTripJournalAddPictureDActivity> clazz = GuideTripJournalAddPictureDActivity.class;
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("ID_POI_KEY", -1);

        startActivityForResultAndFinish(activity, false, 83, intent);
    }

    public static void showJournalDialog(BaseMtripActivity activity) {
        // The first flag is false only inside GuideTripJournalTravelActivity, and the second is
        // true only inside GuideTripJournalMainActivity; the activity itself is also passed on.
        AddEntryOptionsDialog.newInstance(activity.getSupportFragmentManager(),
                !(activity instanceof GuideTripJournalTravelActivity), activity instanceof GuideTripJournalMainActivity, activity);
    }

    public static void openShareJournalLink(Activity activity) {
        // The share-link dialog activity reports back under request code 86.
        startActivityForResultAndFinish(activity, false, 86, new Intent(activity, GuideTripJournalShareJournalLinkDialogActivity.class));
    }

    public static void openWriteMessage(Activity activity, String previous_message) {

        // The previous message is passed under previous_message_key, and the result comes back
        // under request code 80.
        Intent intent = new Intent(activity, WriteYourMessageActivity.class);
        intent.putExtra("previous_message_key", previous_message);

        startActivityForResultAndFinish(activity, false, 80, intent);

    }

    public static void openAds(Context context) {

        // KY_AUTO_CLOSE is false, and the caller is finished.
        Intent intent = new Intent(context.getApplicationContext(), GuideAdsActivity.class);
        intent.putExtra("KY_AUTO_CLOSE", false);

        startIntentAndFinish(context, true, intent);
    }

    public static void openAboutVoyage(Context context, String text, String fileId) {
        // fileId becomes the title_key extra and text goes under KY_TEXT; the caller stays.
        Intent intent = new Intent(context.getApplicationContext(), GuideAboutYourVoyageActivity.class);
        intent.putExtra("title_key", fileId);
        intent.putExtra("KY_TEXT", text);

        startIntentAndFinish(context, false, intent);
    }

    public static void openWebView(Context context, String text, String text1, String fileId, boolean mouse, boolean megaphone) {
        // text is the page content, fileId the base URL for relative links and text1 the title.
        // mouse sets is_load_web_view_key and megaphone sets show_best_app_new. show_best_app is
        // always false and KW_VIEW_BKG is -1.
        Intent intent = new Intent(context.getApplicationContext(),
                WebViewActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("url_web_view_key", fileId);
        intent.putExtra("title_key", text1);
        intent.putExtra("KW_VIEW_BKG", -1);
        intent.putExtra("is_load_web_view_key", mouse);
        intent.putExtra("show_best_app", false);
        intent.putExtra("show_best_app_new", megaphone);

        startIntentAndFinish(context, false, intent);
    }

    public static void openInfoTabWebView(Context context, String text, String text1, String fileId) {
        // Same extras as openWebView, with fixed values (no load, no best-app flag), for the info
        // tab screen; the caller is finished.
        Intent intent = new Intent(context.getApplicationContext(), InfoTabWebViewActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("url_web_view_key", fileId);
        intent.putExtra("title_key", text1);
        intent.putExtra("KW_VIEW_BKG", -1);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);

        startIntentAndFinish(context, true, intent);
    }

    public static void openWebViewForResult(Activity activity, String text, String text1, String fileId, int background) {
        // The background value goes under KW_VIEW_BKG, and the result returns under request code
        // 34.
        Intent intent = new Intent(activity.getApplicationContext(),
                WebViewActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("url_web_view_key", fileId);
        intent.putExtra("title_key", text1);
        intent.putExtra("KW_VIEW_BKG", background);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);

        startActivityForResultAndFinish(activity, false, 34, intent);
    }

    public static void openAboutApp(Context context, String text, String text1, String fileId) {
        // Same extras as the info tab variant, but for the about screen, and the caller stays.
        Intent intent = new Intent(context.getApplicationContext(),
                AboutTheAppActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("url_web_view_key", fileId);
        intent.putExtra("title_key", text1);
        intent.putExtra("KW_VIEW_BKG", -1);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);

        startIntentAndFinish(context, false, intent);
    }

    public static void openWebViewWithBest(Context context, String text, String text1, String fileId, boolean mouse) {
        // Unlike the other web view launchers, no KW_VIEW_BKG extra is put here; mouse maps to
        // show_best_app_new.
        Intent intent = new Intent(context.getApplicationContext(),
                WebViewActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("url_web_view_key", fileId);
        intent.putExtra("title_key", text1);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app_new", mouse);
        intent.putExtra("show_best_app", false);

        startIntentAndFinish(context, false, intent);
    }

    public static void openWebViewDescription(Context context, String text, String fileId, int poi_id) {
        // fileId is the title here and the POI id travels as ID_POI_KEY; no base URL is given.
        Intent intent = new Intent(context.getApplicationContext(),
                WebViewDescriptionActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("title_key", fileId);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("ID_POI_KEY", poi_id);
        intent.putExtra("show_best_app", false);

        startIntentAndFinish(context, false, intent);
    }

    public static void openOthersDestinations(Context context, String text, String fileId) {
        // The base URL is the app's asset folder, so relative references in text resolve against
        // bundled assets.
        Intent intent = new Intent(context.getApplicationContext(),
                GuideOthersDestinationsActivity.class);
        intent.putExtra("data_web_view_key", text);
        intent.putExtra("title_key", fileId);
        intent.putExtra("url_web_view_key", "file:///android_asset/");
        intent.putExtra("is_load_web_view_key", false);

        startIntentAndFinish(context, false, intent);
    }

    public static void openInternalWebView(BaseMainMtripActivity activity, boolean finish, String title, String url, boolean showMtripLink) {
        // Plain internal web view: no extra headers, and the top and bottom bars are kept.
        openInternalWebViewWithHeaders(activity, finish, title, url, showMtripLink, null, false);
    }

    public static void openInternalWebViewWithHeaders(BaseMainMtripActivity activity, boolean finish, String title, String url, boolean showMtripLink, HashMap<String, String> extraHeaders, boolean removeTopBotoomBar) {
        // extraHeaders goes in as a Serializable HashMap and may be null, as openInternalWebView
        // passes. is_load_web_view_key is always true, while SHOW_CP_T_C and HAS_SHARE_FEATURE are
        // always false here.
        Intent intent = new Intent(activity.getApplicationContext(), InternalWebViewActivity.class);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);
        intent.putExtra("is_load_web_view_key", true);
        intent.putExtra("ALL_EXT_B", showMtripLink);

        boolean showCpTAndC = false;

        intent.putExtra("SHOW_CP_T_C", showCpTAndC);
        intent.putExtra("HAS_SHARE_FEATURE", false);
        intent.putExtra("WEB_VIEW_EXTRA_HEADER", extraHeaders);
        intent.putExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", removeTopBotoomBar);

        startIntentAndFinish(activity, finish, intent);
    }

    public static void openCruiseItineraryMap(Activity activity) {
        Class<CruiseItineraryMapActivity> clazz = CruiseItineraryMapActivity.class;
        Intent intent = new Intent(activity.getApplicationContext(), clazz);

        startIntentAndFinish(activity, true, intent);
    }

    public static void openJournalMain(Activity activity) {

        openJournalEditOrMain(activity);
    }

    public static void openJournal(Activity activity, boolean finish) {

        startActivityForClass(activity, GuideTripJournalActivity.class, true);

    }

    public static void openJournalTravel(Activity activity, boolean finish) {
        startActivityForClass(activity, GuideTripJournalTravelActivity.class, finish);
    }

    public static void openJournalEditOrMain(Activity activity) {

        // is_edit_mode picks the journal screen over the journal main screen. This key is
        // different from trip_is_edit_mode, which setTripEditMode writes.
        AppPreferences pref_mgr = AppPreferences.getInstance(activity.getApplicationContext());
        if (pref_mgr.isEnabled("is_edit_mode"))
            openJournal(activity, true);
        else
            startActivityForClass(activity, GuideTripJournalMainActivity.class, true);

    }

    public static void openMoreSearchPoi(Activity activity) {
        startActivityForClass(activity, MoreSearchPoiListActivity.class, true);
    }

    public static void openTransportMap(Activity activity, String file_name) {
        // The map file name goes under file_name_key, and the caller stays.
        Intent intent = new Intent(activity, TransportMapActivity.class);
        intent.putExtra("file_name_key", file_name);
        startIntentAndFinish(activity, false, intent);
    }

    public static void pickImageActivity(FragmentActivity fragmentActivity) {
        // Same as pickImage but for an activity host: the static
        // BaseMainMtripActivity.requestStoragePermission(81, ...) gives the status, and the picker
        // result returns to the activity under 81.
        int permissionStatus = BaseMainMtripActivity.requestStoragePermission(81, fragmentActivity);

        // 1140: permission request pending, 1149: permission permanently denied
        if (permissionStatus != 1140 && permissionStatus != 1149) {
            Intent intent;
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            fragmentActivity.startActivityForResult(intent, 81);
        } else if (permissionStatus == 1149) {
            String yes = fragmentActivity.getString(R.string.Cancel);
            String no = fragmentActivity.getString(R.string.Settings);
            String txtAccessStorageError = fragmentActivity.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragmentActivity.getString(R.string.app_icone_name));
            showMessageDialog(fragmentActivity.getSupportFragmentManager(), yes, no, txtAccessStorageError, 1447, null);
        }
    }

    public static void openFullScreenAlbum(Context context, int currentPosition, int poiId, Class<? extends BaseAlbumPictureFullScreenActivity> clazz) {
        // Both the POI id and the starting position go to preferences, keyed by the concrete album
        // class and the city, so each album subclass keeps its own selection. KY_POI_LIST is an
        // explicit null cast to int[], which selects the int[] overload of putExtra; a bare null
        // would be ambiguous and would not compile.
        Intent intent = new Intent(context, clazz);

        AppPreferences pref_mgr = AppPreferences.getInstance(context);
        String city = AppSettings.getInstance(context.getApplicationContext()).getCity();

        pref_mgr.setInt("id_poi_key_of_br_" + clazz.getName()
                + "_" + city, poiId);

        pref_mgr.setInt("current_selection_" + clazz.getName() + "_" + city, currentPosition);

        intent.putExtra("KY_POI_LIST", (int[]) null);
        startIntentAndFinish(context, false, intent);
    }

    public static void openYourAgency(Context context) {
        startActivityForClass(context, GuideYourAgencyActivity.class, false);
    }

    public static void showLayerDialog(Fragment fragment) {
        // The dialog lives in the fragment's child fragment manager.
        SyncProgressDialogFragment.show(fragment.getChildFragmentManager());
    }

    public static void openSavedItems(Context context) {
        startActivityForClass(context, SavedItemsActivity.class, true);
    }

    public static void showMapFragment(FragmentActivity fragmentActivity, int count, int requestCode, MapAction mode,
                                       boolean combined, int id_poi) {
        MapPickerFragment.show(fragmentActivity.getSupportFragmentManager(), count, requestCode, mode, combined, id_poi);
    }

    public static void openBookingDate(Activity activity, String session, String link) {
        // The link and session go as extras, and the result comes back under request code 41.
        Intent intent = new Intent(activity, BookingDateActivity.class);
        intent.putExtra("LINK_KEY", link);
        intent.putExtra("facebook-session", session);
        startActivityForResultAndFinish(activity, false, 41, intent);
    }

    public static void sendErrorReport(final Activity activity, final String log) {

        // The mail intent is built in doInBackground, which keeps the device report's connection
        // and storage checks off the main thread. onPostExecute drops a null intent and skips a
        // finishing activity. A failure to start, such as no app handling mailto, is logged.
        new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void... voids) {
                return buildEmailIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);

                if (intent == null)
                    return;

                try {
                    if (activity != null && !activity.isFinishing())
                        activity.startActivity(intent);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }

            private Intent buildEmailIntent() {
                try {
                    // ACTION_SENDTO with a mailto URI limits the choice to email apps. The subject
                    // is the Guide string plus the city. The body is a block of empty lines, then
                    // the localized Error label, the log and the device report. Any exception is
                    // logged and yields null, so no mail opens.
                    Context applicationContext = activity.getApplicationContext();

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@travel-guide.example", null));

                    String subject = applicationContext.getString(R.string.Guide);
                    subject +=" "+AppSettings.getInstance(applicationContext).getCity();

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    String error = applicationContext.getString(R.string.Error);
                    String content = error + ": " + "\n\n " + log;
                    content += "\n\n";

                    String empty = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n";
                    String deviceInfo = buildDeviceReport(applicationContext);
                    content += deviceInfo;
                    content = empty + content;

                    emailIntent.putExtra(Intent.EXTRA_TEXT, content);

                    return emailIntent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

                return null;
            }
        }.execute();
    }

    private static String buildDeviceReport(Context context) {
        // Builds a plain-text block from system properties and Build fields, the network state
        // reported by AppUtils (Wi-Fi, speed, connection, internet access) and free storage
        // formatted by StringUtils. getDeviceInfo then appends the dates and package details.
        String deviceInfo;

        deviceInfo = "\n" + "My devices information : " + "\n" + " \n"
                + "System version : " + System.getProperty("os.version") + "("
                + Build.VERSION.INCREMENTAL + ")";
        deviceInfo = deviceInfo + "\n" + "Android version : "
                + Build.VERSION.SDK_INT;
        deviceInfo = deviceInfo + "\n" + "Device info : " + Build.DEVICE + "/"
                + Build.MODEL + " (" + Build.PRODUCT + ")";

        boolean isWifi = AppUtils.isWifiConnected(context);
        deviceInfo = deviceInfo + "\n" + "WIFI Status : "
                + ((isWifi) ? " ON " : " OFF ");
        String wifiSpeed = AppUtils.getWifiSpeed(context);

        deviceInfo = deviceInfo + "\n" + "WIFI Speed : " + wifiSpeed;

        final boolean isConnectionOn = AppUtils.isConnectionOn(context);
        deviceInfo += "\n" + "Connection status : "
                + ((isConnectionOn) ? " ON " : " OFF ");

        boolean isHasInternetAccess = AppUtils.hasInternetAccess(context);

        deviceInfo = deviceInfo
                + "\n" + "Internet access : "
                + ((isHasInternetAccess) ? " ON " : " OFF ");

        deviceInfo = deviceInfo + "\n" + "Internal memory free : "
                + StringUtils.formatSize(AppUtils.getInternalFreeSpace());
        deviceInfo = deviceInfo + "\n" + "External memory free : "
                + StringUtils.formatSize(AppUtils.getExternalFreeSpace());

        deviceInfo = deviceInfo + "\n\n" + "Application info : \n";

        deviceInfo = getDeviceInfo(context, deviceInfo);

        return deviceInfo;
    }

    public static void sendSupportEmail(final Activity activity) {

        // Same flow as sendErrorReport but without a log: the body is empty lines, two spaces,
        // four more line breaks and the device report.
        new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void... voids) {
                return buildEmailIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);

                if (intent == null)
                    return;

                try {
                    if (activity != null && !activity.isFinishing())
                        activity.startActivity(intent);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }

            private Intent buildEmailIntent() {
                try {
                    Context applicationContext = activity.getApplicationContext();

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@travel-guide.example", null));

                    String subject = applicationContext.getString(R.string.Guide);
                    subject +=" "+AppSettings.getInstance(applicationContext).getCity();
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    String empty = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n";

                    String deviceInfo = buildDeviceReport(applicationContext);
                    deviceInfo = "  " + "\n\n\n\n" + deviceInfo;
                    String message = empty + deviceInfo;

                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                    return emailIntent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

                return null;
            }
        }.execute();
    }

    private static String getDeviceInfo(Context context, String deviceInfo) {
        // Both dates use the same pattern, one from the device clock and one from
        // StringUtils.getGmtDate. If the package lookup fails, the error is logged and the version
        // and install and update lines are left out, but the dates already appended are kept.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault());
        deviceInfo = deviceInfo + "\n" + "Date : " + format.format(Calendar.getInstance().getTime());
        deviceInfo = deviceInfo + "\n" + "Date (GMT) : " + format.format(StringUtils.getGmtDate());
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceInfo = deviceInfo + "\n" + "Version : " + pInfo.versionName;
            deviceInfo = deviceInfo + "\n" + "FDate : " + format.format(new Date(pInfo.firstInstallTime));
            deviceInfo = deviceInfo + "\n" + "UDate : " + format.format(new Date(pInfo.lastUpdateTime));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return deviceInfo;
    }

    public static void showTextDialog(FragmentActivity fragmentActivity, String txt_text) {
        // Cancel is the single label and the message is the second text; the result comes back
        // under request code 6.
        String cancel_text = fragmentActivity.getString(R.string.Cancel);

        showErrorDialog(fragmentActivity.getSupportFragmentManager(), cancel_text, txt_text, 6);
    }

    public static void showOneButtonDialog(FragmentActivity fragmentActivity, String txt_text) {
        // Same as showTextDialog but with OK as the label, under request code 1.
        String cancel_text = fragmentActivity.getString(R.string.OK);

        showErrorDialog(fragmentActivity.getSupportFragmentManager(), cancel_text, txt_text, 1);
    }

    public static void showStorageWarning(FragmentActivity activity) {
        // The message is formatted with the fixed requirement 2, the available external megabytes
        // from AppUtils and a contact string; one free megabyte gives 2 and 1. It shows with OK
        // under request code 654.
        long currentSize = AppUtils.getAvailableExternalMb();

        long requiredSize = 2l;
        String txtNotEnoughSpace = activity.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
                requiredSize,
                currentSize, "support@travel-guide.example");

        showErrorDialog(activity.getSupportFragmentManager(), activity.getString(R.string.OK), txtNotEnoughSpace, 654);
    }

    public static void prepareOfflineData(final BaseMtripActivity activity, final boolean guideBoost) {

        // The offline preparation runs in the background with the application context, so the
        // activity is not touched until onPostExecute. The purchase flow starts only when
        // guideBoost is true, and only after preparation has returned.
        final Context context = activity.getApplicationContext();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                GuideUtils.prepareOfflineData(context, guideBoost);

                return null;
            }

            @Override
            protected void onPostExecute(Void adr) {
                super.onPostExecute(adr);

                if (!guideBoost)
                    return;

                PurchaseUtils.startBasePurchase(activity);
            }
        };

        task.execute();
    }

    public static void openShareProgress(BaseMtripActivity activity) {
        // Needs a network connection. forcePurge sets CLEAR_TOP and NO_ANIMATION, and the progress
        // screen reports back under request code 36 while the caller stays.
        if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))
            return;

        startActivityForResultWithClass(true, activity, ShareJournalProgressActivity.class, false, 36);
    }

    // ─── Other names under which callers open the screens above ─────────

    public static void openHome(FragmentActivity activity, DatabaseManager dbHelper) {
        // Runs the asynchronous trip choice in loadAndOpenTrip, so the screen opens later from
        // onPostExecute, not before this method returns.
        loadAndOpenTrip(activity, dbHelper);
    }

    public static void openTrip(FragmentActivity activity, DatabaseManager dbHelper) {
        // Same asynchronous trip choice as openHome.
        loadAndOpenTrip(activity, dbHelper);
    }

    public static void openLoadedTrip(FragmentActivity activity, DatabaseManager dbHelper) {
        loadAndOpenTrip(activity, dbHelper);
    }

    public static void openDataSetup(FragmentActivity activity, DatabaseManager dbHelper) {
        // Data setup also ends in the asynchronous trip choice; no separate setup screen is opened
        // here.
        loadAndOpenTrip(activity, dbHelper);
    }

    public static void openGuideList(Context context, boolean keep, AddMode mode, int idSelectedTag, int keyTag) {
        // keep becomes the finish flag inside openBrowserList.
        openBrowserList(context, keep, mode, idSelectedTag, keyTag);
    }

    public static void openMtripLogin(int requestCode, Activity activity) {
        // Argument order is swapped; the login result still arrives under request code 91.
        openMtripLogin(activity, requestCode);
    }

    /**
     * Shows an HTML text in the web view; relative links resolve against baseUrl.
     */
    public static void showHtml(Context context, String text, String title, String baseUrl, boolean load, boolean showBestApp) {
        // load maps to is_load_web_view_key and showBestApp to show_best_app_new inside
        // openWebView.
        openWebView(context, text, title, baseUrl, load, showBestApp);
    }

    public static void openHtmlPage(Context context, String text, String title, String baseUrl, boolean load, boolean showBestApp) {
        openWebView(context, text, title, baseUrl, load, showBestApp);
    }

    /**
     * The form with the database goes back to the trip, as openHome.
     */
    public static void openMtripLogin(FragmentActivity activity, DatabaseManager dbHelper) {
        loadAndOpenTrip(activity, dbHelper);
    }

    public static void showTrip(Context context, boolean finish) {
        openTripMode(context, finish);
    }

    public static void openTripList(Context context, boolean fDl) {
        // Opens the voyage loader with the given FORCE_DL value and finishes the caller.
        openLoadVoyage(context, fDl);
    }

    /**
     * After a trip is closed the launcher decides again where the user goes.
     */
    public static void returnToStart(Activity activity) {
        // The splash screen replaces the caller, which is finished.
        openSplashScreenAndFinish(activity);
    }

    public static void openWithMode(Context context, AddMode mode, int idSelectedTag) {
        // Goes through the deprecated openBrowserTourList, so the session mode is replaced even
        // with null.
        openBrowserTourList(context, mode, idSelectedTag);
    }

    public static void openSignIn(int mode, BaseMtripActivity activity, int requestCode) {
        // Needs a network connection, like openLoginModeSelection.
        openLoginModeSelection(mode, activity, requestCode);
    }

    public static void openJournalCamera(BaseMtripActivity activity) {
        // Same permission statuses and photo path as openCamera.
        openCamera(activity);
    }

    /**
     * The saved items are the posts waiting to be shared.
     */
    public static void openSharedList(BaseMtripActivity activity) {
        openSavedItems(activity);
    }

    /**
     * The guide's articles, as opened from the more panel.
     */
    public static void openWiki(Activity activity) {
        // Passes an empty title and the session string 1 to openGeneralInfo, which finishes the
        // caller.
        openGeneralInfo(activity, "", "1");
    }

    public static void openAdDialog(int title, int msg, int image, int id, FragmentManager supportFragmentManager) {
        showAdDialog(title, msg, image, id, supportFragmentManager);
    }

    public static void openPoiDetail(final int location_end_id, int previousLocationId, int KY_CURRENT_TAG,
                                     final Activity activity, boolean showAccoBtn, boolean previousBtn,
                                     final RouteOrigin mode, FragmentManager fragmentManager) {
        // Opens the route options dialog, so the IS_DOWNLOADING_DATA check applies here too.
        showBookingOptions(location_end_id, previousLocationId, KY_CURRENT_TAG, activity, showAccoBtn, previousBtn, mode, fragmentManager);
    }

    public static void openCruiseRouteMap(int poiId, org.mapsforge.a.a.a gcp, MapAction mode, FragmentActivity activity) {
        // This overload takes a POI and goes to openRouteMapFor, not to CruiseRouteMapActivity as
        // the two-point overload does.
        openRouteMapFor(poiId, gcp, mode, activity);
    }

    public static void displayInNavigator(int poiId, org.mapsforge.a.a.a gcp, MapAction mode, FragmentActivity activity) {
        // Same route launch as openRouteMapFor, with the clear-top flag false.
        openRouteMapFor(poiId, gcp, mode, activity);
    }

    public static void openFlightLink(int poiId, FragmentActivity activity, String url, String javaScript, int requestCode) {
        // Booking page launcher; SHOW_CP_T_C follows requestCode > 0.
        openBookingPage(poiId, activity, url, javaScript, requestCode);
    }

    public static int openExternalUrl(String data, BaseMainMtripActivity activity) {
        // Returns openUrlInBrowser's 0, -1 or -9.
        return openUrlInBrowser(data, activity);
    }

    public static int openUrl(String data, BaseMainMtripActivity activity) {
        return openUrlInBrowser(data, activity);
    }

    public static int openRoute(String data, BaseMainMtripActivity activity) {
        return openUrlInBrowser(data, activity);
    }

    public static int openDestinationPage(String data, BaseMainMtripActivity activity) {
        return openUrlInBrowser(data, activity);
    }

    public static int openMap(String localUrl, Context context) {
        // No network check on this path, unlike openUrlInBrowser.
        return openUrlExternal(localUrl, context);
    }

    public static void openWebPage(BaseMainMtripActivity activity, boolean finish, String title, String url, boolean showMtripLink) {
        openInternalWebView(activity, finish, title, url, showMtripLink);
    }

    public static void openWebView(BaseMainMtripActivity activity, boolean finish, String title, String url, boolean showMtripLink, HashMap<String, String> extraHeaders, boolean removeTopBotoomBar) {
        // This overload opens InternalWebViewActivity, while the six-argument openWebView opens
        // WebViewActivity.
        openInternalWebViewWithHeaders(activity, finish, title, url, showMtripLink, extraHeaders, removeTopBotoomBar);
    }

    public static void showCalendar(FragmentManager fragmentManager, boolean first_day, long d, boolean auto_validate) {
        // Both date bounds are -1.
        showDateDialog(fragmentManager, first_day, d, auto_validate);
    }

    public static void showProviderOwnerDialog(final BaseMtripActivity activity, int requestCode, FragmentManager fragmentManager) {
        // Shows AccommodationDialog under requestCode.
        showPermissionDialog(activity, requestCode, fragmentManager);
    }

    public static void showSettingsDialog(FragmentManager fragmentManager, String text1, String text2, String title, int requestCode, String tag) {
        showMessageDialog(fragmentManager, text1, text2, title, requestCode, tag);
    }

    public static void showConfirmDialog(FragmentManager fragmentManager, String text1, String text2, String title, int requestCode, String tag) {
        // Overload taking a FragmentManager and a tag; the five-argument FragmentActivity overload
        // passes a null tag.
        showMessageDialog(fragmentManager, text1, text2, title, requestCode, tag);
    }

    /**
     * A message with one button (text1) while a long task runs; the button's result comes back
     * under requestCode.
     */
    public static void showProgressDialog(FragmentManager fragmentManager, String text1, String title, int requestCode) {
        showErrorDialog(fragmentManager, text1, title, requestCode);
    }

    public static void showOkDialog(FragmentActivity fragmentActivity, String text) {
        // Unlike the three-argument showOkDialog, this one goes through showErrorDialog with
        // request code 1.
        showOneButtonDialog(fragmentActivity, text);
    }

    public static void showAlert(FragmentActivity fragmentActivity, String text) {
        showOneButtonDialog(fragmentActivity, text);
    }

    public static void showInfoDialog(FragmentActivity fragmentActivity, String text) {
        // The title is an empty string.
        showInfoDialog(fragmentActivity, "", text);
    }

    /**
     * Opens the HTML text in the web view, for a result (see openWebViewForResult).
     */
    public static void openHtml(Activity activity, String text, String title, String baseUrl, int background) {
        openWebViewForResult(activity, text, title, baseUrl, background);
    }

    /**
     * Opens the list of a subject in the current browse mode.
     */
    public static void openSubject(int subjectId, Context context) {
        // Reuses the session's current add mode, passes keyTag -1 and finishes the caller.
        openBrowserList(context, true, AppSession.getInstance().mode, subjectId, -1);
    }
}
