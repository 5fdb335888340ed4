/*
 * Edits one journal note tied to a point of interest. On start, a background task works out which
 * journal entry to edit and fills in the place name, note text and date. It then starts a cursor
 * loader that lists the entry's photos in a horizontal list, queried by poi id, or by place name
 * when entryId is -1. The date picker, time picker, note dialog and photo picker all write into
 * the shared entry field. Save stores that entry once and returns its date, the new-entry flag and
 * the journal id to the caller.
 */
package com.velbevik.view.journal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Journal;
import com.velbevik.model.Poi;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.HorizontalListView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GuideTripJournalEditNoteActivity
        extends BaseMtripActivity
        implements LoaderManager.LoaderCallbacks, DatePickerFragment.DateSelectedListener,
        UserMessageDialog.UserMessageListener, TimePickerFragment.TimeSetListener {

    /**
     * The entry being edited. It is assigned on the load task's worker thread and read on the UI
     * thread after that task publishes progress; onDestroy sets it back to null.
     */
    Journal entry;
    
    /** Indicates whether this activity creates a new entry for this poi. */
    boolean newEntry;
    
    /**
     * Used by showDate. Day and weekday use the app's locale; hour and period use the default
     * locale.
     */
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat dayNameFormat;
    private SimpleDateFormat hourFormat;
    private SimpleDateFormat periodFormat;
    
    /**
     * Loaded only when the KY_F_US_B_P extra is true; otherwise it stays null and the entry comes
     * from stored journal data or a blank Journal.
     */
    Poi poi;

	/** id used to query the photos; -1 to query them by {@link #entryKey} */
    private int entryId;
    
    /** the place name used to query the photos */
    private String entryKey;

    private TextView poiNameView;
	PhotoCursorAdapter photoAdapter;
	private HorizontalListView photoListView;
	private TextView dayView;
	private TextView dayNameView;
	private TextView hourView;
	private TextView datePeriodView;
	TextView noteView;
	private View addNoteButton;
    
    @Override
	public void onLoadFinished(Loader loader, Object dataCursor) {
		// The adapter finds its image column inside swapCursor, so the cursor must go through this
		// call rather than being bound directly.
		photoAdapter.swapCursor((Cursor) dataCursor);
        updateNoteVisibility();
	}
    
    @Override
    public final void onBackRequested() {
    	// Leaves without saving. It only clears the new-journal preference and reports a cancel.
    	preferences.putBoolean("PREF_IS_NEW_JOURNAL", false);
    	
        setResult(RESULT_CANCELED);
        finish();
    }
    
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		// Every findViewById call below depends on this layout being set first.
		setContentView(R.layout.guide_trip_journal_edit_note_activity);

		dayFormat = new SimpleDateFormat("dd", AppPreferences.getLocale(getApplicationContext()));
		dayNameFormat = new SimpleDateFormat("EEE",
				AppPreferences.getLocale(getApplicationContext()));
		// A 12-hour clock with a quoted colon, so 14:05 shows as "2:05"; the AM/PM marker is shown
		// separately by periodFormat.
		hourFormat = new SimpleDateFormat("h':'mm");
		periodFormat = new SimpleDateFormat("a");
		
		poiNameView = (TextView) findViewById(R.id.poiNameTV);
		// Hidden until the load task publishes a non-null place name.
		poiNameView.setVisibility(View.GONE);
		View addPhotoButton = findViewById(R.id.addAPictureBtn);
		addNoteButton = findViewById(R.id.addANoteBtn);
		
		addNoteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the note dialog with empty text, while tapping the note view opens it with
				// the current note.
				ActivityLauncher.showListDialog(getSupportFragmentManager(),//
						"", "", 1);
			}
		});
		addPhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openAddJournalPicture(GuideTripJournalEditNoteActivity.this);
			}
		});
        
        findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
            	// Marks the poi's state in the current itinerary and returns RESULT_OK, but does
            	// not store the note.
            	if (poi != null)
            		DatabaseManager.getInstance(getApplicationContext())//
            		.updatePoiState(true, poi.id, Itinerary.getCurrent(//
            				DatabaseManager.getInstance(getApplicationContext())).id);
            	setResult(RESULT_OK);
                finish();
            }
        });
        
        photoListView = (HorizontalListView) findViewById(R.id.photoHLV);
        noteView = (TextView) findViewById(R.id.noteET);
        
        findViewById(R.id.changeDateLL).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes -1 when the entry has no date yet.
				Date d = entry.getDate();
				ActivityLauncher.showDateDialog(getSupportFragmentManager(),
						false, d != null ? d.getTime() : -1, false);
			}
		});
        findViewById(R.id.changeTimeLL).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Seeds the time picker with the entry's hour and minute, or the current time when
				// the entry has no date.
				Calendar calendar = Calendar.getInstance();
				Date d = entry.getDate();
				if (d != null)
		            calendar.setTime(d);
				TimePickerFragment.newInstance(getSupportFragmentManager(),//
		        		calendar.get(Calendar.HOUR_OF_DAY),//
		        		calendar.get(Calendar.MINUTE));
			}
		});
        
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            
        	// Belongs to this one listener instance, so a second tap before finish() takes effect
        	// does not store the entry twice.
        	private boolean saved;

        	@Override
            public void onClick(View view) {
        		// Does nothing until the load task has assigned entry.
        		if (entry == null)
        			return;
        		if (poi != null)
                	DatabaseManager.getInstance(getApplicationContext())//
                	.updatePoiState(true, poi.id, Itinerary.getCurrent(//
    	            		DatabaseManager.getInstance(getApplicationContext())).id);
        		entry.text = noteView.getText().toString();
                
        		// Fills in the device's last known location only when the entry has none; if the
        		// provider has no fix, the entry is saved without coordinates.
        		if (!entry.hasLocation()) {
        			Location location = LocationProvider.getInstance().getLastLocation();
            		if (location != null) {
            			entry.setLatitude(location.getLatitude());
            			entry.setLongitude(location.getLongitude());
            		}
        		}
        		
        		if (!saved) {
        			// With a poi that has a picture, the poi image is loaded and saved with the
        			// entry; any other case uses the plain saveEntry call.
        			if (poi != null && poi.picture != null) {
        				getOrCreateDao().saveJournalEntry(entry, //
            					getConfigDao().loadImage(poi.picture, getApplicationContext()),//
            					GuideTripJournalEditNoteActivity.this, //
                            	DatabaseManager//
                            	.getInstance(getApplicationContext()));
                	} else {
                		getOrCreateDao().saveEntry(entry,//
                				GuideTripJournalEditNoteActivity.this, //
                				DatabaseManager//
                				.getInstance(getApplicationContext()));
                	}
                    saved = true;
        		}
        		
        		// The caller receives the entry's date in millis, whether it was newly created,
        		// and its journal id.
        		Intent intent = new Intent();
        		
        		intent.putExtra(//
        				"date", entry.getDateMillis());
        		intent.putExtra("IS_NEW_ENTRY", newEntry);
        		intent.putExtra("KY_ID_JOURNAL", entry.journalId);
        		
        		setResult(RESULT_OK, intent);
                finish();
        	}
        });
        
        dayView = (TextView) findViewById(R.id.dayTV);
        dayNameView = (TextView) findViewById(R.id.dayNameTV);
        hourView = (TextView) findViewById(R.id.hourTV);
        datePeriodView = (TextView) findViewById(R.id.datePeriodTV);
        
        noteView.setTypeface(FontUtils.getTypeface(getApplicationContext()));
        noteView.setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View v) {
				ActivityLauncher.showListDialog(//
	        			getSupportFragmentManager(),//
	        			noteView.getText().toString(), "",//
        				1);
			}
		});
        
        // Looks up the entry off the UI thread. Progress updates fill in the views, and
        // onPostExecute starts the photo loader once it knows the id or key to query by.
        new AsyncTask<Void, Object, LoadResult>() {

			@Override
			protected LoadResult doInBackground(Void... params) {
				return loadPoiData();
			}
			
			@Override
			protected void onPostExecute(LoadResult result) {
				super.onPostExecute(result);
				// The activity may be closing by the time the lookup ends; starting a loader then
				// is skipped.
				if (isFinishing())
					return;
				if (result != null) {
					switch (result.type) {
					case LoadResult.TYPE_INT:
						// The photo list is set up only for a positive id; otherwise the adapter
						// stays null and no loader runs.
						if (result.entryId > 0) {
							entryId = result.entryId;
							photoAdapter = new PhotoCursorAdapter(getApplicationContext());
					        photoListView.setAdapter(photoAdapter);
					        getSupportLoaderManager().initLoader(//
					        		0, null,//
					        				GuideTripJournalEditNoteActivity.this);
						}
						break;
					case LoadResult.TYPE_STRING:
						if (!StringUtils.isEmpty(result.key)) {
						       entryKey = result.key;
						       // -1 makes onCreateLoader query photos by entryKey instead of by
						       // poi id.
						       entryId = -1;
						       photoAdapter = new PhotoCursorAdapter(getApplicationContext());
						       photoListView.setAdapter(photoAdapter);
						       getSupportLoaderManager().initLoader(//
						        		0, null,//
						        			GuideTripJournalEditNoteActivity.this);
						}
						break;
					}
				}
			}

			// Tries, in order: the place entry for the poi id, the entry for the facebook-session
			// extra id, a new Journal for the loaded poi, an entry found by the poi's name, and
			// finally a blank Journal. Returns null if anything throws. When only the blank
			// Journal is made, the result's type stays 0, so onPostExecute starts no loader.
			private LoadResult loadPoiData() {
				LoadResult res = new LoadResult();
				try {
				
					int idPoi = getIntent().getIntExtra("ID_POI_KEY", -1);
					int id = getIntent()//
							.getIntExtra("facebook-session", -1//
									);
					if (getIntent().getBooleanExtra("KY_F_US_B_P", false)) {
						// The extra's value is used as the key to load the poi; after that, the
						// poi's own poiId is used for the entry lookup.
						poi = Poi.load(idPoi,//
								DatabaseManager.getInstance(getApplicationContext()));
						if (poi != null)
							idPoi = poi.poiId;
					}
					String placeName = null;
					if (idPoi > 0) {
						entry = getOrCreateDao().getPlaceEntry(idPoi);
						if (entry != null) {
							res.type = LoadResult.TYPE_INT;
							res.entryId = idPoi;
						}
					}
					if (entry == null && id > 0) {
						entry = getOrCreateDao().getEntry(id);
						if (entry != null) {
							res.type = LoadResult.TYPE_INT;
							// For an entry found by id, the poi id it stores is what the photo
							// query uses.
							res.entryId = entry.poiId;
						}
					}
					
					if (entry == null) {
						if (idPoi > 0) {
							if (poi != null) {
								// Reached only with a loaded poi, so a positive idPoi without a
								// poi falls through to the name lookup or the blank entry.
								newEntry= true;
								entry = new Journal(poi, //
										2);
								res.type = LoadResult.TYPE_INT;
								res.entryId = poi.poiId;
								placeName = poi.name;
							}
						}
					} else if (entry != null){
						placeName = entry.poiName;
					}
					
					// Reached only when a poi was loaded but its poiId is not positive, because
					// any positive id with a poi was handled just above.
					if (entry == null && poi != null) {
						newEntry = true;
						entry = getOrCreateDao()//
							.getEntryByPlaceName(poi.name);
						if (entry == null)
							entry = new Journal(poi, 2);
						placeName = poi.name;
						res.type = LoadResult.TYPE_STRING;
						res.key = poi.name;
					}
					
					// Progress code 111 refreshes the note button and note view before code 0
					// fills in the views.
					if (entry == null) {
						newEntry = true;
						entry = new Journal(2);
						placeName = entry.poiName;
						publishProgress(111, placeName);
					}
					
					// Code 0 carries the place name, which may be null, for onProgressUpdate to
					// show.
					publishProgress(0, placeName);
					return res;
					
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}

			// values[0] is the progress code and values[1] the place name. Input with fewer than
			// two values or a null code is ignored.
			protected void onProgressUpdate(Object[] values) {
				super.onProgressUpdate(values);
				if (values == null
						|| values.length < 2
						|| values[0] == null)
					return;
				try {
					int current = Integer.valueOf(values[0].toString());
					AppUtils.logDebug();
					switch (current) {
					case 111:
						updateNoteVisibility();
						break;
					case 0:
		        		if (isFinishing())
		        			break;
						if (poiNameView != null) {
							if (values[1] != null) {
								poiNameView.setText(values[1].toString());
								poiNameView.setVisibility(View.VISIBLE);
							}
							// Shows the current time when the entry has no date, but does not
							// write that time into the entry.
							if (entry.text != null)
								noteView.setText(entry.text);
							Date date = entry.getDate();
							if (date != null)
								showDate(date);
							else
								showDate(new Date());
						}
						break;
					}
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
			}
        	
        }.execute();
		
	}

    /**
     * A type of TYPE_INT means entryId is set and TYPE_STRING means key is set; any other type,
     * including the default 0, starts no photo query.
     */
    public static final class LoadResult {
		private static final int TYPE_INT = 11;
		private static final int TYPE_STRING = 12;
		public int type;
		public int entryId;
		/** the place name used as a key */
		public String key;
	}
	private static final class PhotoViewHolder {
		public int position;
        public ImageView photoView;

        /**
         * Looks up the image view once per inflated row; bindView then reads it from the view's
         * tag.
         */
        public PhotoViewHolder(View container) {
            photoView = (ImageView) container.findViewById(R.id.photoIV);
        }
    }
	/**
	 * Updates the entry first, then the four date labels, so the labels always show what will be
	 * saved.
	 */
	private void applyDateMillis(long dateMillis) {
        Date d = new Date(dateMillis);
        entry.setDate(dateMillis);
        showDate(d);
	}
    
    private void updateNoteVisibility() {
    	if (addNoteButton == null || noteView == null)
    		return;
		String s = entry.text;
		// A null or empty note counts as no note: the add-note button is shown and the note view
		// is hidden.
		boolean hasNote = s != null && s.length() > 0;
    	addNoteButton.setVisibility(hasNote ? View.GONE : View.VISIBLE);
    	noteView.setVisibility(hasNote ? View.VISIBLE : View.GONE);
    }
    
	/**
	 * The image column index is found each time a cursor is set, and bindView reads file names by
	 * that cached index.
	 */
	final class PhotoCursorAdapter extends ResourceCursorAdapter {

    	private int imageColumn;

		public PhotoCursorAdapter(Context context) {
            // Starts with no cursor and flags 0; rows appear once onLoadFinished swaps in the
            // loader's cursor.
            super(context,//
                    R.layout.guide_trip_journal_edit_note_photo_items, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(//
                    Context.LAYOUT_INFLATER_SERVICE);
            View container = inflater.inflate(//
                    R.layout.guide_trip_journal_edit_note_photo_items,//
                    parent, false);
            PhotoViewHolder holder = new PhotoViewHolder(container);
            container.setTag(holder);
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                	
                }
            });
            return container;
        }

        @Override
        public void bindView(View container, Context context, Cursor cursor) {
            PhotoViewHolder holder = (PhotoViewHolder) container.getTag();
            holder.position = cursor.getPosition();
			String file = cursor.getString(imageColumn);
			ImageLoader.loadLocalImage(file,//
					holder.photoView, true);
        }

        @Override
        public void changeCursor(Cursor cursor) {
        	// A null cursor keeps the previous index, which is harmless because no rows are bound
        	// then.
        	if (cursor != null)
        		imageColumn = cursor.getColumnIndex("ZJOURNALENTRY_ZIMAGEFILENAME");
        	
            super.changeCursor(cursor);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
        	if (newCursor != null)
        		imageColumn = newCursor.getColumnIndex("ZJOURNALENTRY_ZIMAGEFILENAME");
        	
            return super.swapCursor(newCursor);
        }
        
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loader 0 is the photo loader started in onPostExecute or restarted after a photo is
		// added.
		getSupportLoaderManager().destroyLoader(//
				0);
		dayFormat = null;
		dayNameFormat = null;
		hourFormat = null;
		photoAdapter = null;
		entry = null;
		poi = null;
		dayView = null;
		dayNameView = null;
		hourView = null;
		noteView = null;
		addNoteButton = null;
		periodFormat = null;
		datePeriodView = null;
		photoAdapter = null;
		photoListView = null;
		poiNameView = null;
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Only RESULT_OK results are handled. 923 carries a chosen location, 83 a picked photo,
		// and 39 a date in millis. super is called in every case.
		if (arg1 == RESULT_OK)
			switch (arg0) {
	    	case 923:
	    		if (arg2 != null) {
					Bundle bundle = arg2//
							.getBundleExtra("LOCATION_BUNDLE_KEY");
					if (bundle != null) {
						entry.setLatitude(bundle.getDouble(//
								"center_latitude_key"));
						entry.setLongitude(bundle.getDouble(//
								"center_longitude_key"));
					}
				}
	    	break;
			case 83:
				if (arg2 == null)
					break;
				final Uri uri = arg2.getData();
				// Adds the picked photo as a separate journal record with a new local id and the
				// last known location. That record takes its date from the media store's
				// DATE_ADDED seconds multiplied by 1000, so 1500 s becomes 1 500 000 ms.
				AsyncTask<Void, Object, Date> task = new AsyncTask<Void, Object, Date>() {

					@Override
					protected Date doInBackground(Void... params) {
						return loadJournalDate();
					}
					
					private Date loadJournalDate() {
						Journal journalEntry = null;
						if (poi != null) {
							// Uses a new record built from the poi when one is loaded; otherwise
							// it copies the entry being edited.
							journalEntry = new Journal(poi, 1);
						} else if (entry != null) {
							journalEntry = new Journal(entry);
						}
						// With neither a poi nor an entry, nothing is saved.
						if (journalEntry == null)
							return new Date();
						// If the record has no positive poi id, it falls back to the ID_POI_KEY
						// extra, which can still be -1.
						if (journalEntry.poiId <= 0)
							journalEntry.poiId = getIntent().getIntExtra(//
									"ID_POI_KEY", -1);
						
						journalEntry.setIdLocal(StringUtils.newUuid());
						
						Location l = LocationProvider.getInstance().getLastLocation();
						if (l != null) {
							journalEntry.setLatitude(l.getLatitude());
							journalEntry.setLongitude(l.getLongitude());
						}
						
						try {
							// Waits 1.5 s on the worker thread before querying the media store.
							Thread.sleep(1500);
							String[] projection = {//
							        MediaStore.MediaColumns.DATE_ADDED };
							Cursor c = getContentResolver()//
									.query(uri, projection,//
											null, null, null);
							c.moveToFirst();
							
							int vIndex = c.getColumnIndex(//
									projection[0]);
							
							journalEntry.setDate(//
									c.getLong(vIndex) * 1000);
							c.close();
						} catch (Exception e) {
							// keep the entry's current date
						}
						getOrCreateDao()//
						.saveJournalEntryFromUri(//
								journalEntry,
								uri,
								getApplicationContext(),
								GuideTripJournalEditNoteActivity.this,
								DatabaseManager//
								.getInstance(getApplicationContext()));
						if (journalEntry != null && journalEntry.getDate() != null)
							return journalEntry.getDate();
						return new Date();
					}

					@Override
					protected void onPreExecute() {
						DatabaseManager.getInstance(getApplicationContext());
						getOrCreateDao();
						// Posts message 93 before the work starts; onPostExecute sends
						// notification 93 when it ends.
						postEmptyMessage(93);
					}

					@Override
					protected void onPostExecute(Date result) {
						// Re-runs the photo query so the new photo shows up. There is no loader to
						// restart when the adapter was never created.
						if (photoAdapter != null)
							//invalidate the adapter to refresh cursor
							getSupportLoaderManager().restartLoader(//
									0, null, GuideTripJournalEditNoteActivity.this);
						sendNotificationMessage(93);
					}
					
				};
				task.execute();
				break;
			case 39:
				// Applies whatever value the extra holds, and -1 when it is absent.
				long long1 = arg2.getLongExtra(//
		        		"KY_LAST_SHARE_DATE", -1);
				applyDateMillis(long1);
				break;
			}
		super.onActivityResult(arg0, arg1, arg2);
	}
	
	private void showDate(Date d) {
		// A null date leaves the labels unchanged.
		if (d != null) {
            dayView.setText(dayFormat.format(d));
            dayNameView.setText(dayNameFormat.format(d));
            hourView.setText(hourFormat.format(d));
            datePeriodView.setText(periodFormat.format(d));
		}
	}
    
	@Override
	public void onMessageSubmitted(String message, int what) {
		noteView.setText(message);
		entry.text = message;
        updateNoteVisibility();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		AsyncCursorLoader cursorLoader = new AsyncCursorLoader(this) {

			@Override
			public Object loadInBackground() {
				if (entryId >= 0)
					return getOrCreateDao().queryEntriesByPoi(entryId);
				else
					return getOrCreateDao().queryEntriesByName(entryKey);
			}
			
		};
		return cursorLoader;
	}
	@Override
	public void onLoaderReset(Loader arg0) {
		// Detaches the old cursor so the adapter no longer reads it after the loader releases it.
		photoAdapter.swapCursor(null);
	}
	@Override
	public final void onLocationResult(int what, int reason, Location location) {
	}
	@Override
	public final boolean shouldRegisterLocationReceiver() {
		return false;
	}
	@Override
	public void onDateSelected(long dateMillis, boolean isTimeEntered) {
		// The isTimeEntered flag is ignored; the selected millis replace the whole date.
		applyDateMillis(dateMillis);
	}
	@Override
	public boolean onTimeSelected(int hourOfDay, int minute) {
		if (entry != null && !isFinishing() ) {
			Date d = entry.getDate();
			Calendar calendar = Calendar.getInstance();
			if (d != null)
				calendar.setTime(d);
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			applyDateMillis(calendar.getTimeInMillis());
		}
		return true;
	}
}
