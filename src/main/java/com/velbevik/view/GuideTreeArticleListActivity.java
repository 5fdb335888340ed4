/*
 * Browses the guide's article tree one level at a time in a single list, swapping the list's
 * adapter instead of opening new screens when the user goes down or back. The top level holds the
 * children of the id passed in the "facebook-session" extra. The id of the article whose children
 * are shown is kept in preferences under CURRENT_ARTICLE, so onBackRequested can find its parent
 * and rebuild the level above. Every level goes through removeHiddenArticles before display, and
 * tapping a leaf, or an article whose only visible child is a leaf, opens that content in a web
 * view instead.
 */
package com.velbevik.view;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.AboutContent;
import com.velbevik.model.Article;
import com.velbevik.model.SubItem;

import java.util.ArrayList;

/**
 * Shows the guide articles as a tree, one level at a time.
 */
public class GuideTreeArticleListActivity extends BaseMtripActivity {

	private ListView articleListView;
	private TextView titleView;
	/**
	 * Row last tapped; its title is replaced by the content record's title before a web view is
	 * opened.
	 */
	private Article selectedArticle;
	/**
	 * Id, as a string, of the article whose children form the top level; read once from the
	 * intent.
	 */
	private String facebookSession;


	@Override
	public final void onLocationResult(int receiver, int status, Location location) {
	}

	@Override
	public final boolean shouldRegisterLocationReceiver() {
		return false; // no location necessary for this activity
	}

	@Override
	public final void onBackRequested() {
		// Id of the article whose children are listed now; the branches below treat a value of
		// zero or less as no stored level.
		int storedArticleId = preferences.getInt("CURRENT_ARTICLE");

		// A stored id equal to the root string counts as being at the top level. It is an exact
		// match, so "1" does not match "12".
		if (facebookSession != null && facebookSession.equals(String.valueOf(storedArticleId))) {
			// Leaving the top level opens the guide activity when launched with MODE_KEY 100, and
			// otherwise just closes.
			if (getIntent().getIntExtra("MODE_KEY", -1) == 100) {
				ActivityLauncher.openGuideActivity(GuideTreeArticleListActivity.this);
			} else {
				finish();
			}
			return;
		}

		if (storedArticleId > 0) {
			DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());

			// Going up shows the children of the current article's parent; e.g. with 42 stored and
			// parent 7, the list becomes 7's visible children and 7 is stored.
			final int parentID = SubItem.getParentId(storedArticleId, db);
			if (parentID > 0) {

				// Get sub items.
				ArrayList<Article> subItems = SubItem.getChildren(String.valueOf(parentID), db);
				removeHiddenArticles(subItems);
				// With no visible children under the parent there is nothing to list, so the guide
				// activity is opened instead.
				if (subItems == null || subItems.size() <= 0) {
					ActivityLauncher.openGuideActivity(GuideTreeArticleListActivity.this);
				} else {
					preferences.putInt("CURRENT_ARTICLE", parentID);
					ArticleAdapter adapter = new ArticleAdapter(subItems);
					articleListView.setAdapter(adapter);
					titleView.setText(getIntent().getStringExtra("title_key"));
				}
			} else if (facebookSession != null && !facebookSession.equals(String.valueOf(storedArticleId))) {
				// clean sharedPref
				preferences.remove("CURRENT_ARTICLE");
				// and Get sub items.
				ArrayList<Article> subItems = SubItem.getChildren(facebookSession, db);
				// Without a parent, the top level is rebuilt from facebookSession, after the
				// stored id was removed above.
				removeHiddenArticles(subItems);
				ArticleAdapter adapter = new ArticleAdapter(subItems);
				articleListView.setAdapter(adapter);
			} else {
				// Reached only when facebookSession is null, since the case where it equals the
				// stored id returned earlier.
				finish();
			}
		} else {
			if (getIntent().getIntExtra("MODE_KEY", -1) == 100) {
				ActivityLauncher.openGuideActivity(GuideTreeArticleListActivity.this);
			} else {
				finish();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Clearing CURRENT_ARTICLE keeps a later instance of this screen from starting its back
		// navigation at this instance's level.
		preferences.remove("CURRENT_ARTICLE");
		super.onDestroy();
		articleListView = null;
		titleView = null;
		selectedArticle = null;
		facebookSession = null;
	}


	/**
	 * Removes the articles that have neither content nor sub items.
	 */
	protected final void removeHiddenArticles(ArrayList<Article> arr) {
		// Rows to drop are collected first and removed after the loop, because removing from the
		// list inside its for-each loop would throw ConcurrentModificationException.
		ArrayList<Article> mToDelete = new ArrayList<Article>();
		DatabaseManager myDbHelper = null;

		myDbHelper = DatabaseManager.getInstance(getApplicationContext());
		for (Article cArticle : arr) {
			boolean hasContent = AboutContent.hasContent(cArticle.id, myDbHelper);
			boolean hasSubItems = Article.hasSubItems("" + cArticle.id, myDbHelper);

			// An article stays if it has either content or sub items; e.g. a category with
			// children but no text is kept.
			if (!hasContent && !hasSubItems) {
				mToDelete.add(cArticle);
			}
		}

		for (Article cArticle : mToDelete) {
			arr.remove(cArticle);
		}

	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		setContentView(R.layout.guide_tree_article_list_activity);

		// Update article list.
		articleListView = (ListView) findViewById(R.id.moreListView);
		articleListView.setItemsCanFocus(false);
		articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowId) {
				// The adapter is read from the list, so this is the row from whichever level is
				// shown now.
				selectedArticle = (Article) parent.getAdapter().getItem(position);

				DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
				// Get sub items.
				ArrayList<Article> subItems = SubItem.getChildren("" + selectedArticle.id, db);
				removeHiddenArticles(subItems);
				// A tapped article with no visible children is a leaf: its content record gives
				// the link and title for the web view, and without a record the link stays null
				// and the list title is used.
				if (subItems == null || subItems.isEmpty()) {

					AboutContent onClickedMessage = AboutContent.findById(selectedArticle.id, DatabaseManager.getInstance(getApplicationContext()));
					String goLink = null;
					if (onClickedMessage != null) {
						goLink = onClickedMessage.link;
					}

					// AboutContent's title null handling
					if (onClickedMessage != null) {
						selectedArticle.title = onClickedMessage.title;
					}

					ActivityLauncher.openWebView(GuideTreeArticleListActivity.this, goLink, selectedArticle.title, "file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsPath(), false, true);
					return;
				}
				// A single visible child without sub items is opened directly, skipping a list with only one row.
				if (subItems.size() == 1 && !Article.hasSubItems("" + subItems.get(0).id, db)) {
					// only one child
					Article singleArticle = subItems.get(0);
					AboutContent onClickedMessage = AboutContent.findById(singleArticle.id, DatabaseManager.getInstance(getApplicationContext()));
					String goLink = null;
					if (onClickedMessage != null) {
						goLink = onClickedMessage.link;
					}

					// AboutContent's title null handling
					if (onClickedMessage != null) {
						singleArticle.title = onClickedMessage.title;
					}
					ActivityLauncher.openWebView(GuideTreeArticleListActivity.this, goLink, singleArticle.title, "file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsPath(), false, true);
					return;
				}

				// Reached with two or more children, or one that has its own children: this
				// article becomes the stored level and its children are listed.
				if (subItems.size() > 0) {
					// Store ID in case the user goes back to parent item.
					preferences.putInt("CURRENT_ARTICLE", selectedArticle.id);
					titleView.setText(selectedArticle.title);
					ArticleAdapter adapter1 = new ArticleAdapter(subItems);
					articleListView.setAdapter(adapter1);
				}
			}// end on item click
		});
		// Read before the first listing, since it names the parent of the top level.
		facebookSession = getIntent().getStringExtra("facebook-session");
		// Get sub items.
		DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
		ArrayList<Article> subItems = SubItem.getChildren(facebookSession, db);
		removeHiddenArticles(subItems);
		ArticleAdapter adapter1 = new ArticleAdapter(subItems);
		articleListView.setAdapter(adapter1);
		// Assigned after the click listener is set; the listener only uses it on a click, which
		// comes after this method returns.
		titleView = (TextView) findViewById(R.id.titleDescription);
		titleView.setText(getIntent().getStringExtra("title_key"));

	}

