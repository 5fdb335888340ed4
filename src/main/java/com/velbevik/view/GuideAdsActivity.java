/*
 * Starts a background query for the advertised place and a ten-second timer together. When the
 * query finds no place the screen moves on at once; otherwise it waits for the timer or the user.
 * closeAds is the single exit: it cancels the timer, then finishes or opens the guide home
 * depending on KY_AUTO_CLOSE. Tapping the picture instead cancels the timer and opens the
 * advertised page, leaving this screen up.
 */
package com.velbevik.view;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.AdQueries;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;

/**
 * Advertising page shown at start-up, before the guide home, when the selected guide has an
 * "advertising" subject with a picture (VoyageQueries.getHomeFlags). It shows the advertised place
 * (picture and name); a tap opens its page. The download button prepares the guide data, and the
 * close button, like the 10 second timer, goes on to the guide home (or just closes when the
 * KY_AUTO_CLOSE extra is true).
 */
public class GuideAdsActivity extends BaseMtripActivity {

    /**
     * Made when the activity is, so it posts to the main looper and autoClose runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private final Runnable autoClose = new Runnable() {
        @Override
        public void run() {
            // Skips moving on once the screen is already closing.
            if (!isFinishing()) {
                closeAds();
            }
        }
    };

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.guide_ads_activity);
        AnalyticsEvents.logActivityView("ads");

        findViewById(R.id.downloadGuidesBtn).setOnClickListener(new GuideAdsClickListener(this));
        findViewById(R.id.closePub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAds();
            }
        });

        new AdLoader(this).execute();
        // 10000 ms, so the ad stays at most ten seconds unless the picture tap cancels this.
        handler.postDelayed(autoClose, 10000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending runnable so it, and the activity it refers to, are not kept until it
        // would fire.
        handler.removeCallbacks(autoClose);
        super.onDestroy();
    }

    private void closeAds() {
        // Removed first so a later timer tick cannot call closeAds again after a button already
        // did.
        handler.removeCallbacks(autoClose);
        if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
            finish();
        } else {
            ActivityLauncher.openGuideActivity(this);
        }
    }

    /**
     * Prepares the guide's offline data, then goes on to the guide home. Needs a connection.
     */
    static void downloadGuides(GuideAdsActivity activity) {
        // When offline, or already closing, nothing is started and the ad stays on screen.
        if (activity.isFinishing() || !activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        ActivityLauncher.prepareOfflineData(activity, false);
        activity.closeAds();
    }

    @Override
    public final void onBackRequested() {
        closeAds();
    }

    /**
     * Loads the advertised place of the selected guide: {id, name, home page, picture}, or null
     * when there is none.
     */
    static final class AdLoader extends AsyncTask<Void, Void, String[]> {

        /**
         * Held for the whole query; every use after the query first checks isFinishing.
         */
        private final GuideAdsActivity activity;

        AdLoader(GuideAdsActivity activity) {
            this.activity = activity;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            Cursor c = null;
            try {
                DatabaseManager db = DatabaseManager.getInstance(activity.getApplicationContext());
                // Joins the selected guide to its cities, their places and up to three picture
                // sources per place. The column from DatabaseManager.pictureColumn is aliased
                // ZA_ZPICTURE so the WHERE clause can require a non-empty picture. Only the first
                // matching row is taken.
                String sql = "SELECT ZPOI.ZIDMTRIP, ZPOI.ZNAME, ZPOI.ZHOMEPAGE, " + DatabaseManager.pictureColumn() + " AS ZA_ZPICTURE"
                        + " FROM zsubject left join zguide on zguide.zisselected=1 left join ZCITY CITY on zguide.zidmtrip=CITY.zguide"
                        + " left join zpoi on zpoi.zcity=city.zidmtrip " + AdQueries.subjectFilter("zsubject.zidmtrip")
                        + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip"
                        + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL"
                        + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE"
                        + " WHERE zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype=?"
                        + " AND ifnull(ZA_ZPICTURE, '') != '' LIMIT 1";
                // The single ? is bound to the subject type.
                c = db.rawQuery(sql, new String[]{"advertising"});
                if (c != null && c.moveToFirst()) {
                    // Indexes follow the SELECT order: 0 id, 1 name, 2 home page, 3 picture.
                    return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
                }
            } catch (Exception e) {
                // A failing query counts as no ad: null is returned and the screen moves on.
                AppUtils.logException(e, false);
            } finally {
                // Runs on every path, including the early return with a row.
                AppUtils.closeCursor(c);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] items) {
            super.onPostExecute(items);
            // The timer or a button may have closed the screen while the query ran.
            if (activity.isFinishing()) {
                return;
            }
            if (items == null) {
                // Nothing to advertise: go straight on.
                activity.closeAds();
                return;
            }
            ((TextView) activity.findViewById(R.id.adsTitleTV)).setText(items[1]);
            ImageView pictureView = (ImageView) activity.findViewById(R.id.adsIV);
            // items[3] is the picture column, loaded as a local image.
            ImageLoader.loadLocalImage(items[3], pictureView, false);
            // The listener keeps the row so openGuide can read the page address and title from it.
            pictureView.setOnClickListener(new GuideAdsItemClickListener(this, items));
        }

        /**
         * Opens the advertised page in the in-app web view (needs a connection).
         */
        static void openGuide(AdLoader loader, String[] items) {
            GuideAdsActivity activity = loader.activity;
            String url = items[2];
            // For a place without a home page the tap does nothing, and the timer keeps running.
            if (activity.isFinishing() || StringUtils.isEmpty(url)) {
                return;
            }
            // Stopped before the network check, so even when offline the screen then stays until
            // the user closes it.
            activity.handler.removeCallbacks(activity.autoClose);
            if (activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                ActivityLauncher.openInternalWebView(activity, false, items[1], url, true);
            }
        }
    }
}
