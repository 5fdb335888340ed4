/*
 * Builds a start screen with a header logo, a welcome line and a countdown to the next trip, and
 * refreshes them as the trip list changes. startBackgroundServices inflates the layout, hides the
 * optional views, sizes the logo and calls loadWelcome. loadWelcome reads the user account, the
 * current group and the days until the next trip off the main thread, then shows only the parts
 * that have values. The trip callbacks either rerun loadWelcome without the picture or hide the
 * countdown.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.setting.AppSettingsDialog;
import com.velbevik.view.fragment.setting.SettingsFragment;
import com.velbevik.view.fragment.travel.TravelTripsFragment;
import com.velbevik.view.travel.link.AffiliateLink;
import com.velbevik.view.web.WebViewDialog;

import java.io.File;

public class GuideLoadVoyageActivity extends BaseMtripActivity implements SettingsFragment.SettingsListener, TravelTripsFragment.LoadListener {
    /**
     * These view references are filled in startBackgroundServices and set to null in onDestroy;
     * the trip callbacks and the async result read them with a null check, since they can run
     * after teardown.
     */
    private ImageView logoView;
    private TextView bookButton;
    private TextView welcomeView;
    private TextView timeLeftView;

    @Override
    public final void onBackRequested() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logoView = null;
        bookButton = null;
        welcomeView = null;
        timeLeftView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the stored "LAST_TIM_POPUP" entry each time the activity is created, including
        // when it is recreated.
        preferences.remove("LAST_TIM_POPUP");
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        setContentView(R.layout.guide_load_voyage_activity);

        AnalyticsEvents.logActivityView("Load travel");

        findViewById(R.id.settingTv).setOnClickListener(new SettingsClickListener(this));

        logoView = (ImageView) findViewById(R.id.hearderLogoIV);
        bookButton = (TextView) findViewById(R.id.bookAFlightBTN);

        // The book button, welcome line and countdown start hidden; the async result or the check
        // further down reveals each one only when there is something to show.
        bookButton.setVisibility(View.GONE);

        welcomeView = (TextView) findViewById(R.id.welcome_user_tv);
        timeLeftView = (TextView) findViewById(R.id.time_left_before_dep_tv);

        welcomeView.setVisibility(View.GONE);
        timeLeftView.setVisibility(View.GONE);

        Context applicationContext = getApplicationContext();

        // The logo height is the larger of a quarter of the screen height and 150 dp in pixels, so
        // a 1920 px tall screen gives at least 480 px; the width is half the screen width, e.g.
        // 540 px on a 1080 px wide screen.
        logoView.getLayoutParams().height = Math.max(
                (int) (AppPreferences.getInstance(applicationContext).screenHeight * 0.25),
                AppUtils.dpToPx(150, getResources().getDisplayMetrics()));
        logoView.getLayoutParams().width = AppPreferences.getInstance(applicationContext).screenWidth / 2;

        // Only this first load asks for the picture; reloads from the trip callbacks pass false
        // and leave the logo as it is.
        loadWelcome(true);

        if (!StringUtils.isEmpty("null")) {
            bookButton.setVisibility(View.VISIBLE);
            bookButton.setOnClickListener(new BookClickListener(this));
        }
    }


    /**
     * Runs loadVoyageInfo on a background thread and applies its result on the main thread; each
     * call starts a new task, so reloads can overlap and whichever finishes last sets the views.
     */
    private void loadWelcome(final boolean withPicture) {

        new AsyncTask<Void, Void, AffiliateLink>() {
            @Override
            protected AffiliateLink doInBackground(Void... params) {
                return loadVoyageInfo();
            }

            @Override
            protected void onPostExecute(AffiliateLink info) {
                super.onPostExecute(info);

                // The result is dropped once the activity is finishing or its views are cleared,
                // so no view is touched after teardown starts.
                if (isFinishing() || welcomeView == null || timeLeftView == null)
                    return;

                if (info != null) {
                    // title is only filled when withPicture is true, so without the picture flag
                    // the logo keeps whatever it showed before.
                    if(withPicture) {
                        ImageView logo = logoView;
                        // title carries the cached logo file name and affiliateId the remote
                        // source, both set in loadVoyageInfo; the loader gets the graphics
                        // directory to find or store that file.
                        if (!StringUtils.isEmpty(info.title) && logo != null) {
                            logo.setVisibility(View.VISIBLE);

                            ImageLoader.loadUrl(info.title, info.affiliateId, logo, AppPaths.getInstance(getApplicationContext()).getGraphicsDir());
                        }
                    }

                    if (!StringUtils.isEmpty(info.url)) {
                        welcomeView.setVisibility(View.VISIBLE);
                        // url holds the account's imageUrl value, which is formatted into the
                        // welcome string.
                        welcomeView.setText(getString(R.string.Welcome_STRING__, info.url));
                    } else {
                        welcomeView.setVisibility(View.GONE);
                    }

                    // affiliateSubId holds the finished countdown text, which is set only when the
                    // next trip is at least one day away.
                    if (!StringUtils.isEmpty(info.affiliateSubId)) {
                        timeLeftView.setText(info.affiliateSubId);
                        timeLeftView.setVisibility(View.VISIBLE);
                    } else {
                        timeLeftView.setVisibility(View.GONE);
                    }
                }
            }

            // Uses an AffiliateLink as a plain carrier: url from the user account, title and
            // affiliateId from the current group's logo, and affiliateSubId from the days left.
            // Any exception is logged and the partly filled object is still returned, so fields
            // set before the failure are still shown.
            private AffiliateLink loadVoyageInfo() {
                AffiliateLink info = new AffiliateLink();

                try {
                    DatabaseManager tables = DatabaseManager.getInstance(getApplicationContext());

                    info.url = getUserManager().getUserAccount(tables.context).imageUrl;

                    if (withPicture) {
                        GroupInfo groupInfo = GroupInfo.loadCurrent(tables);
                        if (groupInfo != null) {
                            // The logo is kept as picture_app_logo_img_<shareId>.png in the
                            // graphics directory, e.g. shareId 42 gives
                            // picture_app_logo_img_42.png. The logo fields are set when that file
                            // already exists or a pictureBig source is present.
                            File logoF = new File(AppPaths.getInstance(tables.context).getGraphicsDir() + "/picture_app_logo_img_" + groupInfo.shareId + ".png");
                            if (logoF.exists() || !StringUtils.isEmpty(groupInfo.pictureBig)) {
                                String logoSource = groupInfo.pictureBig;

                                info.title = "picture_app_logo_img_" + groupInfo.shareId + ".png";
                                info.affiliateId = logoSource;
                            }
                        }
                    }

                    // Zero or a negative count leaves affiliateSubId null, which hides the
                    // countdown; a count of 3 gives the string formatted with "3".
                    int x = VoyageQueries.getDaysUntilNextStart(DatabaseManager.getInstance(getApplicationContext()));
                    if (x > 0)
                        info.affiliateSubId = getString(R.string.Your_next_trip_starts_in_STRING_days, String.valueOf(x));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

                return info;
            }
        }.execute();
    }

    /**
     * Opens the settings dialog through this activity's support fragment manager.
     */
    static void showSettings(GuideLoadVoyageActivity activity) {
        AppSettingsDialog.showSettings(activity.getSupportFragmentManager());
    }

    static void showBooking(GuideLoadVoyageActivity activity) {
        WebViewDialog.show(activity.getSupportFragmentManager(), -1, "null");
    }

    @Override
    public final void onLocationResult(int requestingActivity, int resultCode, Location locationResult) {

    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }

    /**
     * Relabels the book button and reloads the welcome line and countdown without the picture. It
     * then passes the update on to the fragment placed in guideLoadVoyageRoot, when one is there.
     */
    @Override
    public final void onTripUpdated() {
        if (bookButton != null)
            bookButton.setText(R.string.Book_a_new_trip);

        loadWelcome(false);

        SettingsFragment.SettingsListener skl = (SettingsFragment.SettingsListener) getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot);
        if (skl != null)
            skl.onTripUpdated();
    }

    @Override
    public final void onTripsLoaded() {
        loadWelcome(false);
    }

    /**
     * Only hides the countdown; the welcome line and logo stay as they are until the next reload.
     */
    @Override
    public final void onTripsReset() {
        if (isFinishing())
            return;

        if (timeLeftView != null)
            timeLeftView.setVisibility(View.GONE);
    }
}
