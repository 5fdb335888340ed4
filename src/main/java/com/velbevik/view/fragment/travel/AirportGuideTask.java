/*
 * Decides in the background whether an airport has guide articles, then shows or hides a layout
 * that opens them. doInBackground checks the airport's guide folder and counts its category-41
 * articles into a TravelItemState. onPostExecute reads that state on the main thread and binds the
 * click, and openGuide then shows a single article as HTML or a list dialog when there are
 * several. The airport, fragment and layout are fixed at construction and shared by all three
 * steps.
 */
package com.velbevik.view.fragment.travel;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.model.Article;
import com.velbevik.model.GuideCache;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.guide.AirportArticlesDialog;
import com.velbevik.view.fragment.travel.state.TravelItemState;

import java.util.ArrayList;

import org.json.JSONObject;

final class AirportGuideTask extends AsyncTask {
    final JSONObject airport;
    final FlightDetailFragment fragment;
    final View guideLayout;

    AirportGuideTask(FlightDetailFragment fragment, JSONObject airport, View guideLayout) {
        this.fragment = fragment;
        this.airport = airport;
        this.guideLayout = guideLayout;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        TravelItemState travelItemState = new TravelItemState();
        try {
            // A null airport, or one without an IATA code, marks the item unselected without
            // touching the database. The folder name is the code followed by "_airport", so "EBL"
            // gives "EBL_airport".
            if (airport != null && !StringUtils.isEmpty(airport.optString("iata"))) {
                String dir = airport.optString("iata") + "_airport";
                if (!GuideCache.exists(dir, fragment.getDbHelper())) {
                    travelItemState.selected = false;
                    return travelItemState;
                }
                // Only a folder with exactly one article stores it in info. With two or more, info
                // stays unset and a click falls through to the list dialog. With zero, selected is
                // not set here.
                ArrayList<Article> articles = Article.findByCategory(41, dir, fragment.getDbHelper());
                travelItemState.count = articles.size();
                if (travelItemState.count > 0) {
                    travelItemState.selected = true;
                    if (travelItemState.count == 1)
                        travelItemState.info = articles.get(0);
                }

            } else
                travelItemState.selected = false;

        } catch (Exception e) {
            AppUtils.logException(e, false);
            // A null result makes onPostExecute return early, so the layout keeps the visibility
            // it had before the task ran.
            return null;
        }
        return travelItemState;
    }

    @Override
    protected final void onPostExecute(Object o) {
        final TravelItemState state = (TravelItemState) o;
        super.onPostExecute(state);
        // The task can finish after the dialog is gone, so no view is touched once the activity is
        // finishing.
        if (fragment.isActivityFinishing() || state == null) return;
        if (state.selected) {
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGuide(state, airport);
                }
            });
        } else {
            guideLayout.setVisibility(View.GONE);
        }
    }

    private void openGuide(TravelItemState state, JSONObject airport) {
        // A set info means exactly one article was found, and it is shown directly. Newlines
        // become <br/> because the text is handed over as HTML, and the app's files folder is
        // passed as a file URL base.
        Article article = state.info;
        if (article != null) {
            FragmentActivity activity = fragment.getActivity();
            String content;
            String html;
            if (article != null && (content = article.content) != null)
                html = content.replace("\n", "<br/>");
            else
                html = null;
            ActivityLauncher.showHtml(activity, html, article != null ? article.title : "",
                    "file://" + AppPaths.getInstance(fragment.getActivity().getApplicationContext()).getFilesDir(), false, true);
            return;
        }
        // With several articles, the dialog receives the same folder name that doInBackground
        // searched.
        AirportArticlesDialog.show(fragment.getChildFragmentManager(), airport.optString("iata") + "_airport");
    }
}
