/*
 * Lists help articles of type 22 in a grid, loading them off the main thread through loader 0.
 * onActivityCreated starts the loader, whose background load reads the articles and reports any
 * exception. onLoadFinished either opens a lone article straight away in a web view or sets a
 * HelpAdapter. Tapping a row loads the article's about content by id, queries its guide, category
 * and title, and opens the text in a web view. The "auto_repl_bl" argument turns newlines into
 * <br/> tags before display.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.AboutContent;
import com.velbevik.model.Article;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseFragment3;

import java.util.ArrayList;

public class MorePanelHelpFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks<ArrayList<Article>> {
    /**
     * Assigned in onViewCreated and cleared in onDestroy; the loader callbacks check it for null
     * because a result can arrive when there is no view.
     */
    private StickyListHeadersRecyclerGridView recyclerView;

    @Override
    public void onLoadFinished(Loader<ArrayList<Article>> loader, ArrayList<Article> data) {
        // Nothing is shown when the view is gone, the load failed and returned null, or no
        // articles were found.
        if (recyclerView == null || data == null || data.isEmpty() || isActivityUnavailable()) {
            return;
        }
        if (data.size() == 1) {
            Article article = data.get(0);
            String content = article != null && article.content != null ?
                    (isAutoReplace() ? article.content.replace("\n", "<br/>") : article.content) : null;
            ActivityLauncher.openWebView(getActivity(), content, article != null ? article.title : "",
                    "file://" + AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath(),
                    false, true);
            return;
        }
        recyclerView.setAdapter(new HelpAdapter(data));
    }

    /**
     * Binds articles to rows by position; getArticle returns null for out-of-range positions, so
     * binding, ids and clicks tolerate a stale index.
     */
    private final class HelpAdapter extends RecyclerView.Adapter {
        private final ArrayList<Article> items;

        private HelpAdapter(ArrayList<Article> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new HelpViewHolder(inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final HelpViewHolder viewHolder = (HelpViewHolder) holder;
            final Article article = getArticle(position);
            if (article != null) {
                viewHolder.titleView.setText(article.title);
            }
        }

        @Override
        public final long getItemId(int position) {
            final Article article = getArticle(position);
            // Out-of-range positions and null entries give -1.
            return article != null ? article.id : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private Article getArticle(int position) {
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        final class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView titleView;

            public HelpViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);

                titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(View v) {
                // getLayoutPosition gives the row's current position; when it maps to no article,
                // for example -1 during a layout change, the click is ignored.
                final Article article = getArticle(getLayoutPosition());
                if (article == null) {
                    return;
                }

                // The displayed text comes from the about content stored under the article id, not
                // from the article itself. Its title, when present, replaces the article's title
                // for the web view; with no content row, text is null.
                final AboutContent content = AboutContent.load(getDatabase(), article.id);
                String text = content != null ? content.content : null;
                if (content != null && content.title != null) {
                    article.title = content.title;
                }

                final DatabaseManager database = getDatabase();
                final int articleId = article.id;
                // Reads the guide/category/title path of the article
                Cursor cursor = null;
                try {
                    // The LEFT JOIN keeps the row even without a matching category, leaving that
                    // column null; the first column is the name of the first guide marked as
                    // selected.
                    cursor = database.rawQuery(" SELECT (select zname FROM zguide where zisselected=1 limit 1),ZARTICLECATEGORY.zname,zarticle.ztitle FROM zarticle LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY WHERE zarticle.zidmtrip="
                            .concat(String.valueOf(articleId)), (String[]) null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final String guideName = cursor.getString(0);
                        final String categoryName = cursor.getString(1);
                        final String articleTitle = cursor.getString(2);
                        new StringBuilder().append(guideName).append("/").append(categoryName).append("/")
                                .append(articleTitle);
                    }
                } catch (Exception e) {
                    // A failed query is reported without ending the click; the web view still
                    // opens below.
                    AppUtils.reportError(e, false);
                } finally {
                    // The cursor is closed in every case, including when the query threw.
                    AppUtils.closeCursor(cursor);
                }

                // Newlines are replaced only when auto-replace is on and text exists; a null text
                // is passed on unchanged.
                ActivityLauncher.openWebView(getActivity(),
                        isAutoReplace() && text != null ? text.replace("\n", "<br/>") : text,
                        article.title, "file://" +
                        AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath(), false, true);
            }
        }
    }

    public final boolean isAutoReplace() {
        // False when the fragment has no arguments or the flag is absent.
        return getArguments() != null && getArguments().getBoolean("auto_repl_bl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        GridLayoutDecorator.apply(recyclerView, getActivity().getApplicationContext(), false, 1);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Id 0 is kept across configuration changes, so LoaderManager hands back the existing
        // loader and its cached result instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Article>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<Article>>(getActivity()) {
            @Override
            public ArrayList<Article> loadInBackground() {
                return loadArticlesSafely();
            }

            // Last list delivered; onStartLoading checks it to avoid reloading.
            private ArrayList<Article> result;

            @Override
            public void deliverResult(ArrayList<Article> data) {
                result = data;
                super.deliverResult(data);
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Loads only while no result is cached, so a restart does not reload.
                if (result == null) {
                    forceLoad();
                }
            }

            // Any exception from loading is reported and turned into null, which onLoadFinished
            // treats as nothing to show.
            private ArrayList<Article> loadArticlesSafely() {
                try {
                    return loadArticles();
                } catch (Exception e) {
                    AppUtils.reportError(e, false);
                    return null;
                }
            }
        };
    }

    protected ArrayList<Article> loadArticles() {
        // Loads articles of type 22 from the database; it is protected so a subclass can supply
        // another list.
        return Article.loadByType(22, null, getDatabase());
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Article>> loader) {
        if (recyclerView != null && !isActivityUnavailable()) {
            // Drops the adapter so the rows stop referring to the reset data.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroys loader 0 along with the fragment, which releases its cached list; then the
        // adapter is reset and the view reference cleared.
        getLoaderManager().destroyLoader(0);

        if (recyclerView != null) {
            recyclerView.resetAdapter();
        }
        recyclerView = null;
    }
}
