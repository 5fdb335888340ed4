/*
 * Shows the titles of a guide's airport articles in a dialog without a title, loading them in the
 * background, and opens a text dialog for the tapped article. show puts the guide directory into
 * the arguments, and Page reads it when building its view. Page keeps the loaded articles in the
 * same order as the list's titles, so a tapped position selects its article directly.
 */
package com.velbevik.view.fragment.guide;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Article;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.travel.TextInfoDialog;

import com.Kurdistan_tourism.guide.R;

import java.util.ArrayList;

/**
 * The articles of an airport guide (category 41 of the guide "<iata>_airport"); a tap shows the
 * article's text.
 */
public final class AirportArticlesDialog {

    private AirportArticlesDialog() {
    }

    /**
     * Each call adds a new Page under the class-name tag; nothing shown earlier under that tag is
     * removed.
     */
    public static void show(FragmentManager fm, String guideDir) {
        Page dialog = new Page();
        Bundle args = new Bundle();
        args.putString(Page.ARG_GUIDE, guideDir);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(fm, AirportArticlesDialog.class.getName());
    }

    /**
     * The dialog itself.
     */
    public static class Page extends DialogFragment {
        private static final String ARG_GUIDE = "guide_dir";

        /**
         * Starts empty and is replaced as a whole when the load finishes; it must stay in the same
         * order as the adapter's titles.
         */
        private ArrayList<Article> articles = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.airport_articles_dialog, container, false);
            final ListView listView = view.findViewById(R.id.articlesLV);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Builds HTML for TextInfoDialog: the title goes in an h2, line breaks in the
                    // content become <br/>, and any null is treated as empty. Example: title Gates
                    // and content "A\nB" give "<h2>Gates</h2>A<br/>B".
                    Article article = articles.get(position);
                    String content = article.content != null ? article.content.replace("\n", "<br/>") : "";
                    TextInfoDialog.show(getChildFragmentManager(), "<h2>" + (article.title != null ? article.title : "") + "</h2>" + content);
                }
            });

            // guideDir stays null when the dialog has no arguments and is passed to the query
            // unchanged.
            final String guideDir = getArguments() != null ? getArguments().getString(ARG_GUIDE) : null;
            final DatabaseManager db = DatabaseManager.getInstance(inflater.getContext().getApplicationContext());
            // The query runs off the main thread; any exception is logged and becomes a null
            // result.
            new AsyncTask<Void, Void, ArrayList<Article>>() {
                @Override
                protected ArrayList<Article> doInBackground(Void... params) {
                    try {
                        return Article.findByCategory(41, guideDir, db);
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<Article> result) {
                    // Does nothing if the view is gone because the dialog closed first, or if the
                    // load failed; the list then stays empty.
                    if (getView() == null || result == null) {
                        return;
                    }
                    articles = result;
                    adapter.clear();
                    for (Article article : result) {
                        adapter.add(article.title);
                    }
                }
            }.execute();
            return view;
        }
    }
}
