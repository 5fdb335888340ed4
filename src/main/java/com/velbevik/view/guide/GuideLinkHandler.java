/*
 * Routes a tapped guide action to the screen it names. dispatchAction first matches the action
 * string case-insensitively, and only when no string matches does it switch on the numeric id.
 * Screens that need database data are opened from AsyncTasks that query on a background thread and
 * open the screen in onPostExecute, and the three anonymous tasks here skip that step when the
 * fragment is finishing. openGuide and openArticle are also called by UrlOpenTask for tag and
 * article links, and the coupon action starts GuideRefreshTask, which may continue into
 * GuideCountTask.
 */
package com.velbevik.view.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.AddMode;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.AboutContent;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.Article;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;

import java.util.Date;

public final class GuideLinkHandler {
    /**
     * Resolves which guide to open for guideId and opens the browser list in guide mode. When the
     * lookup returns -1, defaultId is opened instead, so a result of 12 opens 12, while -1 with
     * defaultId 5 opens 5. guideId is passed as the last argument either way.
     */
    static void openGuide(BaseFragment3 fragment, int guideId, int defaultId) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity)fragment.getActivity()).postEmptyMessage(95);
            }

            @Override
            protected Integer doInBackground(Void[] params) {
                if(fragment!=null){
                    return ActivityDateHelper.resolveGuideId(
                            guideId, fragment.getDbHelper());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(!fragment.isFinishing()) {
                    fragment.hideLoading();
                    ActivityLauncher.openBrowserList(fragment.getActivity(), true,
                            AddMode.GUIDE, result != -1 ? result : defaultId, guideId);

                }
            }
        }.execute();
    }

    /**
     * Shows an options dialog with the localized text stored for itemId under LANGUAGE.zcode,
     * falling back to LANGUAGEDEFAULT.zcode when the first one is blank. No loading message is
     * posted for this lookup.
     */
    private static void showLanguageText(final BaseFragment3 fragment, final int itemId) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void[] params) {
                    return loadLanguageText();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!fragment.isFinishing()) {
                    ActivityLauncher.showFragmentDialogWithOptions(
                    fragment.getChildFragmentManager(), result, itemId+"", false, 100, true);
                }
            }

            private String loadLanguageText(){
                String text=null;
                try {
                    DatabaseManager dbHelper = fragment.getDbHelper();
                    text = Article.loadLocalizedText(dbHelper, itemId, "LANGUAGE.zcode");
                    if(StringUtils.isBlank(text)){
                        text = Article.loadLocalizedText(dbHelper, itemId, "LANGUAGEDEFAULT.zcode");
                    }
                } catch (Exception error) {
                    // A failed lookup is logged, and the dialog is still shown, with null text.
                    AppUtils.logError(error, false);
                    text = null;
                }
                return text;
            }
        }.execute();
    }

    /**
     * accessibilityLabel goes to the dialogs and tasks that take a label. actionId identifies the
     * record for ancillary actions and UrlOpenTask. id drives the fallback switch and serves as
     * the default guide for tag links. Exactly one branch runs per call.
     */
    public static void dispatchAction(BaseFragment3 fragment, int id,
                                     String accessibilityLabel, String action, int actionId) {
        if("ancillary_article_category".equalsIgnoreCase(action)){
            showLanguageText(fragment, actionId);

        }else if("ancillary_article_list".equalsIgnoreCase(action)){
            ActivityLauncher.showDialogWithIntent(
                 fragment.getChildFragmentManager(), accessibilityLabel, "" + actionId,null, 100);

        }else if("ancillary_article".equalsIgnoreCase(action)){
            (new ArticleLoadTask(actionId, fragment, accessibilityLabel)).execute();

        }else if("QR_CODE_SCANNER".equalsIgnoreCase(action)){
            // The scan result comes back to this fragment's onActivityResult under request code
            // 844, so the handler there must check for that same code.
            Activity activity = fragment.getActivity();
            Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            fragment.startActivityForResult(intent, 844);

        }else {
            // The remaining string actions are tested in this order: GEOFENCE, ZANCILLARY,
            // anything containing ###, then coupon. ZANCILLARY gives actionId to UrlOpenTask as
            // the item to look up and id as its fallback guide.
            if("GEOFENCE".equalsIgnoreCase(action)){
                GeofenceSettingsFragment.newInstance(fragment.getChildFragmentManager());

            }else if("ZANCILLARY".equalsIgnoreCase(action)){
                (new UrlOpenTask(fragment, actionId, id)).execute();

            }else if(!StringUtils.isBlank(action) && action.toLowerCase().contains("###")){
                // The action has the form prefix###number. For example, tag###42 opens guide 42
                // with id as the default, and article###42 opens article 42. Prefixes are matched
                // with startsWith, so tags###42 also counts as a tag, and other prefixes do
                // nothing. Only the text after the first ### is used, and it must parse as an
                // integer.
                String[] parts = action.split("###");
                int itemId = Integer.valueOf(parts[1]).intValue();
                if(parts[0].toLowerCase().startsWith("tag")) {
                    openGuide(fragment, itemId, id);

                }else if(parts[0].toLowerCase().startsWith("article")) {
                   openArticle(fragment, itemId);
                }
            }else if("coupon".equalsIgnoreCase(action)){
                (new GuideRefreshTask(fragment, id)).execute();

            }else{
                // No string action matched, so the numeric id picks the action. Id 900013 and
                // unlisted ids of zero or below do nothing.
                AppPreferences prefs = AppPreferences.getInstance(fragment.getActivity().getApplicationContext());
                switch (id){
                    case -5:
                        CurrencyConverterFragment.newInstance(fragment.getActivity().getSupportFragmentManager());
                        break;

                    case 900003:
                    case 900012:
                        showLanguageText(fragment,  actionId);

                        break;

                    case 900013:
                        break;

                    case 900014:
                        // Returns at once when canProceed is false, and after resetState when a
                        // download is still running, showing a wait message instead.
                        if (!fragment.canProceed()) return;

                        fragment.resetState();

                        if (((BaseMtripActivity)fragment.getActivity()).isDownloadInProgress()) {
                            ((BaseMtripActivity)fragment.getActivity()).showInfo(R.string
                                    .Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
                            return;
                        }

                        AppSettings.getInstance(fragment.getActivity()
                                .getApplicationContext());

                        // Stores -1 under the last-pop-up key for the current city. As in the
                        // other branches, AppSettings.getInstance is called before AppSettings
                        // values are read.
                        prefs.setLong("KY_LAST_POP_UP_DISPLAY_" + AppSettings.getCity(), -1L);

                        if (fragment != null && !fragment.isFinishing()) {
                            // With GPS enabled, a missing network shows dialog 7 with the settings
                            // label and a try-again button, and otherwise the layer dialog opens.
                            // When ensureGpsEnabled is false, nothing more happens.
                            if(((BaseMtripActivity)fragment.getActivity()).ensureGpsEnabled()){
                                if (!AppUtils.isNetworkAvailable(fragment.getActivity()
                                        .getApplicationContext())) {
                                    BaseDialogFragment.showDialog(fragment.getActivity().getSupportFragmentManager(),
                                            ViewUtils.getSettingsLabel(fragment.getActivity().getApplicationContext()),
                                            fragment.getString(R.string.try_again),
                                            fragment.getString(R.string.You_are_not_connected_to_the_Internet),
                                            fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__),
                                            7);
                                }else{
                                    ActivityLauncher.showLayerDialog(fragment);
                                }
                            }
                        }
                        break;

                    // Opens the booking page only when requireNetwork passes. It returns rather
                    // than breaking, which has the same effect because nothing follows the switch.
                    case 900008:
                        if(((BaseMtripActivity)fragment.getActivity())
                                .requireNetwork(R.string.No_network_is_detected)){
                            ActivityLauncher.openBookingPage(-1, (BaseMtripActivity)fragment.getActivity(),
                                "https://m.booking.com/index.html?aid=", "", -1);
                        }
                        return ;

                    // Launches the companion guides app when it is installed, opens its store page
                    // when it is not but the device is online, and starts ArticleShareTask with
                    // the label otherwise.
                    case 900007:
                        if(AppUtils.isAppInstalled("com.velbevik.guides", fragment.getActivity().getApplicationContext())){
                            AppUtils.launchApp("com.velbevik.guides", fragment.getActivity(), false);

                        }else if(AppUtils.isNetworkAvailable(fragment.getActivity().getApplicationContext())) {
                            ActivityLauncher.openUrlInBrowser("market://details?id=com.velbevik.guides",
                                    (BaseMtripActivity) fragment.getActivity());

                        }else{
                            (new ArticleShareTask(fragment, accessibilityLabel)).execute();
                        }
                        break;

                     case 900009:
                         Context context = fragment.getActivity().getApplicationContext();
                         AppSettings.getInstance(context);
                         fragment.setCityName(AppSettings.getCityName(context));
                        break;

                    case 900006:
                        ((BaseMtripActivity)fragment.getActivity()).getApplicationContext();
                        SubjectListDialog.showDialog(fragment.getChildFragmentManager());
                        break;

                    default:
                        // Positive ids open a guide, except 900001, which opens favorites and
                        // returns before any preference is read.
                        if(id > 0){
                            Context ctx = (Context)fragment.getActivity().getApplicationContext();
                            if(id==900001) {
                                GuideLauncher.openFavorites(fragment.getActivity());
                                return ;
                            }

                            AppSettings.getInstance(ctx);
                            // Both date keys are scoped by id and current city, so one id keeps
                            // separate dates for each city.
                            String key = "optComp_new_startdate_1000_" + id
                                    +"_"+ AppSettings.getCity();
                            AppSettings.getInstance(ctx);
                            String key2 = "optComp_new_enddate_1000_" + id
                                    +"_"+ AppSettings.getCity();
                            long date = prefs.getLong(key, -1L);
                            long date2 = prefs.getLong(key2,  -1L);

                            // When either date is set and the start of today's range is after the
                            // stored start date, both keys are removed before the guide opens. If
                            // only the end date is set, date is -1, and new Date(-1) is one
                            // millisecond before the epoch, so today is after it and both keys are
                            // removed.
                            if((date != -1 || date2 != -1)){
                                Date today = GuideUtils.getTodayRange()[0];
                                if(today.after(new Date(date))){
                                    prefs.removeKey(key);
                                    prefs.removeKey(key2);
                                }
                            }

                            GuideLauncher.openGuide(id, fragment.getActivity());
                        }
                }
            }
        }
    }


    /**
     * Loads the ZARTICLE record for itemId, builds AboutContent from it, and opens a web view for
     * result only when the title is not blank. A failed load is logged, and the loading message is
     * hidden without opening anything.
     */
    static void openArticle(final BaseFragment3 fragment, final int itemId) {
        new AsyncTask<Void, Void, AboutContent>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity)fragment.getActivity()).postEmptyMessage(95);

            }

            @Override
            protected AboutContent doInBackground(Void[] params) {
                return loadArticleContent();
            }

            @Override
            protected void onPostExecute(AboutContent result) {
                super.onPostExecute(result);
                if (!fragment.isFinishing()) {
                    fragment.hideLoading();
                    if(result != null && !StringUtils.isBlank(result.title)) {
                        // The description goes in the slot where GuideStatusTask passes the page
                        // HTML and the title in the next one, with the graphics directory as file
                        // base and -1 as the last argument.
                        ActivityLauncher.openWebViewForResult((Activity) fragment.getActivity(), result.description,
                                result.title, "file://" + AppPaths.getInstance(fragment
                                        .getActivity()
                                        .getApplicationContext()).getGraphicsPath(), -1);
                    }
                }
            }

            private AboutContent loadArticleContent(){
                try {
                    return AboutContent.fromRecord(fragment.getDbHelper().findRecord(itemId, "ZARTICLE"),
                            fragment.getDbHelper());

                }catch (Exception error){
                    AppUtils.logError(error, false);
                }
                return null;
            }
        }.execute();
    }
}
