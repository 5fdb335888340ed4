/*
 * Lists the user's saved items, read from the database by a background loader, and lets each one
 * be shared or deleted. A long press enters selection mode and remembers that row, and the adapter
 * then shows the delete button on that row and the share button on every other row; a tap on a
 * row, a delete or a back press leaves the mode. Deleting restarts the loader so the list is read
 * again, and an empty or failed load closes the screen through onBackRequested. Tapping share
 * stores the chosen row in selectedItem, and onPostShare builds the shared picture or data from
 * it.
 */
package com.velbevik.view;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class SavedItemsActivity extends BaseFacebookActivity implements LoaderManager.LoaderCallbacks<ArrayList<SavedItemsActivity.SavedItem>> {

	private ListView itemsListView;
	/**
	 * ArrayAdapter's getItemId returns the position, so this holds the position of the
	 * long-pressed row, or -1 when none is selected.
	 */
	private long selectedItemId;
	private boolean inSelectionMode;
	private SavedItem selectedItem;

	/**
	 * Plain holder for one saved row; description holds JSON text that onPostShare parses.
	 */
	public static final class SavedItem {

		public String articleUrl;
		public String description;
		public String picturePath;
		public String title;
		public boolean isSelected;
	}

	@Override
	public final void onLocationResult(int receiver, int status, Location location) {
		// no location necessary for this activity
	}


	@Override
	public final boolean hasSupportLoader() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Make sure there are no running loaders
		getSupportLoaderManager().destroyLoader(0);
		itemsListView = null;
		selectedItem = null;
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		setContentView(R.layout.saved_items_activity);

		itemsListView = (ListView) findViewById(R.id.itemsLV);
		// Loader id 0 is the only loader used here; restartLoader and destroyLoader use the same
		// id.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<ArrayList<SavedItem>> onCreateLoader(int id, Bundle args) {

		return new AsyncTaskLoader<ArrayList<SavedItem>>(this) {

			@Override
			public ArrayList<SavedItem> loadInBackground() {
				return loadSavedItems();
			}

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// An AsyncTaskLoader does not start loading by itself, so forceLoad starts a
				// database read each time loading starts.
				forceLoad();
			}

			private ArrayList<SavedItem> loadSavedItems() {
				try {
					DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
					return db.getSavedItems();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				// A failed read gives null, which onLoadFinished handles like an empty list.
				return null;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<SavedItem>> arg0, ArrayList<SavedItem> data) {

		// Results that arrive after onDestroy has released the views, or while finishing, are
		// ignored.
		if (itemsListView != null && !isFinishing()) {
			if (data != null && data.size() > 0) {
				itemsListView.setAdapter(new SavedItemsAdapter(data));
			} else {
				// With nothing to show, the screen leaves through onBackRequested; after a delete
				// selection mode is already off, so this finishes.
				onBackRequested();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<SavedItem>> arg0) {

		if (itemsListView != null && !isFinishing()) {
			itemsListView.setAdapter(null);
		}
	}

	@Override
	protected final void onPostShare(int shareType) {

		try {
			switch (shareType) {

				// Picture and postcard shares send the local image named in the item's
				// "picture_local" JSON field, turned into a path by the config dao.
				case 304:
				case 305:
					JSONObject jsonObject = new JSONObject(selectedItem.description);
					String imagePath = jsonObject.optString("picture_local");
					imagePath = getConfigDao().getLocalPath(imagePath, getApplicationContext());
					sharePicture(imagePath, shareType);
					break;
				default:
					if (selectedItem != null) {
						// Every other share type sends the item's JSON after
						// AppUtils.prepareShareJson.
						JSONObject jsonObject2 = new JSONObject(selectedItem.description);
						jsonObject2 = AppUtils.prepareShareJson(jsonObject2);
						shareData(jsonObject2, shareType);
					}
			}

		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	private final class SavedItemsAdapter extends ArrayAdapter<SavedItem> {

		private SavedItemsAdapter(ArrayList<SavedItem> data) {
			super(getApplicationContext(), R.layout.saved_items_row, data);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			
			final SavedItemViewHolder holder;
			// Listeners are attached only when a row is inflated; since reused views keep them,
			// they read holder.position, which getView updates on every bind, rather than a
			// position fixed at creation.
			if (itemView == null) {
				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = layoutInflater.inflate(R.layout.saved_items_row, parent, false);
				holder = new SavedItemViewHolder(itemView);
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View parentView) {
						inSelectionMode = true;
						// notifyDataSetChanged redraws every row, so the buttons switch over to
						// the newly selected row.
						selectedItemId = getItemId(holder.position);						
						if(itemsListView != null && itemsListView.getAdapter() != null)
						{
							((SavedItemsAdapter) itemsListView.getAdapter()).notifyDataSetChanged();
						}
						return true;
					}
				});
				
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A plain tap only leaves selection mode; outside that mode it does
						// nothing.
						if(inSelectionMode)
						{
							inSelectionMode = false;
							selectedItemId = -1;
							if(itemsListView != null && itemsListView.getAdapter() != null)
							{
								((SavedItemsAdapter) itemsListView.getAdapter()).notifyDataSetChanged();
							}
						}
					}
				});
				
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The item is taken from the adapter currently on the list, at the row's
						// current position.
						selectedItem = ((SavedItemsAdapter) itemsListView.getAdapter()).getItem(holder.position);						
						DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
						db.deleteSavedItem(selectedItem.articleUrl);
						selectedItemId = -1;
						inSelectionMode = false;
						// Restarting loader 0 reads the saved items again so the deleted row
						// disappears; an empty result then closes the screen.
						getSupportLoaderManager().restartLoader(0, null, SavedItemsActivity.this);
					}
				});
				
				holder.shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Sharing goes ahead only when requireNetwork reports a connection.
							if(requireNetwork(R.string.To_share_items__please_connect_to_WiFi_and_try_again))
							{
								selectedItem = ((SavedItemsAdapter) itemsListView.getAdapter()).getItem(holder.position);							
								int typeOfAction = -1;
								// The prefix of articleUrl picks the share type passed to
								// startShare; e.g. "post_picture_x" gives 304, and an unlisted
								// prefix leaves -1.
								if (selectedItem.articleUrl.startsWith("post_poi")) {
									typeOfAction = 302;
								} else if (selectedItem.articleUrl.startsWith("post_postcard")) {
									typeOfAction = 305;
								} else if (selectedItem.articleUrl.startsWith("post_picture")) {
									typeOfAction = 304;
								} else if (selectedItem.articleUrl.startsWith("post_review") || selectedItem.articleUrl.startsWith("post_check_in")) {
									// Check in & Written reviews
									typeOfAction = 300;
								} else if (selectedItem.articleUrl.startsWith("post_link_journal")) {
									typeOfAction = 311;
								} else if (selectedItem.articleUrl.startsWith("post_link_to")) {
									typeOfAction = 303;
								} else if (selectedItem.articleUrl.startsWith("post_link_itineray")) {
									typeOfAction = 315;
								} else if (selectedItem.articleUrl.startsWith("post_dashboard")) {									
									typeOfAction = 303;
								}

								startShare(typeOfAction);
							}
						} catch (Exception e) {
							AppUtils.logException(e, false);
						}	
					}
				});
	
				itemView.setTag(holder);
			} else {
				holder = (SavedItemViewHolder) itemView.getTag();
			}

			final SavedItem item = getItem(position);
			holder.nameView.setText(item.title);
			holder.position = position;
			
			final ImageView photoView = holder.photoView;
			
			// Rows without a picture path hide the image view, so a reused row does not keep an
			// old picture.
			if (!StringUtils.isEmpty(item.picturePath)) {

				photoView.setVisibility(View.VISIBLE);
				ImageLoader.loadLocalImage(item.picturePath, photoView, item.isSelected);
			} else {
				
				photoView.setVisibility(View.GONE);
			}
			
			// Both buttons are hidden first so a reused row never shows both; then exactly one is
			// made visible.
			holder.shareButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);
			
			// In selection mode the selected row shows delete; every other row, and every row
			// outside the mode, shows share.
			if (inSelectionMode && getItemId(position) == selectedItemId)
			{
				holder.deleteButton.setVisibility(View.VISIBLE);
			} else 
			{
				holder.shareButton.setVisibility(View.VISIBLE);
			}
			
			return itemView;
		}

	}

	static final class SavedItemViewHolder {

		/**
		 * Set on every bind; the listeners created together with the holder read it to find their
		 * row.
		 */
		public int position;
		public final TextView nameView;
		public final ImageView photoView;
		public final View shareButton;
		public final View deleteButton;
		

		public SavedItemViewHolder(View convertView) {

			nameView = (TextView) convertView.findViewById(R.id.itemName);
			photoView = (ImageView) convertView.findViewById(R.id.photoIV);
			shareButton = convertView.findViewById(R.id.shareBtn);
			deleteButton = convertView.findViewById(R.id.deleteBtn);	
		}
	}
	
	@Override
    public final void onBackRequested() {
		
    	// Back first leaves selection mode, so finishing takes a second press.
    	if(inSelectionMode)
    	{
    		inSelectionMode = false;
    		selectedItemId = -1;
    		if(itemsListView != null && itemsListView.getAdapter() != null)
    		{
    			((SavedItemsAdapter) itemsListView.getAdapter()).notifyDataSetChanged();
    		}	    		
    	}else
    	{
    		finish();
    	}
    }		
}
