/*
 * Routes a tapped voyage menu item to the matching dialog, screen, in-app web view or external
 * app, choosing the branch from the item's url value or its predicate methods. The branches are
 * tested in a fixed order and only the first match runs, so a url that fits two tests always takes
 * the earlier one; any other url starting with http falls through to a templated in-app web view.
 * Work that needs the database, disk or network runs in anonymous AsyncTasks: doInBackground
 * gathers a value and onPostExecute, on the main thread, shows it. The chat branch may first get a
 * server token and sign into Firebase, and the explore-map branch runs checkLocation and then
 * checkArrival.
 */
package com.velbevik.view.editor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.location.LocationProvider;
import com.velbevik.net.HttpClientProvider;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.Currency2;
import com.velbevik.model.ShareSettings;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.sync.FileDownloader;
import com.velbevik.sync.SsoLauncher;
import com.velbevik.sync.VoyageApi;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.chat.ui.conversation.ConversationDialog;
import com.velbevik.view.fragment.channel.category.ChannelCategoryDialog;
import com.velbevik.view.fragment.dialog.AddTripItemDialog;
import com.velbevik.view.fragment.dialog.AncillaryServicesDialog;
import com.velbevik.view.fragment.dialog.ShareOptionsDialog;
import com.velbevik.view.fragment.document.DocumentListDialog;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.expense.ExpenseDialog;
import com.velbevik.view.fragment.contact.ContactDialog;
import com.velbevik.view.fragment.setting.ContactHelpDialog;
import com.velbevik.view.fragment.setting.AppSettingsDialog;
import com.velbevik.view.fragment.travel.NearestStopFinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most branches create anonymous AsyncTask subclasses that capture the activity, and the
 * annotation silences Android lint's StaticFieldLeak warning about such inner task classes.
 */
