/*
 * Shows a browsable tree of articles from the local database, drilling down on tap and climbing
 * back up on back. An AsyncTask loads the top level off the UI thread. If exactly one visible
 * top-level article remains, the task goes straight to that article's children or content.
 * removeHiddenItems filters out entries with neither about-content nor children at every level.
 * The id being browsed is kept in preferences under CURRENT_ARTICLE: onArticleClicked sets it and
 * onBackRequested walks it upward.
 */
package com.velbevik.view.settings;

import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

public class GeneralInfoActivity extends BaseMtripActivity {

	/**
	 * Set in startBackgroundServices and nulled in onDestroy; back navigation swaps its adapter to
	 * change level.
	 */
	ListView moreListView;
	/**
	 * Read from the facebook-session extra and passed to every top-level Article.getArticles
	 * query.
	 */
	private String facebookSession;
	private TextView titleDescription;

	@Override
	public void onBackRequested() {
		// MODE_KEY picks the exit target: the guide activity when true, the exploration map
		// otherwise.
		final boolean mode = getIntent().getBooleanExtra("MODE_KEY", false);
		final int currentArticleId = preferences.getInt("CURRENT_ARTICLE");
		if (currentArticleId > 0) {
			final DatabaseManager dbHelper = DatabaseManager.getInstance(getApplicationContext());
			// Try to get parent
			final int parentId = SubItem.getParentId(currentArticleId, dbHelper);
			// For example, CURRENT_ARTICLE 42 with parent 7 reloads the visible children of 7 (42
			// and its siblings). It then stores the parent of the first of them, which is 7, so
			// the next back press climbs from 7. If every sibling was filtered out, the more panel
			// opens instead.
			if (parentId > 0) {
				final ArrayList<Article> articleList = SubItem.getSubItems(String.valueOf(parentId),
						dbHelper);
				removeHiddenItems(articleList);
				if (null != articleList && articleList.size() > 0) {
					preferences.putInt("CURRENT_ARTICLE",
							SubItem.getParentId(articleList.get(0).id, dbHelper));
					moreListView.setAdapter(new ArticleAdapter(articleList));
					return;
				} else {
					ActivityLauncher.openMorePanel(this);
					return;
				}
			}
			// No parent.
			preferences.remove("CURRENT_ARTICLE");
			final ArrayList<Article> articleList = Article.getArticles(dbHelper,
					facebookSession, false);
			removeHiddenItems(articleList);
			moreListView.setAdapter(new ArticleAdapter(articleList));
			if (mode) {
				ActivityLauncher.openGuideActivity(this);
			}
			else {
				ActivityLauncher.openExplorationMap(this);
			}
			return;
		}
		// Nothing was being browsed, so back leaves directly.
		if (mode) {
			ActivityLauncher.openGuideActivity(this);
		} else {
			ActivityLauncher.openExplorationMap(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		moreListView = null;
		titleDescription = null;
	}

	@Override
	protected final void startBackgroundServices(final Bundle savedInstanceState) {
		
		super.startBackgroundServices(savedInstanceState);
		
		AnalyticsEvents.logActivityView("General info");
		
		setContentView(R.layout.guide_general_info_panel_list_activity);
		
		final View view = findViewById(R.id.searchEdit);
		view.setVisibility(View.GONE);
	
		this.moreListView = (ListView) findViewById(R.id.moreListView);
		this.moreListView.setItemsCanFocus(false);
		moreListView.setOnItemClickListener(new ItemClickListener(this));
		
		this.facebookSession = getIntent().getStringExtra("facebook-session");
		ViewUtils.setBackButtonVisibility(this, View.GONE);
	
		// onPreExecute posts message 95 and doInBackground returns a tagged Object[] from
		// fetchArticleData. onPostExecute then sends notification 95 and acts on the tag.
		final AsyncTask<Void, Void, Object[]> getOfflineDataTask = new AsyncTask<Void, Void, Object[]>() {
	
			@Override
			final protected Object[] doInBackground(final Void[] params) {
				return fetchArticleData();
			}

			// Result shapes by the tag in slot 0: 1 = [1, content, title] for a lone top article
			// with no visible children; 2 = [2, content, title] for its single child; 3 = [3,
			// children, parent label, parent id] for several children; 5 = [5, articles] when the
			// top level does not hold exactly one item. Null means the activity is finishing or a
			// query threw.
			private final Object[] fetchArticleData() {
				
				try {
					
					ArrayList<Article> articlesList = Article.getArticles(DatabaseManager.getInstance(getApplicationContext()),
							facebookSession, false);
					
					removeHiddenItems(articlesList);
					
					// For example, a top level of A and B where B is hidden leaves [A], so A's
					// children are used instead of a one-row list.
					if (articlesList.size() == 1) {
						
						final Article parentItem = articlesList.get(0);
						
						articlesList = SubItem.getSubItems(parentItem.id + "", // 
								DatabaseManager.getInstance(getApplicationContext()));
						
						removeHiddenItems(articlesList);
	
						if (isFinishing()) {
							return null;
						}
						
						if (null == articlesList || articlesList.isEmpty()) {

							final AboutContent aboutContent = findRecordById(parentItem.id);
							
							String title = null;
							if (aboutContent != null) {
								title = aboutContent.title;
							}							
							if (aboutContent != null) {
								// The label is replaced by the about text, which becomes the web
								// view content; without a record the label itself is shown and the
								// title stays null.
								parentItem.label = aboutContent.text;
							}
														
							// No subitems. Show article in WebView 
							return new Object[] { Integer.valueOf(1), parentItem.label, title };
							
						} else if (articlesList.size() == 1) {
							
							final Article article = articlesList.get(0);
							final AboutContent aboutContent = findRecordById(article.id);
							String title = null;
							if (aboutContent != null) {
								title = aboutContent.title;
							}							
							if (aboutContent != null) {
								article.label = aboutContent.text;
							}							
							// Show single subitem in WebView
							return new Object[] { Integer.valueOf(2), article.label, title };
							
						} else if (articlesList.size() > 0) {
							
							// Show list of subitems from this article
							return new Object[] { Integer.valueOf(3), articlesList, parentItem.label,
									parentItem.id };
							
						} else if (parentItem instanceof SubItem) {
							
							final AboutContent aboutContent = findRecordById(parentItem.id);
							
							String title = null;
							if (aboutContent != null) {
								title = aboutContent.title;
							}							
							if (aboutContent != null && null != aboutContent.text) {
								parentItem.label = aboutContent.text;
								
								// Show SubItem in WebView
								return new Object[] { Integer.valueOf(4), parentItem.label, parentItem.id, title, parentItem.label};
							}
						}
					}

					// Show list of Article items
					return new Object[] { Integer.valueOf(5), articlesList };
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}

			@Override
			protected final void onPostExecute(final Object[] data) {
				super.onPostExecute(data);

				if (isFinishing()) {
					return;
				}
				
				// A null result sends the user back through onBackRequested as if back had been
				// pressed.
				if (null == data || data.length < 2) {
					onBackRequested();
					return;
				}
				sendNotificationMessage(95);
				
				switch (Integer.valueOf(data[0].toString())) {
				case 1:
					// Tags 1 and 2 open the same web view; they differ only in which article
					// supplied the content.
					ActivityLauncher.openInfoTabWebView(GeneralInfoActivity.this,
							data[1] != null ? data[1].toString() : null, //
							data[2] != null ? data[2].toString() : null, //
							"file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsPath());
					break;
				case 2:
					ActivityLauncher.openInfoTabWebView(GeneralInfoActivity.this,
							data[1] != null ? data[1].toString() : null, //
							data[2] != null ? data[2].toString() : null, //
							"file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsPath());
					break;
				case 3:
					moreListView.setAdapter(new ArticleAdapter(//
							(ArrayList<Article>) data[1]));

					// Tag 3 titles the list with the parent's label, while tag 5 uses the
					// title_key extra.
					titleDescription = (TextView) findViewById(R.id.titleDescription);
					titleDescription.setText(data[2] != null ? data[2].toString() : "");
					break;
				case 4:
					ActivityLauncher.openInfoTabWebView(GeneralInfoActivity.this,
							data[1] != null ? data[1].toString() : null, //
							data[2] != null ? data[2].toString() : null, //
							"file://" + AppPaths.getInstance(getApplicationContext()).getDataDir() + "/files");
					break;
				case 5:
					moreListView.setAdapter(new ArticleAdapter(//
							(ArrayList<Article>) data[1]));
					
					titleDescription = (TextView) findViewById(R.id.titleDescription);
					titleDescription.setText(getIntent().getStringExtra("title_key"));
					break;
				}
			}

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				postEmptyMessage(95);
			}

		};
	
		getOfflineDataTask.execute();

	}
	
	/**
	 * Removes, in place, each article that has neither about-content nor sub-items, using two
	 * database lookups per article. Matches are gathered first because removing inside the
	 * for-each would throw ConcurrentModificationException. For example, [A with content, B with
	 * neither, C with children] becomes [A, C].
	 */
	protected final void removeHiddenItems(ArrayList<Article> articleList) {
		final ArrayList<Article> itemsToRemove = new ArrayList<Article>();
	
		final DatabaseManager dbHelper = DatabaseManager.getInstance(getApplicationContext());
		
		for (Article article : articleList) {
			final boolean hasAboutContent = AboutContent.exists(article.id, dbHelper);
			final boolean hasSubItems = Article.hasSubItems("" + article.id, dbHelper);
			if (!hasAboutContent && !hasSubItems) {
				itemsToRemove.add(article);
			}
		}
		
		if (null != articleList && !articleList.isEmpty()) {
			for (Article article : itemsToRemove) {
				articleList.remove(article);
			}
		}
	}

	/**
	 * Handles a row tap and stores the tapped id as CURRENT_ARTICLE. What opens depends on how
	 * many visible children the article has. None opens its own content, one opens that child's
	 * content, and more opens a nested article list built from its label, id and this activity's
	 * intent.
	 */
	void onArticleClicked(final int position) {

		final Article item = (Article) moreListView.getAdapter().getItem(position);

		preferences.putInt("CURRENT_ARTICLE", item.id);

		final ArrayList<Article> articleList = SubItem.getSubItems(item.id + "", //
						DatabaseManager.getInstance(getApplicationContext()));

		removeHiddenItems(articleList);

		if (null == articleList || articleList.isEmpty()) {

			final AboutContent aboutContent = findRecordById(item.id);

			String title = null;
			if (aboutContent != null) {
				title = aboutContent.title;
			}
			if (aboutContent != null) {
				// Falls back to the row label as content when no about record exists.
				item.label = aboutContent.text;
			}
			ActivityLauncher.openWebView(this, item.label, title,
					"file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsPath(), false, true);

		} else if (articleList.size() == 1) {

			final Article article = articleList.get(0);
			final AboutContent aboutContent = findRecordById(article.id);

			String title = null;
			if (aboutContent != null) {
				title = aboutContent.title;
			}
			if (aboutContent != null) {
				article.label = aboutContent.text;
			}
			
			// Show single subitem in WebView
			ActivityLauncher.openWebView(this, article.label, title,
					"file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsPath(), false, true);
		} else if (articleList.size() > 0) {
			// Show list of subitems from this article

			ActivityLauncher.openTreeArticleList(this, item.label, item.id + "",
					getIntent());

		} else if (item instanceof SubItem) {
			final AboutContent aboutContent = findRecordById(item.id);
			
			String title = null;
			if (aboutContent != null) {
				title = aboutContent.title;
			}
			if (aboutContent != null && null != aboutContent.text) {
				item.label = aboutContent.text;
				// Show SubItem in WebView
				ActivityLauncher.openWebView(this, item.label, title,
						"file://" + AppPaths.getInstance(getApplicationContext()).getDataDir() + "/files", false, true);
			}
		}
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
	}
	
	@Override
	public boolean shouldRegisterLocationReceiver() {
		return false;
	}
	
	private final class ArticleAdapter extends ArrayAdapter<Article> {
	
	    private final class ViewHolder {
	    	public final TextView titleView;
	
	    	public ViewHolder(final View view) {
				final View itemIconIV = view.findViewById(R.id.itemIconIV);
				itemIconIV.setVisibility(View.GONE);
				this.titleView = (TextView) view.findViewById(R.id.itemTitleTV);
			}
		}
	
		/**
		 * Backed by the given list directly; the same layout id is the one getView inflates.
		 */
		ArticleAdapter(ArrayList<Article> articleList) {
			super(getApplicationContext(), R.layout.more_panel_list_item,
					articleList);
		}
	
		@Override
		public long getItemId(int position) {
			// Returns the article's itemId, not its id, and -1 for a null entry.
			final Article article = getItem(position);
			if (null != article) {
				return article.itemId;
			}
			return -1;
		}
	
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows. The ViewHolder is stored as the tag, hides the icon once at
			// inflation and caches the title view.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent
						.getContext());
				convertView = inflater.inflate(R.layout.more_panel_list_item,
						parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			final Article article = getItem(position);
			
			final TextView titleView = holder.titleView;
			titleView.setBackgroundColor(Color.TRANSPARENT);
			
			// The empty prefix leaves just the label; a null label prints as the text null.
			titleView.setText(String.format("%s%s", "", article.label)); //$NON-NLS-1$
			
			return convertView;
		}
	}
	
	/**
	 * Looks up the about record for an id; callers treat a null return as no content.
	 */
	private AboutContent findRecordById(final int id) {
		return AboutContent.findById(id, DatabaseManager.getInstance(getApplicationContext()));
	}
}