	private final class ArticleAdapter extends ArrayAdapter<Article> {


		public ArticleAdapter(ArrayList<Article> data) {
			super(getApplicationContext(), R.layout.more_panel_list_item, data);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public long getItemId(final int position) {
			// Uses the article's own id instead of the position.
			return getItem(position).id;
		}

		/**
		 * @param position      the row#
		 * @param itemView      view to use as a container for a given row in listview
		 * @param listViewGroup ListView
		 */
		@Override
		public View getView(final int position, final View itemView, ViewGroup listViewGroup) {

			View currentView = itemView;
			ArticleViewHolder viewHolder = null;
			// Rows are inflated only when none can be reused; the holder stored as the tag saves
			// repeated view lookups.
			if (currentView == null) {
				final Context context = listViewGroup.getContext();
				final LayoutInflater layoutInflater = LayoutInflater.from(context);
				currentView = layoutInflater.inflate(R.layout.more_panel_list_item, listViewGroup, false);

				viewHolder = new ArticleViewHolder(currentView);
				currentView.setTag(viewHolder);
			} else {
				viewHolder = (ArticleViewHolder) currentView.getTag();
			}

			final Article article = getItem(position);

			final TextView titleText = viewHolder.titleText;

			// Color 0 is fully transparent, so every bind clears the title background, including
			// on reused rows.
			titleText.setBackgroundColor(0);

			if (article != null) {
				titleText.setText(String.format("%s%s", "", article.title));
			} else {
				titleText.setText("");
			}

			return currentView;
		}

		private final class ArticleViewHolder {

			public final TextView titleText;

			public ArticleViewHolder(final View convertView) {
				// The icon is hidden once when the row is created; reused rows stay that way
				// because getView never shows it again.
				convertView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);

				// Needed for menu title text change.
				titleText = (TextView) convertView.findViewById(R.id.itemTitleTV);
			}
		}
	}
}
