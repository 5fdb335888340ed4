/*
 * Builds the list of extra-feature entries for a panel in a background loader and shows them in a
 * sticky-header recycler grid, where each entry's numeric id picks both its row layout and what a
 * tap opens. The loader puts a weather entry first, adds metro map, currency converter and help
 * only when the database supports them, adds sync, settings and about, and then appends entries
 * stored in the database. onLoadFinished wraps the list in a new adapter, and onSyncFinished
 * restarts loader 0 so the list and its last-update hint are rebuilt. Taps are dispatched by id in
 * the view holder, some through AsyncTasks that check isNotActive before touching the UI.
 */
package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.inapp.billing.Inventory;
import com.velbevik.inapp.billing.Purchase;
import com.velbevik.model.AboutContent;
import com.velbevik.model.Article;
import com.velbevik.model.Currency2;
import com.velbevik.model.FileManager;
import com.velbevik.model.MiscEntry;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialogs.GuideUpdateFragment;
import com.velbevik.view.fragment.dialogs.SyncProgressDialogFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;

/**
 * Panel listing the extra features of the guide; reloaded after a sync.
 */
public class MorePanelFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks<ArrayList<Article>>,
		SyncProgressDialogFragment.SyncListener {

	/**
	 * Set in onViewCreated and reset and nulled in onDestroy; the loader callbacks check it for
	 * null because loads can finish outside that window.
	 */
	private StickyListHeadersRecyclerGridView gridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recycler_view_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gridView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		GridLayoutDecorator.apply(gridView, getActivity().getApplicationContext(), false, 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader 0 and its data when the fragment is recreated; only
		// onSyncFinished forces a reload.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
		if (gridView != null) {
			gridView.resetAdapter();
		}
		gridView = null;
	}

	private final class MorePanelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final ArrayList<Article> items;

		private MorePanelAdapter(ArrayList<Article> items) {
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			// Type 2 (id -107) inflates a container and commits a new WeatherFragment into it
			// through the activity's fragment manager on every creation, ignoring failures; the
			// plain holder is why onBindViewHolder returns early for this type.
			if (viewType == 2) {
				View v = LayoutInflater.from(getContext()).inflate(R.layout.more_panel_list_item_weather,
						parent, false);
				try {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.fragment_container_weather, new WeatherFragment());
					transaction.commit();
				} catch (Exception e) {
				}
				return new RecyclerView.ViewHolder(v) {
				};
			} else if (viewType == 1) {
				View v = LayoutInflater.from(getContext()).inflate(R.layout.more_panel_list_item_update,
						parent, false);
				return new MorePanelViewHolder(v);
			} else {
				View v = LayoutInflater.from(getContext()).inflate(R.layout.more_panel_list_item, parent,
						false);
				return new MorePanelViewHolder(v);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			// The type is taken from the item id again, so it matches the layout chosen in
			// onCreateViewHolder.
			int viewType = getItemViewType(pos);
			if (viewType == 2) {
				return;
			}

			MorePanelViewHolder cacheHolder = (MorePanelViewHolder) holder;
			TextView iconView = cacheHolder.iconView;
			TextView titleView = cacheHolder.titleView;

			Article item = getItem(pos);
			if (item == null) {
				return;
			}

			// Only update rows write to shareView, which is looked up in every layout.
			if (viewType == 1) {
				cacheHolder.shareView.setText(item.subtitle);
			}

			String iconCode = item.icon;
			// Icons are stored padded, such as " N ", and trimmed to "N" before display; an empty
			// icon clears any text left from a recycled row.
			if (!TextUtils.isEmpty(iconCode)) {
				iconCode = iconCode.trim();
				iconView.setText(iconCode);
			} else {
				iconView.setText("");
			}

			titleView.setText(item.title);
		}

		@Override
		public int getItemViewType(int position) {
			long itemId = getItemId(position);
			// Maps id -107 to 2, -106 to 1 and any other id to 0; an out-of-range position yields
			// id -1 and so type 0. Id -1067 also opens the update dialog but gets the plain
			// layout.
			if (itemId == -107) {
				return 2;
			} else if (itemId == -106) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public long getItemId(int pos) {
			Article item = getItem(pos);
			if (item != null) {
				return item.id;
			}
			return -1;
		}

		@Override
		public int getItemCount() {
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		private Article getItem(int pos) {
			// Bounds and null are checked here so that getItemId and onClick get null instead of
			// an exception.
			if (pos >= 0 && items != null && pos < items.size()) {
				return items.get(pos);
			}
			return null;
		}

		final class MorePanelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public final TextView iconView;
			public final TextView titleView;
			public TextView shareView;

			MorePanelViewHolder(View itemView) {
				super(itemView);
				itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
				iconView = (TextView) itemView.findViewById(R.id.itemIconIV);
				titleView = (TextView) itemView.findViewById(R.id.itemTitleTV);
				shareView = (TextView) itemView.findViewById(R.id.itemToBeShareTV);
				itemView.setOnClickListener(this);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {

				// A stale position, such as -1 during layout changes, gives null and the tap is
				// ignored.
				Article item = getItem(getLayoutPosition());

				if (item == null) {
					return;
				}
				int id = item.id;
				// Ids come from the built-in entries or from stored entries; an id matched by no
				// branch does nothing.
				if (id == -1000 || id == -1002) {
					WebViewDialog.show(getChildFragmentManager(), id,
							item.subtitle);
					return;
				}

				if (id == -1015) {
					ActivityLauncher.openTravelLogin(getActivity());
					return;
				}

				// Without a connection the purchase check is skipped, and since no later branch
				// matches -102 the tap does nothing.
				if (id == -102) {
					BaseMtripActivity activity = (BaseMtripActivity) getActivity();
					if (activity.checkInternetConnection(R.string.You_are_not_connected_to_the_Internet)) {

						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								BaseMtripActivity activity = (BaseMtripActivity) getActivity();
								// The dialog is shown before the purchase lookup starts and is
								// hidden in onPostExecute once the fragment is still active.
								activity.showProgressDialog(95);
							}

							@Override
							protected Integer doInBackground(Void... params) {
								return checkPurchase();
							}

							@Override
							protected void onPostExecute(Integer code) {
								super.onPostExecute(code);

								if (isNotActive()) {
									return;
								}
								hideProgressDialog();

								// Codes: null or -500 means the lookup failed, 200 opens the
								// journal, and -505 (no purchase) or -504 (state not 0) falls
								// through to startPurchase.
								if (code == null || code == -500) {
									BaseMtripActivity activity = (BaseMtripActivity) getActivity();
									activity.showError(R.string.An_error_has_occured__please_try_later);
									return;
								}

								if (code == 200) {
									ActivityLauncher.openJournalMain((Activity) getActivity());
									return;
								}

								/** Not purchased yet: start the purchase flow */
								Context context = getActivity().getApplicationContext();
								// AppSettings.init runs before the product id is read, here and in
								// checkPurchase.
								AppSettings.init(context);
								startPurchase(AppSettings.getInAppProductId(context));
							}

							private Integer checkPurchase() {
								try {
									// Returns -500 when the activity has no inventory or when the
									// cast or lookup throws.
									BaseInAppActivity baseInAppActivity = (BaseInAppActivity) getActivity();
									/** Look up the purchase */
									Inventory inventory = baseInAppActivity.getInventory();
									if (inventory != null) {
										Context context = getActivity().getApplicationContext();
										AppSettings.init(context);
										Purchase purchase = inventory.getPurchase(AppSettings.getInAppProductId(context));
										if (purchase == null) {
											return -505;
										}
										// A purchase state of 0 counts as purchased, and it is
										// saved to AppPreferences before 200 is returned.
										if (purchase.getPurchaseState() == 0) {
											/** Purchased */
											int code = 200;
											/** Remember the purchase */
											if (code == 200) {
												AppPreferences.setPurchaseDone(context);
											}
											return code;
										}
										return -504;
									}
								} catch (Exception e) {
								}
								return -500;
							}
						}.execute();
						return;
					}
				}

				if (id == -1012) {
					ActivityLauncher.openWiki(getActivity());
					return;
				}

				if (id == 1) {
					ActivityLauncher.showFragmentDialogWithOptions(getChildFragmentManager(),
							getString(R.string.More_info), "1", true, -1, false);

					return;
				}

				if (id == -100) {
					AppSettingsDialog.showSettings(getChildFragmentManager());
					return;
				}

				if (id == -106 || id == -1067) {
					GuideUpdateFragment.show(getChildFragmentManager());
					return;
				}

				// Tries three steps in order: launch the installed app; otherwise open its store
				// listing if Google Play is available; otherwise build a destinations URL from the
				// current AboutContent keyword, renaming the item to the content name when one
				// exists.
				if (id == 409) {
					if (AppUtils.isAppInstalled("com.velbevik.guides",
							getActivity().getApplicationContext())) {
						AppUtils.launchApp("com.velbevik.guides", getActivity(), false);
						return;
					}
					if (AppUtils.isGooglePlayAvailable(getActivity().getApplicationContext())) {
						ActivityLauncher.openExternalUrl(
								"market://details?id=com.velbevik.guides",
								(BaseMtripActivity) getActivity());
						return;
					}
					try {
						String keyWord = null;
						AboutContent content = AboutContent.getCurrent(getDatabase());
						if (content != null) {
							keyWord = content.keyword;
						}
						if (content != null && content.name != null) {
							item.title = content.name;
						}
						Context context = getActivity().getApplicationContext();
						String url = GuideUtils.getDestinationsUrl(keyWord, context);
						ActivityLauncher.openOthersDestinations(getActivity(), url,
								item.title);
						return;
					} catch (Exception e) {
						// Failures are logged and the tap ends without opening anything.
						AppUtils.logException(e, false);
					}
					return;
				}

				if (id == -2) {
					ActivityLauncher.openMoreSearchPoi(getActivity());
					return;
				}

				if (id == -3) {
					ActivityLauncher.openTransportMap(getActivity(),
							FileManager.getMetroMapPath(getDatabase()));
					return;
				}

				if (id == -5) {
					// The converter is only listed when the user and national currencies both
					// exist and differ.
					CurrencyConverterFragment.newInstance(getActivity().getSupportFragmentManager());
					return;
				}

				if (id == 6) {
					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							// The About text is read from the database in the background; null
							// from loadAbout, empty text or an inactive fragment shows nothing.
							return loadAbout();
						}

						@Override
						protected void onPostExecute(String about) {
							super.onPostExecute(about);
							if (StringUtils.isEmpty(about) || isNotActive()) {
								return;
							}

							if (item.id == 6 || item.id == 22 || item.id == 1) {
								getActivity();
							}

							Context context = getActivity().getApplicationContext();
							String homePath = AppPaths.getInstance(context).getHomePath();
							ActivityLauncher.openAboutApp(getActivity(), about, getString(R.string.About),
									"file://" + homePath + "/files");
						}

						private String loadAbout() {
							try {
								return AboutContent.getAboutText(getDatabase());
							} catch (Exception e) {
								AppUtils.logException(e, false);
							}
							return null;
						}

					}.execute();

					return;
				}

				if (id == 22) {
					ActivityLauncher.openHelpList(getActivity());
					return;
				}
			}
		}
	}

	@Override
	@SuppressLint("StaticFieldLeak")
	public Loader<ArrayList<Article>> onCreateLoader(int id, Bundle param) {
		return new AsyncTaskLoader<ArrayList<Article>>(getActivity()) {

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// Every start forces a new load, so the list is rebuilt from the database rather
				// than kept from an earlier result.
				forceLoad();
			}

			@Override
			public ArrayList<Article> loadInBackground() {
				try {
					// The list always begins with id -107 and empty text, which getItemViewType
					// turns into the weather row.
					ArrayList<Article> items = new ArrayList<Article>();

					// weather
					items.add(new Article(-107, "", ""));

					String title = null;

					Context context = getActivity();

					DatabaseManager databaseHelper = DatabaseManager.getInstance(context);

					if (GuideUtils.hasMetroMap(databaseHelper)) {
						title = context.getString(R.string.Metro_Map);
						items.add(new Article(-3, title, " \u00d8 "));
					}

					Currency2 userCurrency = Currency2.findForUser(databaseHelper);
					Currency2 nationalCurrency = Currency2.loadCached(databaseHelper, false);
					// The converter is added only when both currencies exist and are not equal; a
					// missing national currency or one equal to the user's leaves it out.
					if (!(userCurrency == null || nationalCurrency == null
							|| nationalCurrency.equals(userCurrency))) {
						title = context.getString(R.string.Currency_Converter);
						items.add(new Article(-5,
								title, " \ue600 "));
					}

					BaseMainMtripActivity.updateState();
					title = context.getString(R.string.Update_Content___Sync);
					// The last-update text becomes the subtitle that the update row shows in
					// shareView.
					String hint = GuideUtils.getLastUpdateText(databaseHelper)
							.toString();
					items.add(new Article(-106, title,
							" N ", hint));

					title = context.getString(R.string.Settings);
					items.add(new Article(-100, title,
							" 1 "));

					long count = Article.countHelpArticles(databaseHelper);
					// Help is listed only when at least one help article exists.
					if (count > 0) {
						title = context.getString(R.string.Help);
						items.add(new Article(22, title,
								" q "));
					}

					title = context.getString(R.string.About);
					Article item = new Article(6, title,
							" t ");
					items.add(item);

					// Extra entries stored in the database
					ArrayList<MiscEntry> miscs = MiscEntry
							.loadAll(DatabaseManager
									.getInstance(getContext()));

					// DatabaseManager entries are added after the built-in ones, keeping their own ids
					// for the click dispatch.
					for (MiscEntry misc : miscs) {
						// Stored entries keep their own ids, so an id equal to a built-in one gets
						// that entry's layout and tap action.
						items.add(new Article(misc.getId(), misc
								.getTitle(getResources()), misc.getIcon(), misc.subtitle));
					}
					BaseMainMtripActivity.updateState();
					return items;

				} catch (Exception e) {
					// On any exception the loader returns null, and onLoadFinished then keeps
					// whatever adapter is already set.
					AppUtils.logException(e, false);
				}
				return null;
			}
		};
	}

	@Override
	public final void onSyncFinished() {
		// Restarting reruns loadInBackground, which picks up the new last-update text and any new
		// stored entries.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Article>> loader, ArrayList<Article> items) {

		// An empty or null result leaves the current adapter in place instead of clearing the
		// grid.
		if (gridView == null || items == null || items.isEmpty()) {
			return;
		}
		if (isNotActive()) {
			return;
		}

		gridView.setAdapter(new MorePanelAdapter(items));
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Article>> loader) {
		if (gridView == null) {
			return;
		}

		if (isNotActive()) {
			return;
		}

		// Drops the adapter so the grid no longer holds the list the loader is releasing.
		gridView.setAdapter(null);
	}
}