@SuppressLint("StaticFieldLeak")
public final class VoyageMenuActions
{
    /**
     * Entry point for a menu tap; it returns nothing and reports failures by logging them or by
     * showing a dialog on the activity. The caller must pass a non-null item with a non-null url,
     * because url is dereferenced by startsWith in several branches before any emptiness check.
     */
    public static void handleMenuItem(final BaseMtripActivity activity, final VoyageMenuItem item)
    {
        // A null activity ends the call at once, since every branch needs it for fragment
        // managers, contexts or launching.
        if (activity == null)
        {
            return;
        }

        if ("mtrip://chatsdk".equalsIgnoreCase(item.url))
        {
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // A token is needed when there is no Firebase user, the user is anonymous, or the uid
            // is empty; only a signed-in, non-anonymous user with a uid goes straight to the
            // conversation.
            final boolean needToken = user == null || user.isAnonymous() || StringUtils.isEmpty(user.getUid());

            if (!needToken)
            {
                ConversationDialog.show(activity.getSupportFragmentManager());
            } else
            {
                // OkHttp callback for the token request; when it succeeds, the response body is
                // used as a Firebase custom token.
                final Callback callback = new Callback()
                {
                    @Override
                    public final void onFailure(final Call call, final IOException e)
                    {
                        // Logs the failure without a crash report, then shows the exception
                        // message only if the activity is still alive, so a closed screen gets no
                        // dialog.
                        AppUtils.logError(e, false);

                        if (activity != null && !activity.isFinishing())
                        {
                            ActivityLauncher.showTextDialog(activity, e.getMessage());
                        }
                    }

                    @Override
                    public final void onResponse(final Call call, final Response response) throws IOException
                    {
                        // The whole response body is taken as the token; an empty body means no
                        // sign-in is attempted and the user sees nothing.
                        final String firebaseToken = HttpClientProvider.readBody(response);
                        // Sign-in completion goes to onFirebaseSignInComplete, which checks the
                        // activity again because it may have closed while the request and the
                        // sign-in ran.
                        final OnCompleteListener signInListener = task -> onFirebaseSignInComplete(activity, task);

                        if (!StringUtils.isEmpty(firebaseToken))
                        {
                            FirebaseAuth.getInstance().signInWithCustomToken(firebaseToken).addOnCompleteListener(signInListener);
                        }
                    }
                };

                // The application context is used for preferences and the request, so the request
                // does not hold the activity through this reference.
                final Context context = activity.getApplicationContext();
                try
                {
                    final ShareSettings share = AppPreferences.getInstance(context).getUserAccount(context);
                    final JSONObject targetHeaders = new JSONObject();

                    // The Authorization value is the Base64 of the account's share text encoded as
                    // UTF-8 bytes.
                    targetHeaders.put("Authorization", Base64Codec.encode(share.getShareText(context).getBytes("UTF-8")));
                    targetHeaders.put("Content-Type", "application/json");

                    // A GET with an empty body; the result arrives later through the callback
                    // above, not through this call.
                    HttpClient.requestAsync("https://api.guideapp.example/v1/travelers/firebase_auth_token", "", targetHeaders, "GET", callback, context);
                } catch (Exception e)
                {
                    // Any failure while reading the account or building the headers is logged and
                    // no request is sent, so the tap has no visible effect.
                    AppUtils.logError(e, false);
                    return;
                }
            }
        } else if ("mtrip://umbrella_sso".equalsIgnoreCase(item.url) || "mtrip://schiphol_umbrella_sso".equalsIgnoreCase(item.url))
        {
            // Both url variants lead to the same authenticated in-app web page; only the headers
            // differ from the chat branch.
            final Context context = activity.getApplicationContext();
            final HashMap<String, String> headerMap = new HashMap<>();

            try
            {
                final ShareSettings share = AppPreferences.getInstance(context).getUserAccount(context);

                // Here the Authorization header carries a "Basic " prefix in front of the same
                // Base64 account text.
                headerMap.put("Authorization", "Basic " +
                        Base64Codec.encode(share.getShareText(context).getBytes("UTF-8")));
                headerMap.put("Content-Type", "application/json");

                // The headers map goes with the web view request, so the page opens already
                // authenticated as the current account.
                ActivityLauncher.openInternalWebViewWithHeaders(activity, false, "", String.format("https://%s/v1/travelers/umbrella_sso_auth", "api.guideapp.example"), false, headerMap, true);
            } catch (Exception e)
            {
                // If the account or the encoding fails, the error is logged and no web view opens.
                AppUtils.logError(e, false);
                return;
            }
        } else if (item.isContact())
        {
            // The contact test comes after the chat and SSO url checks, so those urls never reach
            // the contact dialog.
            ContactDialog.show(activity.getSupportFragmentManager());
        } else if (item.url.startsWith("mtrip://chanel_category"))
        {
            if (!StringUtils.isEmpty(item.url))
            {
                try
                {
                    // Skips the prefix and the separator after it.
                    final String channelCategoryIdString = item.url.substring(24);
                    final int channelCategoryId = Integer.valueOf(channelCategoryIdString);

                    ChannelCategoryDialog.show(activity.getSupportFragmentManager(), channelCategoryId);
                } catch (Exception e)
                {
                    AppUtils.logError(e, false);
                    return;
                }
            }
        } else if ("mtrip://expense".equalsIgnoreCase(item.url))
        {
            ExpenseDialog.show(activity.getSupportFragmentManager());
        } else if ("mtrip://share_no_social_network".equalsIgnoreCase(item.url))
        {
            // The share dialog gets true for the no-social-network variant and false for the full
            // share below; the two branches differ only in that flag.
            ShareOptionsDialog.newInstance(activity.getSupportFragmentManager(), true);
        } else if ("mtrip://share".equalsIgnoreCase(item.url))
        {
            ShareOptionsDialog.newInstance(activity.getSupportFragmentManager(), false);
        } else if ("mtrip://and_doc".equalsIgnoreCase(item.url))
        {
            // Downloads the document if needed off the main thread, then picks a viewer on the
            // main thread from the file-type code that prepareDocument returns.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    return prepareDocument();
                }

                @Override
                protected final void onPostExecute(final Object pdfTypeObject)
                {
                    // The result is always an Integer, either a type code or -10 after a failure,
                    // so the cast and the comparisons below cannot meet null.
                    final Integer fileType = (Integer) pdfTypeObject;

                    super.onPostExecute(pdfTypeObject);

                    // Images, text files and, from API 21 on, PDF files are shown inside the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileType == 3 ||
                            fileType == 2 || fileType == 1 || fileType == 4)
                    {
                        // Codes 1, 2 and 4 always open the in-app viewer, and code 3 does so only
                        // on API 21 and above; the viewer gets the localized title, the remote
                        // url, the graphics directory and the document key.
                        DocumentViewerDialog.newInstance(activity.getSupportFragmentManager(), item.localize(activity.loadPreferences().locale.getLanguage()), item.documentUrl, AppPaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), item.documentKey);
                    } else
                    {
                        // The local path is the graphics directory plus the document key, built
                        // the same way as in prepareDocument so that both look at the same file.
                        final String filePath = AppPaths.getInstance(activity.getApplicationContext()).getGraphicsDir() + "/" + item.documentKey;

                        if (new File(filePath).exists())
                        {
                            try
                            {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                // AppUtils.getUriForFile supplies a content Uri, and the
                                // read-permission flag lets the outside viewer open it; the MIME
                                // type is taken from the remote url.
                                final Uri uri = AppUtils.getUriForFile(activity.getApplicationContext(), new File(filePath));

                                intent.setDataAndType(uri, AppUtils.getMimeType(item.documentUrl));
                                // FLAG_ACTIVITY_NO_HISTORY keeps the external viewer out of the
                                // back stack once the user leaves it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e)
                            {
                                // No viewer available then, use the browser.
                                ActivityLauncher.openUrlInBrowser(item.documentUrl, activity);
                            }
                        } else
                        {
                            // Open the document managed remotely instead of locally downloaded.
                            ActivityLauncher.openUrlInBrowser(item.documentUrl, activity);
                        }
                    }
                }

