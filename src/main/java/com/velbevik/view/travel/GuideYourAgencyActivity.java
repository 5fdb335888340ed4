/*
 * Shows the current group's details: its name, a joined address, a logo, contact rows and an HTML
 * description. startBackgroundServices sets the layout and loads the GroupInfo on a background
 * thread. onPostExecute then fills the views, hides each contact row or section whose value is
 * empty, and wires the rest to listeners that hold the activity and the group. The description
 * goes into a WebView built in code and added to a container, and onDestroy destroys that WebView
 * and empties the container. Links tapped inside it are handed to openUrl or to PDF handling by
 * AgencyWebViewClient, so they do not load in place.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.AboutContent;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;

import java.io.File;

public class GuideYourAgencyActivity extends BaseMtripActivity {
    /**
     * webView and webViewContainer stay null unless the group has a description, so onDestroy
     * checks both before tearing them down.
     */
    protected WebView webView;
    private LinearLayout webViewContainer;

    @Override
    public final void onBackRequested() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // destroy releases the WebView's resources; the container is then emptied and both fields
        // are nulled, so later code sees them as gone.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
            webViewContainer = null;
        }
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        setContentView(R.layout.guide_your_agency_activity);

        AnalyticsEvents.logActivityView("Message-agency");

        // The info button is wired straight away, whether or not the group loads.
        findViewById(R.id.infoIB).setOnClickListener(new AboutClickListener(this));

        new AsyncTask<Void, Void, GroupInfo>() {
            @Override
            protected GroupInfo doInBackground(Void... params) {
                return loadAgency();
            }

            @Override
            protected void onPostExecute(GroupInfo groupInfo) {
                super.onPostExecute(groupInfo);

                // A null group, from an empty lookup or a failure logged in loadAgency, leaves the
                // layout as inflated with nothing filled in; the same happens when the activity is
                // already finishing.
                if (groupInfo == null || isFinishing())
                    return;

                Context applicationContext = getApplicationContext();

                TextView titleV = (TextView) findViewById(R.id.titleTV);
                titleV.setText(groupInfo.name);

                String strAgence = "";

                // Parts are joined in the order address1, address2, city, country, zip, and empty
                // ones are skipped; e.g. "Main St", "", "Oslo", "Norway", "0150" gives "Main St,
                // Oslo, Norway, 0150".
                strAgence = joinWithComma(groupInfo.address1, strAgence);
                strAgence = joinWithComma(groupInfo.address2, strAgence);
                strAgence = joinWithComma(groupInfo.city, strAgence);
                strAgence = joinWithComma(groupInfo.country, strAgence);
                strAgence = joinWithComma(groupInfo.zip, strAgence);

                ImageView headerLogoIV = (ImageView) findViewById(R.id.hearderLogoIV);
                headerLogoIV.getLayoutParams().width = AppPreferences.getInstance(applicationContext).screenWidth / 2;

                TextView addressView = ((TextView) findViewById(R.id.addressTV));
                addressView.setText(strAgence);
                File logoF = new File(AppPaths.getInstance(applicationContext).getGraphicsDir() + "/picture_app_logo_img_" + groupInfo.shareId + ".png");

                // The loader runs when the cached file exists or a remote source is known, but the
                // view is then hidden whenever pictureBig is empty, so the logo stays visible only
                // when pictureBig has a value.
                if (logoF.exists() || !StringUtils.isEmpty(groupInfo.pictureBig)) {
                    String logoSource = groupInfo.pictureBig;

                    ImageLoader.loadUrl("picture_app_logo_img_" + groupInfo.shareId + ".png",
                            logoSource,
                            headerLogoIV,
                            AppPaths.getInstance(applicationContext).getGraphicsDir());

                    if (StringUtils.isEmpty(groupInfo.pictureBig))
                        headerLogoIV.setVisibility(View.GONE);
                } else {
                    headerLogoIV.setVisibility(View.GONE);
                }

                // Each contact row below is hidden when its field is empty; otherwise its listener
                // receives this activity and this groupInfo, so taps use the values loaded here.
                if (StringUtils.isEmpty(groupInfo.phone))
                    findViewById(R.id.phoneITV).setVisibility(View.GONE);
                else
                    findViewById(R.id.phoneITV).setOnClickListener(new PhoneClickListener(GuideYourAgencyActivity.this, groupInfo));

                if (StringUtils.isEmpty(groupInfo.email))
                    findViewById(R.id.mailITV).setVisibility(View.GONE);
                else
                    findViewById(R.id.mailITV).setOnClickListener(new MailClickListener(GuideYourAgencyActivity.this, groupInfo));

                if (StringUtils.isEmpty(groupInfo.website))
                    findViewById(R.id.websiteITV).setVisibility(View.GONE);
                else
                    findViewById(R.id.websiteITV).setOnClickListener(new WebsiteClickListener(GuideYourAgencyActivity.this, groupInfo));

                if (StringUtils.isEmpty(groupInfo.twitterPage))
                    findViewById(R.id.twitterITV).setVisibility(View.GONE);
                else
                    findViewById(R.id.twitterITV).setOnClickListener(new TwitterClickListener(GuideYourAgencyActivity.this, groupInfo));

                if (StringUtils.isEmpty(groupInfo.facebookPage))
                    findViewById(R.id.facebookITV).setVisibility(View.GONE);
                else
                    findViewById(R.id.facebookITV).setOnClickListener(new FacebookClickListener(GuideYourAgencyActivity.this, groupInfo));

                if (StringUtils.isEmpty(groupInfo.description))
                    findViewById(R.id.groupInfoLL).setVisibility(View.GONE);
                else {
                    webViewContainer = (LinearLayout) findViewById(R.id.webviewLL);
                    webView = new WebView(GuideYourAgencyActivity.this);
                    WebSettings webSettings = webView.getSettings();

                    // The page is fitted to the screen width with pinch zoom but no on-screen zoom
                    // buttons, and JavaScript runs in it.
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setJavaScriptEnabled(true);

                    webView.setWebViewClient(new AgencyWebViewClient(GuideYourAgencyActivity.this));

                    // Uppercase <BR> tags become <br> before GuideUtils prepares the HTML; the
                    // base URL is null, and about:blank is the history URL recorded for the data
                    // load.
                    webView.loadDataWithBaseURL(null, GuideUtils.prepareHtmlContent(applicationContext, groupInfo.description.replaceAll("<BR>", "<br>"), "", GuideYourAgencyActivity.this, false), "text/html", "UTF-8", "about:blank");

                    webViewContainer.addView(webView);
                }
            }

            private GroupInfo loadAgency() {
                try {
                    DatabaseManager database = DatabaseManager.getInstance(getApplicationContext());
                    return GroupInfo.loadCurrent(database);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Appends prop to out with a ", " separator only when both are non-empty; an empty prop
     * returns out unchanged, and an empty out returns prop alone. The value comes first in the
     * arguments and the accumulated string second.
     */
    private static String joinWithComma(String prop, String out) {
        if (!StringUtils.isEmpty(prop)) {
            if (!StringUtils.isEmpty(out))
                out += ", ";

            out += prop;
        }

        return out;
    }

    static void showAbout(GuideYourAgencyActivity activity) {
        Context applicationContext = activity.getApplicationContext();
        ActivityLauncher.openHtmlPage(activity, AboutContent.getHtml(DatabaseManager.getInstance(activity.getApplicationContext()), 6),
                activity.getString(R.string.About), "file://" + AppPaths.getInstance(applicationContext).getFilesDir(), false, true);
    }

    static void dialPhone(GuideYourAgencyActivity activity, GroupInfo groupInfo) {
        // A null phone returns without dialing; any exception, such as no app handling the dial
        // intent, is logged and not rethrown.
        try {
            String phone = groupInfo.phone;
            if (phone == null)
                return;

            // drop the part written in parentheses before dialing
            int indexOf = phone.indexOf("(");
            int lastIndexOf = phone.lastIndexOf(")");
            // Everything from the first "(" to the last ")" is cut as one span. For "+47 (0) 22 33
            // 44 55", indexOf is 4 and lastIndexOf 6 becomes 7 to include ")", so "(0)" is
            // removed; stripping the spaces then gives "+4722334455".
            if (indexOf != -1 && lastIndexOf != -1) {
                lastIndexOf++;
                phone = phone.replace(phone.subSequence(indexOf, lastIndexOf), "");
            }
            activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone.replace(" ", ""))));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    static void sendMail(GuideYourAgencyActivity activity, GroupInfo groupInfo) {
        // The mail target is the email prefixed with "mailto: " and is passed to
        // AppUtils.openMailTo.
        AppUtils.openMailTo("mailto: " + groupInfo.email, activity, -1);
    }

    static void openWebsite(GuideYourAgencyActivity activity, GroupInfo groupInfo) {
        try {
            // Only a non-empty website is opened through openUrl, and any exception on the way is
            // logged.
            if (groupInfo.website != null && groupInfo.website.length() > 0) {
                if (Uri.parse(groupInfo.website) != null)
                    activity.openUrl(groupInfo.website);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public final void onLocationResult(int requestingActivity, int resultCode, Location locationResult) {

    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }

    /**
     * Holds the activity and group captured when the rows were bound; a tap opens a non-empty
     * twitterPage through openUrl and logs any exception.
     */
    static final class TwitterClickListener implements View.OnClickListener {
        final GuideYourAgencyActivity activity;
        final GroupInfo groupInfo;

        TwitterClickListener(GuideYourAgencyActivity activity, GroupInfo info) {
            this.activity = activity;
            this.groupInfo = info;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (!StringUtils.isEmpty(groupInfo.twitterPage)) {
                    Uri url = Uri.parse(groupInfo.twitterPage);
                    if (url != null)
                        activity.openUrl(groupInfo.twitterPage);

                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
    }

    /**
     * Works like the Twitter listener, but uses facebookPage and its own null and length check.
     */
    static final class FacebookClickListener implements View.OnClickListener {
        final GuideYourAgencyActivity activity;
        final GroupInfo groupInfo;

        FacebookClickListener(GuideYourAgencyActivity activity, GroupInfo info) {
            this.activity = activity;
            this.groupInfo = info;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (groupInfo.facebookPage != null && groupInfo.facebookPage.length() > 0) {
                    Uri url = Uri.parse(groupInfo.facebookPage);
                    if (url != null)
                        activity.openUrl(groupInfo.facebookPage);
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
    }

    static final class AgencyWebViewClient extends WebViewClient {
        final GuideYourAgencyActivity activity;

        AgencyWebViewClient(GuideYourAgencyActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // PDF links go to PDF handling and other links to openUrl; both are claimed by
                // returning true, so the WebView does not load them.
                if (url != null && url.endsWith(".pdf")) {
                    GuideLauncher.openPdf(activity, url);
                    return true;
                } else if (url != null) {
                    Uri url2 = Uri.parse(url);
                    if (url2 != null) {
                        activity.openUrl(url);
                        return true;
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            // A null URL or a caught exception falls through to false, so the WebView handles that
            // load itself.
            return false;
        }
    }
}
