/*
 * Looks up the ancillary URL stored for an item in the background, rewrites a few known URLs, then
 * opens whatever the result points to. resolveUrl appends check-in and check-out dates from the
 * current itinerary to hotel search URLs. onPostExecute applies the locale rewrites first, then
 * dispatches by suffix or prefix to a PDF viewer, suggested itineraries, an external app or its
 * store page, the subject list, GuideLinkHandler for tag and article links, or the booking page
 * for any other non-blank URL.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;

import java.util.Calendar;
import java.util.Locale;

final class UrlOpenTask extends AsyncTask {
    private final BaseFragment3 fragment;
    private final int itemId;
    private final int actionId;

    /**
     * GuideLinkHandler.dispatchAction passes its actionId here as itemId, the record to look up,
     * and its id as actionId, the default guide for tag links.
     */
    UrlOpenTask(BaseFragment3 fragment, int itemId, int actionId) {
        super();
        this.fragment = fragment;
        this.itemId = itemId;
        this.actionId = actionId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragment.showProgress(95);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return resolveUrl();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (!fragment.isFinishing()) {
            fragment.hideLoading();
            String url = (String)result;

            // This marker is replaced by a fixed site address, with the language code appended as
            // a path segment when the locale is English or Portuguese.
            if(url.equalsIgnoreCase("mtrip://market_place_article_buenos_aires")){
                url="https://www.ba.tours/";
                Locale current = AppPreferences.getInstance(fragment.getActivity()
                        .getApplicationContext()).locale;
                if(current != null && ("en".equalsIgnoreCase(current.getLanguage())
                        || "pt".equalsIgnoreCase(current.getLanguage()))) {
                    url = "https://www.ba.tours//"+current.getLanguage();
                }
            }

            // Swaps the Spanish language parameter for the current locale's code, so French gives
            // lang=fr. A Spanish or null locale leaves the URL unchanged.
            if(url.startsWith("https://turismobuenosairesgob.cst.smartvel.com/index.html?lang=es")){
                Locale current = AppPreferences.getInstance(fragment.getActivity()
                        .getApplicationContext()).locale;
                if(current!=null && !"es".equalsIgnoreCase(current.getLanguage())) {
                    url =url.replace("lang=es", String.format("lang=%s", current.getLanguage()));
                }
            }

            // Checks run in this order, so a URL ending in .pdf opens as a PDF even if it also
            // starts with a later prefix. A blank URL passes every branch and opens nothing.
            if (url.endsWith(".pdf")) {
                GuideLauncher.openPdf((BaseMtripActivity)fragment.getActivity(), url);

            }else if(url.startsWith("mtrip://suggested_itineraries")){
                ActivityLauncher.openSuggestedItinerary((Context) fragment.getActivity());


            }else if(url.startsWith("luxeguides://")){
                try{
                    if(AppUtils.isAppInstalled("com.luxe.guides", fragment.getActivity().getApplicationContext())){
                        AppUtils.launchApp("com.luxe.guides", fragment.getActivity(), false);
                    }else{
                        ActivityLauncher.openUrlInBrowser("market://details?id=com.luxe.guides",
                                (BaseMtripActivity)fragment.getActivity());
                    }
                }catch (Exception error){
                    AppUtils.logError(error, false);
                }

            }else if(url.startsWith("mtrip://subjects?type=")){
                SubjectListDialog.showDialog(fragment
                        .getChildFragmentManager());

            }else if(url.startsWith("mtrip://tag/")){
                // The tag prefix is 12 characters long, so a tag link ending in 42 opens guide 42.
                // Everything after the prefix must be an integer.
                GuideLinkHandler.openGuide(fragment,
                        Integer.valueOf(url.substring(12)), actionId);

            }else if(url.startsWith("mtrip://article/")){
                // The article prefix is 16 characters long, so the rest of the URL is taken as the
                // article id.
                GuideLinkHandler.openArticle(fragment, Integer.valueOf(url.substring(16)));

            }else if(!StringUtils.isBlank(url)){
                ActivityLauncher.openBookingPage(-1, (BaseMtripActivity)fragment.getActivity(),
                        url,"", -1);
            }
        }
    }

    private String resolveUrl(){
        String result = "";
        // A null from the query makes startsWith throw, and the catch turns that, like any other
        // failure, into an empty string, so onPostExecute never receives null.
        try {
            result = AffiliateLinks.queryAncillaryUrl(fragment.getDbHelper(), itemId);
            if(result.startsWith("https://m.booking.com/searchresults")){
                Itinerary trip = Itinerary.getCurrent(fragment.getDbHelper());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(trip.getStartTime());
                // Day and month are not zero-padded, so a stay starting on day 5 of the third
                // month gives checkin_monthday=5 and a year-month ending in -3.
                String checkInDay = "" + cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based
                String checkInYearMonth = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1);
                cal.setTimeInMillis(trip.getEndTime());
                String checkOutDay = "" + cal.get(Calendar.DAY_OF_MONTH);
                String checkOutYearMonth = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1);

                if(!StringUtils.isBlank(checkInDay) && !StringUtils.isBlank(checkOutDay)
                        && !StringUtils.isBlank(checkInYearMonth) && !StringUtils.isBlank(checkOutYearMonth)){
                    result = result + "&checkin_monthday=" + checkInDay + "&checkin_year_month="
                            + checkInYearMonth + "&checkout_monthday=" + checkOutDay + "&checkout_year_month="
                            + checkOutYearMonth + "&do_availability_check=1&order=popularity";
                }
            }
        } catch (Exception error) {
            AppUtils.logError(error, false);
            result = "";
        }
        return result;
    }
}