                // Runs on the background thread and returns a type code taken from the url's
                // ending. Example: "guide.pdf" gives 3, "notes.txt" gives 4, "map.jpg" gives 1 and
                // "plan.docx" gives 5. The checks are case-sensitive, so "MAP.JPG" also gives 5.
                // Code 2 is never produced here.
                private Integer prepareDocument()
                {
                    Integer fileType;

                    try
                    {
                        // Use ending of the url file to determine the file type.
                        if (item.documentUrl.endsWith("jpg"))
                            fileType = 1;
                        else if (item.documentUrl.endsWith("txt"))
                            fileType = 4;
                        else if (item.documentUrl.endsWith("pdf"))
                            fileType = 3;
                        else
                            fileType = 5;

                        // Download the file if it does not exists yet.
                        final String filePath = AppPaths.getInstance(activity.getApplicationContext()).getGraphicsDir() + "/" + item.documentKey;

                        // A download happens only when the file is missing and both the key and
                        // the url are non-empty; an empty key would otherwise make the path point
                        // at the directory itself.
                        if (!new File(filePath).exists() && !StringUtils.isEmpty(item.documentKey) && !StringUtils.isEmpty(item.documentUrl))
                        {
                            FileDownloader.download(item.documentUrl, filePath, activity.getApplicationContext());
                        }
                    } catch (Exception e)
                    {
                        AppUtils.logError(e, false);
                        // On any failure the code -10 matches no in-app case, so onPostExecute
                        // uses the external viewer or the browser.
                        fileType = -10;
                    }

                    return fileType;
                }

            }.execute();
        } else if ("mtrip://settings".equalsIgnoreCase(item.url))
        {
            AppSettingsDialog.showSettings(activity.getSupportFragmentManager());
        } else if ("mtrip://load_guides".equalsIgnoreCase(item.url))
        {
            // Checks in the background whether any voyage is stored, because a loaded guide lets
            // the load screen open offline.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    Boolean result;

                    try
                    {
                        final Context context = activity.getApplicationContext();
                        final DatabaseManager helper = DatabaseManager.getHelper(context);

                        result = VoyageQueries.hasAnyVoyage(helper);
                    } catch (Exception e)
                    {
                        // A database failure counts as no voyage, so the user is then asked for a
                        // connection rather than the screen opening anyway.
                        result = Boolean.FALSE;
                    }

                    return result;
                }

                @Override
                protected final void onPostExecute(final Object hasVoyageObject)
                {
                    final Boolean hasVoyage = (Boolean) hasVoyageObject;

                    super.onPostExecute(hasVoyageObject);

                    // Without a guide already loaded, a connection is required to download one.
                    if (hasVoyage || activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides))
                    {
                        // The screen opens when a voyage exists or when requireNetwork returns
                        // true for the offline message shown if not connected.
                        ActivityLauncher.openLoadVoyage(activity, false);
                    }
                }
            }.execute();
        } else if ("mtrip://agency_info".equalsIgnoreCase(item.url))
        {
            ActivityLauncher.openYourAgency(activity);
        } else if (item.isTourLeader())
        {
            // Fetches the tour-leader url in the background while a waiting dialog is up, then
            // opens it in the in-app web view.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    return fetchTourLeaderUrl();
                }

                @Override
                protected final void onPostExecute(final Object urlObject)
                {
                    final String url = (String) urlObject;

                    super.onPostExecute(url);

                    // The activity is checked again because the request may outlive the screen;
                    // the finally block takes the waiting dialog down even if opening the page
                    // throws.
                    if (activity != null && !activity.isFinishing())
                    {
                        try
                        {
                            // An empty url opens nothing, but the dialog is still dismissed in the
                            // finally block.
                            if (!StringUtils.isEmpty(url))
                            {
                                AnalyticsEvents.logActivityView("Tour-leader");
                                ActivityLauncher.openInternalWebView(activity, false, "", url, false);
                            }
                        } finally
                        {
                            WaitingDialog.dismiss(activity.getSupportFragmentManager());
                        }
                    }
                }

                @Override
                protected final void onPreExecute()
                {
                    super.onPreExecute();

                    // Without a network, requireNetwork shows the offline message and the waiting
                    // dialog is not shown.
                    if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))
                    {
                        return;
                    }

                    WaitingDialog.show(activity.getSupportFragmentManager(), 95);
                }

                private String fetchTourLeaderUrl()
                {
                    try
                    {
                        final Context context = activity.getApplicationContext();
                        final DatabaseManager helper = DatabaseManager.getHelper(context);
                        // The tracking response body is used directly as the url; a null response,
                        // an empty body or any exception makes the method return "".
                        final HttpResponse addChecklistResponse = VoyageApi.fetchTracking(activity.getApplicationContext());

                        if (addChecklistResponse != null && !StringUtils.isEmpty((String) addChecklistResponse.body))
                        {
                            return (String) addChecklistResponse.body;
                        }
                    } catch (Exception e)
                    {
                        AppUtils.logError(e, false);
                    }

                    return "";
                }
            }.execute();
        } else if (item.isSchipholSso())
        {
            // Asks the server for a single sign-on link for the username and url given in the
            // item's query string, then opens whatever link it ends up with in the in-app web
            // view.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    return fetchSchipholSsoUrl();
                }

                @Override
                protected final void onPostExecute(final Object urlObject)
                {
                    final String url = (String) urlObject;

                    super.onPostExecute(url);

                    if (activity != null && !activity.isFinishing())
                    {
                        try
                        {
                            AnalyticsEvents.logActivityView("Airport-sso");
                            // Unlike the tour-leader branch, there is no emptiness check, since
                            // fetchSchipholSsoUrl always returns a non-empty url.
                            ActivityLauncher.openInternalWebView(activity, false, "", url, false);
                        } finally
                        {
                            WaitingDialog.dismiss(activity.getSupportFragmentManager());
                        }
                    }
                }

                @Override
                protected final void onPreExecute()
                {
                    super.onPreExecute();

                    if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))
                    {
                        return;
                    }

                    WaitingDialog.show(activity.getSupportFragmentManager(), 95);
                }

                private String fetchSchipholSsoUrl()
                {
                    try
                    {
                        // The username and url values are read from the item's own url query
                        // string and are passed on unchanged to the SSO request.
                        final HashMap<String, String> queryMap = AppUtils.parseQuery(item.url);
                        final String username = queryMap.get("username");
                        final String defaultUrl = queryMap.get("url");
                        final HttpResponse addChecklistResponse = SsoLauncher.openSsoLogin(activity.getApplicationContext(), username, defaultUrl);

                        if (addChecklistResponse != null)
                        {
                            // The response body is parsed as JSON, and optString gives "" when
                            // sso_link is missing, which leads to the fallback below.
                            final JSONObject jsonObject = new JSONObject((String) addChecklistResponse.body);
                            final String ssoLink = jsonObject.optString("sso_link");

                            if (!StringUtils.isEmpty(ssoLink))
                            {
                                return ssoLink;
                            }
                        }

                        // With a null response or an empty link, the query's url value is added to
                        // the fixed base address.
                        return "https://www.airporttravel.example/" + queryMap.get("url");
                    } catch (Exception e)
                    {
                        AppUtils.logError(e, false);
                        // A JSON or network exception falls back to the bare base address, so a
                        // page always opens.
                        return "https://www.airporttravel.example/";
                    }
                }
            }.execute();
        } else if ("mtrip://schiphol_sti".equalsIgnoreCase(item.url))
        {
            // Same pattern as the SSO branch: fetch a partner link in the background while a
            // waiting dialog is up, then open it.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    return fetchSchipholStiUrl();
                }

                @Override
                protected final void onPostExecute(final Object urlObject)
                {
                    final String url = (String) urlObject;

                    super.onPostExecute(url);

                    if (activity != null && !activity.isFinishing())
                    {
                        try
                        {
                            AnalyticsEvents.logActivityView("Airport-sti");
                            ActivityLauncher.openInternalWebView(activity, false, "", url, false);
                        } finally
                        {
                            WaitingDialog.dismiss(activity.getSupportFragmentManager());
                        }
                    }
                }

                @Override
                protected final void onPreExecute()
                {
                    super.onPreExecute();

                    if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))
                    {
                        return;
                    }

                    WaitingDialog.show(activity.getSupportFragmentManager(), 95);
                }

                private String fetchSchipholStiUrl()
                {
                    try
                    {
                        final Context context = activity.getApplicationContext();
                        // The account's share text goes into the query string as the token
                        // parameter.
                        final String url = "https://links.guideapp.example/partner_sso?token=" + AppPreferences.getInstance(context).getUserAccount(context).getShareText(context);
                        final HttpResponse addChecklistResponse = HttpClient.request(url, null, context);
                        // A null response or a non-JSON body throws here; the catch logs it and
                        // the fixed login page below is returned.
                        final JSONObject jsonObject = new JSONObject((String) addChecklistResponse.body);
                        final String ssoLink = jsonObject.optString("sso_link");

                        if (!StringUtils.isEmpty(ssoLink))
                        {
                            return ssoLink;
                        }
                    } catch (Exception e)
                    {
                        AppUtils.logError(e, false);
                    }

                    // Falls back to the login page.
                    return "https://my.airporttravel.example/login";
                }
            }.execute();
        } else if ("mtrip://explore_map".equalsIgnoreCase(item.url))
        {
            // The explore map goes through the permission and location checks in checkLocation,
            // and only a known stop then starts navigation.
            checkLocation(activity);
        } else if (item.isAddVoyageItems())
        {
            // Adding trip items needs a connection; when offline, requireNetwork shows the message
            // and the dialog is not opened.
            if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))
            {
                return;
            }

            AddTripItemDialog.show(activity.getSupportFragmentManager());
        } else if (item.isLogin())
        {
            ViewUtils.checkLoginStatus(activity);
        } else if (item.isBookingOptions())
        {
            // The affiliate lookup gives either a JSONArray of services, a two-element String
            // array, or null; each shape is handled in onPostExecute.
            new AsyncTask<Void, Void, Object>()
            {
                @Override
                protected final Object doInBackground(final Void[] voids)
                {
                    return AffiliateLinks.fetchAffiliateLink(activity);
                }

                @Override
                protected final void onPostExecute(final Object data)
                {
                    super.onPostExecute(data);

                    // A null result or a closed activity shows nothing; any other result type is
                    // ignored as well.
                    if (data != null)
                    {
                        if (activity != null && !activity.isFinishing())
                        {
                            if (data instanceof JSONArray)
                            {
                                AncillaryServicesDialog.showAncillaryServices(activity.getSupportFragmentManager(), (JSONArray) data);
                            } else if (data instanceof String[])
                            {
                                final String[] url = (String[]) data;

                                // The first array element goes in the title position used by the
                                // other web view calls, and the second is the url.
                                ActivityLauncher.openInternalWebView(activity, false, url[0], url[1], false);
                            }
                        }
                    }
                }
            }.execute();
        } else if ("mtrip://elegantresorts_24help".equalsIgnoreCase(item.url))
        {
            ContactHelpDialog.showContactHelp(activity.getSupportFragmentManager());
        } else if (item.isConcur())
        {
            // Delegates to AppUtils.launchOrStore with a fixed package name.
            AppUtils.launchOrStore("com.concur.breeze", activity, false);
        } else if (item.url.startsWith("mtrip://deeplink"))
        {
            final HashMap<String, String> queryValues = AppUtils.parseQuery(item.url);

            if (!StringUtils.isEmpty(queryValues.get("ap")))
            {
                ActivityLauncher.openUrlExternal(queryValues.get("ap"), activity);
            }
        } else if (item.isGuideDocuments())
        {
            DocumentListDialog.newInstance(activity.getSupportFragmentManager());
        } else if (item.isAgency())
        {
            ActivityLauncher.openYourAgency(activity);
        } else if (item.isAboutTrip())
        {
            // Reads the main trip description in the background and opens the about screen only
            // when it is non-empty.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    return getTripDescription();
                }

                @Override
                protected final void onPostExecute(final Object descriptionObject)
                {
                    final String description = (String) descriptionObject;

                    super.onPostExecute(description);

                    if (activity != null && !activity.isFinishing())
                    {
                        if (!StringUtils.isEmpty(description))
                        {
                            ActivityLauncher.openAboutVoyage(activity, description, activity.getString(R.string.About_your_trip));
                        }
                    }
                }

                private String getTripDescription()
                {
                    String description;

                    try
                    {
                        final Context context = activity.getApplicationContext();
                        final DatabaseManager helper = DatabaseManager.getHelper(context);

                        description = VoyageQueries.getMainDescription(helper);
                    } catch (Exception e)
                    {
                        AppUtils.logError(e, false);
                        // A database failure gives an empty description, so the about screen does
                        // not open and the error is only logged.
                        description = "";
                    }

                    return description;
                }
            }.execute();
        } else if (!StringUtils.isEmpty(item.url) && item.url.startsWith("http"))
        {
            // Catch-all for web links: template variables in the url are filled in off the main
            // thread before it opens in the in-app web view with the localized title.
            new AsyncTask()
            {
                @Override
                protected final Object doInBackground(final Object[] voids)
                {
                    return buildUrl();
                }

                @Override
                protected final void onPostExecute(final Object urlObject)
                {
                    final String url = (String) urlObject;

                    super.onPostExecute(url);

                    ActivityLauncher.openInternalWebView(activity, false, item.localize(activity.loadPreferences().locale.getLanguage()), url, false);
                }

                private String buildUrl()
                {
                    try
                    {
                        boolean ftp = false;
                        String url = item.url;
                        String currency;

                        // The cached currency is loaded with the flag false; when there is none,
                        // an empty currency name goes into the template.
                        final Currency2 objCurrency = Currency2.loadCached(DatabaseManager.getHelper(activity.getApplicationContext()), ftp);

                        if (objCurrency != null) currency = objCurrency.name;
                        else currency = "";

                        // GuideUtils.replaceTemplateVariables gets the currency name and the main
                        // voyage identifier to fill into the url.
                        url = GuideUtils.replaceTemplateVariables(activity.getApplicationContext(), url, currency, VoyageQueries.getMainIdentifier(DatabaseManager.getHelper(activity.getApplicationContext())));

                        return url;
                    } catch (Exception e)
                    {
                        AppUtils.logError(e, false);
                    }

                    // When the template step fails, the raw item url is opened instead, so the
                    // link still works without substitutions.
                    final String url = item != null ? item.url : null;

                    return url;
                }
            }.execute();
        }
    }

    /**
     * Completion handler for the custom-token sign-in, called by Firebase on the main thread once
     * the task finishes. On success it subscribes to a messaging topic and opens the conversation.
     * On failure it shows the task's exception message, or a generic registration error when there
     * is no exception.
     */
    private static void onFirebaseSignInComplete(final BaseMtripActivity activity, final Task task)
    {
        if (activity == null || activity.isFinishing())
        {
            return;
        }

        if (task.isSuccessful())
        {
            final Context context = activity.getApplicationContext();
            final ShareSettings share = AppPreferences.getInstance(context).getUserAccount(context);

            if (share != null)
            {
                // The topic name is the account's rating field written as a decimal string; with
                // no stored account, the subscription is skipped but the conversation still opens.
                final int userId = share.rating;

                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(userId));
            }
            ConversationDialog.show(activity.getSupportFragmentManager());
            return;
        }

        final Exception exception = task.getException();

        if (exception != null)
        {
            ActivityLauncher.showTextDialog(activity, exception.getMessage());
            return;
        }

        activity.showErrorMessage(R.string.An_error_occurred_during__registration);
    }

    /**
     * Requests the location permission with request code 553, then acts on the returned code. Any
     * code other than the two handled below leads to the last known location, which either starts
     * the location service or goes on to checkArrival.
     */
    public static void checkLocation(final BaseMtripActivity activity)
    {
        final int locationPermission = activity.requestLocationPermission(true, 553);

        // For the code 1140 nothing happens here; the code 1149 shows a two-button dialog with id
        // 1445 that leads to the app settings.
        if (locationPermission == 1140)
        {
            // Nothing to do.
        } else if (locationPermission == 1149)
        {
            // Offer to open the app settings to turn on the location permission.
            ActivityLauncher.showMessageDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), activity.getString(R.string.Settings), activity.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name)), 1445, null);
        } else
        {
            // Obtain the shared Location.
            final Location location = LocationProvider.getInstance().getLastLocation();

            // Without a known location, start the location service.
            if (location == null)
            {
                // With no last location, the location service is started instead, and this call
                // does not check arrival.
                LocationService.startLocationService(activity, true, R.layout.voyage_menu_item_layout);
            } else
            {
                // checkArrival runs only when requireLocation returns false for the known
                // location.
                if (!activity.requireLocation(location))
                {
                    checkArrival(activity, DatabaseManager.getHelper(activity.getApplicationContext()), location.getLatitude(), location.getLongitude());
                }
            }
        }
    }

    /**
     * Finds the stop nearest the given coordinates in the background and starts that voyage, or
     * tells the user they have not arrived yet. The helper parameter is not used inside the task.
     */
    public static void checkArrival(final BaseMtripActivity activity, final DatabaseManager helper, final double latitude, final double longitude)
    {
        new AsyncTask<Void, Void, Object[]>()
        {
            @Override
            protected final Object[] doInBackground(final Void... params)
            {
                return fetchStop();
            }

            @Override
            protected final void onPostExecute(final Object[] itemAndExpeditionIds)
            {
                super.onPostExecute(itemAndExpeditionIds);

                // A null result means the lookup threw; the error is already logged and nothing is
                // shown.
                if (activity == null || activity.isFinishing() || (itemAndExpeditionIds == null))
                {
                    return;
                }

                // The first element is the stop id from NearestStopFinder as a string; an empty id
                // means no matching stop, which shows the not-arrived dialog.
                final String itemId = itemAndExpeditionIds[0].toString();

                if (!StringUtils.isEmpty(itemId))
                {
                    // The second element is always -1 from fetchStop, so Integer.valueOf("-1")
                    // passes -1 to NavigationHelper.startVoyage.
                    NavigationHelper.startVoyage(activity, itemId, Integer.valueOf(itemAndExpeditionIds[1].toString()));
                } else
                {
                    ActivityLauncher.showOneButtonDialog(activity, activity.getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__));
                }
            }

            private Object[] fetchStop()
            {
                try
                {
                    final Context context = activity.getApplicationContext();

                    // Packs the found stop id with a fixed -1 so that onPostExecute gets both
                    // values in one result.
                    return new Object[]{NearestStopFinder.find(context, latitude, longitude), -1};
                } catch (Exception e)
                {
                    AppUtils.logError(e, false);
                }

                // Reached only after an exception, and signals onPostExecute to do nothing.
                return null;
            }
        }.execute();
    }

}
