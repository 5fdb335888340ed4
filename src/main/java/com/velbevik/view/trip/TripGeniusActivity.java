/*
 * Builds a trip-generation screen whose dates, global and per-category visit intensities and
 * favorite options are saved to app preferences as the user changes them. At startup a background
 * task fills in dates, favorite flags and the accommodation name from the current itinerary, while
 * loader 0 feeds categories to an adapter that caches each category's saved intensity. The launch
 * button shows a cancellable wait dialog and runs the generator on a new thread. Cancelling or
 * dismissing that dialog sets the generator's static cancelled flag, which onTripGenerated checks
 * before it finishes or opens the trip. onDestroy nulls view fields, so late callbacks test for
 * null or isFinishing first.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.types.AddMode;
import com.velbevik.genius.engine.TripGenerator;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.CategoryQuery;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.fragment.dialog.StartingPointDialog;
import com.velbevik.view.fragment.dialog.WaitDialogFragment;
import com.velbevik.view.fragment.map.MapPickerFragment;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.trip.dialog.AccommodationPickerDialog;

import java.util.HashMap;

public class TripGeniusActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		SwitchButton.OnCheckedListener, AccommodationDialog.AccommodationListener, StartingPointDialog.StartingPointListener,
		SingleChoiceListDialog.ItemChoiceListener, MapPickerFragment.MapPickerListener {

	/**
	 * Binds category rows to a name label and a seek bar, and keeps a map of per-category
	 * intensities read from preferences so that binding a row needs no preference lookup.
	 */
	private final class CategoryAdapter extends ResourceCursorAdapter {

		/**
		 * Column indexes are resolved in loadIntensities each time a cursor arrives, so they
		 * always match the cursor currently bound.
		 */
		private int categoryIdColumn;

		private int categoryNameColumn;

		/**
		 * Keys have the form "U_INTENSITY_<categoryId>", the same format used as the preference
		 * key, so one string serves both lookups.
		 */
		private final HashMap<String, Float> intensityByCategory = new HashMap<String, Float>();

		CategoryAdapter(Cursor c) {
			super(TripGeniusActivity.this.getApplicationContext(), R.layout.trip_genius_items, c, 0);
			// The cache must be filled before the first bindView, which reads it.
			this.loadIntensities(c);
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView, so every recycled row carries one.
			final ViewHolder holder = (ViewHolder) view.getTag();

			// The id is kept in the holder because the seek bar listener created in newView reads
			// it later to know which category to save.
			holder.categoryId = Integer.valueOf(cursor.getInt(this.categoryIdColumn));
			final String name = cursor.getString(this.categoryNameColumn);
			holder.nameView.setText(name);

			// A category with no cached entry falls back to 2.5, the same default loadIntensities
			// uses when reading preferences.
			Float intensity = this.intensityByCategory.get("U_INTENSITY_" + holder.categoryId);
			if (intensity == null) {
				intensity = Float.valueOf(2.5f);
			}

			// update progress bar
			holder.intensitySeekBar.setProgress((int) (intensity.floatValue() * 24.0));
		}

		@Override
		public final void changeCursor(Cursor cursor) {
			// The cache is refreshed before the base class takes the new cursor, so rows bound
			// afterwards see the new values.
			this.loadIntensities(cursor);
			super.changeCursor(cursor);
		}

		/**
		 * Loads the intensities &amp; id/name column index
		 * 
		 * @param c cursor
		 */
		private void loadIntensities(Cursor c) {
			// A null cursor leaves the old column indexes and cache untouched.
			if (c == null) {
				return;
			}

			this.categoryIdColumn = c.getColumnIndex("ZCATEGORY_ZIDMTRIP");

			// Walks the whole cursor, reading the saved intensity for every category id into the
			// cache, with 2.5 for ids that have none.
			while (c != null & c.moveToNext()) {
				final String key = "U_INTENSITY_" + c.getInt(this.categoryIdColumn);
				final float tmpI = AppPreferences.getFloat(TripGeniusActivity.this.getApplicationContext(), key, 2.5f);

				this.intensityByCategory.put(key, Float.valueOf(tmpI));
			}

			// The name column index is only looked up after the loop, since bindView is the only
			// reader.
			this.categoryNameColumn = c.getColumnIndex("ZCATEGORY_ZNAME");
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {

			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.trip_genius_items, parent, false);
			// One listener is created per row view and reads holder.categoryId when touched, so it
			// follows whichever category the recycled row is bound to at that moment.
			final ViewHolder holder = new ViewHolder(v);

			holder.intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// nothing
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Only the final position is saved: progress 36 is stored as 36 / 24.0 = 1.5
					// for this category.
					AppPreferences.setIntensity(TripGeniusActivity.this.getApplicationContext(), holder.categoryId.intValue(), (float) (seekBar.getProgress() / 24.0));

					// update cache
					CategoryAdapter.this.intensityByCategory.put("U_INTENSITY_" + holder.categoryId.intValue(), (float) (seekBar.getProgress() / 24.0));
				}
			});

			v.setTag(holder);
			return v;
		}

		/**
		 * As in changeCursor, the cache is reloaded before the base class swaps, so bound rows
		 * read fresh values.
		 */
		@Override
		public final Cursor swapCursor(Cursor c) {
			this.loadIntensities(c);
			return super.swapCursor(c);
		}

		private final class ViewHolder {
			protected Integer categoryId;
			public final SeekBar intensitySeekBar;
			public final TextView nameView;

			public ViewHolder(View v) {
				this.nameView = (TextView) v.findViewById(R.id.itemName);
				this.intensitySeekBar = (SeekBar) v.findViewById(R.id.itemSB);
			}
		}

	}

	/**
	 * Created in startBackgroundServices and started on a new thread by the launch button; it
	 * reads dateFragment, onlyFavorites and startLocation when it runs.
	 */
	private Runnable generateTripRunnable;
	private LinearListView categoriesList;
	private View separatorView, separatorFavView, favoriteTypeView;
	/**
	 * Posted to the UI thread once the generation runnable ends, whether it succeeded or threw.
	 */
	private Runnable uiUpdateRunnable = new TripGeniusRefresher(this);
	TextView accommodationText;
	SwitchButton onlyFavoriteSwitch;
	View helperOnlyUseFavView;
	TowDateFragment dateFragment;
	private TextView startingPointText;
	private Location startLocation;
	/**
	 * accommodationsAvailable and onlyFavorites are written by TripDataLoadTask's background step;
	 * showAccommodation is set once during startup.
	 */
	boolean accommodationsAvailable, onlyFavorites, showAccommodation;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The list is null once onDestroy has run, so a late load is dropped.
		if (this.isFinishing() || this.categoriesList == null) {
			return;
		}

		if (data == null) {
			this.categoriesList.setAdapter(null);
		} else {
			// A new adapter is built for each result; its constructor reads the saved intensities
			// from the cursor.
			this.categoriesList.setAdapter(new CategoryAdapter(data));
		}
	}

	@Override
	public final void onBackRequested() {
		// Cancelled result tells the caller no trip was produced.
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == null) {
			return;
		}

		// Each switch writes a single preference; favorite and overwrite flags are stored as 1 or
		// 0 ints, the only-favorites flag as a boolean.
		switch (buttonView.getId()) {
		case R.id.overwriteVisitSB:
			// change the generate value only
			AppPreferences.setInt(this.getApplicationContext(), "U_DO_REGENERATE", isChecked ? 1 : 0);
			break;
		case R.id.favoriteSB:
			// change the included favorite value only
			AppPreferences.setInt(this.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", isChecked ? 1 : 0);
			break;

		// Turning on only-favorites hides the category and favorite-type sections, since
		// intensities per category are not offered in that mode, and the field is updated so the
		// generator reads it.
		case R.id.onlyUsedFavorite:
			this.separatorView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			this.separatorFavView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			this.favoriteTypeView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			this.preferences.setBoolean("KY_IS_ONLY_FAV", isChecked);
			this.onlyFavorites = isChecked;
			this.categoriesList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The wait dialog uses the same string resource id as its request code, which onCancel2
		// and onDismissed compare against to detect cancellation.
		case R.id.launchBtn:// launch/generate a trip
			this.getApplicationContext();
			AnalyticsEvents.logUserAction("Genius start");
			ActivityLauncher.showProgressDialog(this.getSupportFragmentManager(), this.getString(R.string.Cancel), this.getString(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary),
					R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary);

			// Generation runs off the UI thread; its result comes back through uiUpdateRunnable.
			new Thread(this.generateTripRunnable).start();
			break;
		case R.id.selectedStartingPointBtn:
			StartingPointDialog.open(this.getSupportFragmentManager());
			break;
		default:
			break;
		}
	}

	@Override
	public final void onCurrentLocationSet(Location location) {
		if (this.isFinishing()) {
			return;
		}
		// A null location leaves the generator with no start point.
		this.startLocation = location; // maybe NULL
		if (this.startingPointText != null) {
			this.startingPointText.setText(R.string.Start_from_current_location);
		}
	}

	@Override
	public final void onCancel2(int requestCode, String identifier, Object tag) {
		super.onCancel2(requestCode, identifier, tag);
		// Only the generation wait dialog sets the static flag; the running generator and
		// onTripGenerated both see it.
		if (requestCode == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
			TripGenerator.cancelled = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Loader 0 is the category loader started in startBackgroundServices.
		this.getSupportLoaderManager().destroyLoader(0);

		// Fields are nulled so background callbacks that arrive later hit their null checks
		// instead of touching released views.
		this.dateFragment = null;
		this.generateTripRunnable = null;
		this.categoriesList = null;

		this.separatorView = null;
		this.uiUpdateRunnable = null;
		this.separatorFavView = null;
		this.favoriteTypeView = null;
		this.accommodationText = null;
		this.onlyFavoriteSwitch = null;
		this.helperOnlyUseFavView = null;
		this.startingPointText = null;
		this.startLocation = null;
	}

	@Override
	public final void onDismissed(int requestCode) {
		super.onDismissed(requestCode);
		// Dismissing the wait dialog counts as cancelling, as in onCancel2.
		if (requestCode == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
			TripGenerator.cancelled = true;
		}
	}

	@Override
	public final void onItemChosen(int requestCode, int identifier) {
		switch (requestCode) {
		// Request 1040 is the accommodation choice; each identifier leads to a guide launch, an
		// existence check or the accommodation dialog.
		case 1040:
			switch (identifier) {
			case 12111113:
				GuideLauncher.launchGuideActivityFlagged(900001, this, false, AddMode.ACCOMODATION_GENIUS);
				break;
			case 900000:
			case 12111111:
				// The database query runs on a background thread; its boolean decides on the UI
				// thread between the private place dialog and opening the guide.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... args) {
						return Poi.accommodationExists((DatabaseManager) DatabaseManager.getInstance(TripGeniusActivity.this.getApplicationContext()));
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// The activity may have closed while the query ran.
						if (TripGeniusActivity.this.isFinishing()) {
							return;
						}

						// With no stored accommodation the private place dialog is shown instead
						// of the guide.
						if (result.booleanValue() == false) {
							ActivityLauncher.showAdDialog(-1, 102, 900000, R.string.Private_Place, TripGeniusActivity.this.getSupportFragmentManager());
						} else {
							GuideLauncher.launchGuideActivityFlagged(900000, TripGeniusActivity.this, true, AddMode.ACCOMODATION_GENIUS);
						}
					}
				}.execute();
				break;
			case 12111112:
				AccommodationDialog.open(this.getSupportFragmentManager(), 900000);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(this) {
			@Override
			public Cursor loadInBackground() {
				// Runs on the loader's background thread; the resulting cursor is handed to
				// onLoadFinished.
				return AppUtils.prepareCursor(CategoryQuery.getCategories(DatabaseManager.getInstance(TripGeniusActivity.this.getApplicationContext())));
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is cleared so it stops using a cursor the loader is releasing.
		if (this.categoriesList != null) {
			this.categoriesList.setAdapter(null);
		}

	}

	@Override
	public final void onLocationResult(int requestType, int identifier, Location location) {
		// nothing
	}

	@Override
	public final void onPrivatePlaceRequested(int poiType, int identifier) {
		// Passes the poi type and identifier through unchanged to the private place dialog.
		ActivityLauncher.showAdDialog(-1, poiType, identifier, R.string.Private_Place, this.getSupportFragmentManager());
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);

		// The layout must be set before any findViewById below.
		this.setContentView(R.layout.trip_genius_activity);
		AnalyticsEvents.logActivityView("Genius");

		// Called here on the UI thread, ahead of the background tasks that use the database.
		DatabaseManager.getInstance(this.getApplicationContext());

		// generate trip
		this.generateTripRunnable = new Runnable() {
			@Override
			public final void run() {
				// Any failure is only reported, so the UI refresh below still runs and the wait
				// dialog is closed.
				try {
					final Context c = TripGeniusActivity.this.getApplicationContext();
					final DatabaseManager dbh = DatabaseManager.getInstance(TripGeniusActivity.this.getApplicationContext());

					// dateFragment is assigned later in this method, but the runnable only runs
					// after a launch click, by which time it is set.
					final long arrivalDate = TripGeniusActivity.this.dateFragment.getArrivalTime();
					final long departureDate = TripGeniusActivity.this.dateFragment.getDepartureTime();
					// Only-favorites mode forces the value 2; otherwise the saved switch value is
					// used, defaulting to 1.
					final int includedFavorites = TripGeniusActivity.this.onlyFavorites ? 2 : AppPreferences.getInt(TripGeniusActivity.this.getApplicationContext(), "U_DO_INCLUDE_FAVORITES",
							1);

					if (TripGeniusActivity.this.startLocation != null) {
						final Location loc = TripGeniusActivity.this.startLocation;
						new org.mapsforge.a.a.a(loc);
					}
					new TripGenerator(c, dbh, arrivalDate, departureDate, includedFavorites);

				} catch (final Exception e) {
					AppUtils.handleException(e, false);
				}

				// Reached on success and on error alike, so the screen always leaves its waiting
				// state.
				TripGeniusActivity.this.runOnUiThread(TripGeniusActivity.this.uiUpdateRunnable);
			}
		};

		this.separatorView = this.findViewById(R.id.separatorLL);
		this.separatorFavView = this.findViewById(R.id.separatorLLFav);
		this.favoriteTypeView = this.findViewById(R.id.favoriteTypeLL);

		// trip launcher
		this.findViewById(R.id.launchBtn).setOnClickListener(this);

		this.categoriesList = (LinearListView) this.findViewById(R.id.categoriesPrefLV);
		this.accommodationText = (TextView) this.findViewById(R.id.selectedAccommodationTV);
		// The date picker is a fragment declared in the layout, found through the fragment manager
		// rather than as a view.
		this.dateFragment = (TowDateFragment) this.getSupportFragmentManager().findFragmentById(R.id.dateFragment);

		final AppState state = AppState.getInstance(this.getApplicationContext());
		// The accommodation section is offered only when the app state reports the map ready or
		// changed.
		this.showAccommodation = state.isMapReady || state.hasChanged;

		if (this.showAccommodation == false) {
			this.hideAccommodationSection();
		} else {
			// accommodation picker
			this.findViewById(R.id.selectedAccommodationBtn).setOnClickListener(new AccommodationPickerClickListener(this));
		}

		// categories preferences list
		this.categoriesList.setVisibility(this.onlyFavorites ? View.GONE : View.VISIBLE);
		// onlyFavorites is still false here; TripDataLoadTask updates the switch once the saved
		// value and favorites are known.
		this.separatorFavView.setVisibility(this.onlyFavorites ? View.GONE : View.VISIBLE);
		this.favoriteTypeView.setVisibility(this.onlyFavorites ? View.GONE : View.VISIBLE);

		// extra features
		// 1. included favorite(s)
		final SwitchButton sb = (SwitchButton) this.findViewById(R.id.favoriteSB);
		// The switch is on only when the saved int is exactly 1; a missing value defaults to on.
		sb.setChecked(AppPreferences.getInt(this.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1) == 1 ? true : false);
		sb.setOnCheckedChangeListener(this);

		// 2. overwrite existing schedule
		final SwitchButton sbw = (SwitchButton) this.findViewById(R.id.overwriteVisitSB);
		sbw.setChecked(AppPreferences.getInt(this.getApplicationContext(), "U_DO_REGENERATE", 1) == 1 ? true : false);
		sbw.setOnCheckedChangeListener(this);

		// only favorites
		this.onlyFavoriteSwitch = (SwitchButton) this.findViewById(R.id.onlyUsedFavorite);
		this.onlyFavoriteSwitch.setOnCheckedChangeListener(this);
		this.helperOnlyUseFavView = this.findViewById(R.id.helperOnlyUseFav);

		// hide starting point !
		this.findViewById(R.id.selectedStartingPointBtn).setVisibility(View.GONE);
		// The starting point button and its separator are hidden, so startingPointText is not
		// looked up and its setters below guard against null.
		this.findViewById(R.id.separatorLLStartingPoinTrue).setVisibility(View.GONE);

		// visit intensity
		final TextView intensityView = (TextView) this.findViewById(R.id.visitIntensityValueTV);

		// Fallback minimum intensity used when the string resource cannot be parsed as a number.
		double minI = 0.85;
		try {
			final String rawDoMin = this.getString(R.string.mtrip_min_do_intensity);
			minI = Double.valueOf(rawDoMin);
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		}

		float intensity = AppPreferences.getFloat(this.getApplicationContext(), "U_DO_INTENSITY", 1.0f);

		final SeekBar intensitySeekBar = (SeekBar) this.findViewById(R.id.visitIntensitySB);
		// 120 seek bar steps per intensity unit above the minimum
		intensitySeekBar.setProgress((int) ((intensity - minI) * 120.0));
		// Copied into a final local so the anonymous listener below can read it.
		final double minCopy = minI;

		final int max = intensitySeekBar.getMax();
		TripGeniusActivity.setIntensityLabel(intensityView, intensitySeekBar.getProgress(), max);
		// The label follows every progress change, but the preference is written only when the
		// drag ends.
		intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TripGeniusActivity.setIntensityLabel(intensityView, progress, max);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Inverse of the mapping above: with a minimum of 0.85, progress 18 gives 18 /
				// 120.0 + 0.85 = 1.0.
				final double rawV = seekBar.getProgress() / 120.0 + minCopy;
				AppPreferences.setFloat(TripGeniusActivity.this.getApplicationContext(), "U_DO_INTENSITY", (float) rawV);
			}
		});

		// Runs before the category loader starts; both report back on the UI thread.
		new TripDataLoadTask(this).execute();

		// load categories & default intensity value for each category
		this.getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onStartingPointCleared() {
		if (this.isFinishing()) {
			return;
		}

		this.startLocation = null;
		if (this.startingPointText != null) {
			this.startingPointText.setText(R.string.Start_from_accommodation);
		}
	}

	/**
	 * The custom point is stored as a location object so the generator handles it the same way as
	 * the current location.
	 */
	@Override
	public final void onCustomLocationSet(double latitude, double longitude) {
		this.startLocation = new Location(LocationManager.GPS_PROVIDER);
		this.startLocation.setLatitude(latitude);
		this.startLocation.setLongitude(longitude);
		if (this.startingPointText != null) {
			this.startingPointText.setText(R.string.Start_from_custom_location);
		}
	}

	@Override
	public final void onStartingPointPickerOpened() {
		if (this.isFinishing()) {
			return;
		}

		// The old start point is cleared before the map picker opens; a pick arrives later through
		// onCustomLocationSet.
		this.startLocation = null;
		if (this.startingPointText != null) {
			this.startingPointText.setText("");
		}

		MapPickerFragment.open(this.getSupportFragmentManager());
	}

	/**
	 * Displays the given intensity info
	 * 
	 * @param textView textView to set the text
	 * @param progress progress bar value
	 * @param max progress bar maximum value
	 */
	private static void setIntensityLabel(TextView textView, int progress, int max) {
		// The bar is split into thirds using integer division: with a max of 100, progress up to
		// 33 is low, 34 to 66 middle, and 67 and above high.
		if (progress <= max / 3) {
			textView.setText(R.string.low);
		} else if (progress >= max / 3 && progress <= (max / 3) * 2) {
			textView.setText(R.string.middle);
		} else {
			textView.setText(R.string.high);
		}
	}

	/**
	 * Hides the accommodation section
	 */
	final void hideAccommodationSection() {
		this.findViewById(R.id.separatorLLAccoTrue).setVisibility(View.GONE);
		this.findViewById(R.id.selectedAccommodationBtn).setVisibility(View.GONE);
	}

	/**
	 * Called on the UI thread once the trip generation has ended
	 */
	static void onTripGenerated(TripGeniusActivity activity) {
		// When the generator was cancelled, the activity stays open and only the wait dialog is
		// closed.
		if (!activity.isFinishing()) {
			WaitDialogFragment.close(activity.getSupportFragmentManager());
			if (!TripGenerator.cancelled) {
				// In the accommodation genius flow the mode is cleared and the trip is shown;
				// otherwise the caller receives RESULT_OK.
				if (AppSession.getInstance().mode == AddMode.ACCOMODATION_GENIUS) {
					AppSession.getInstance().mode = null;
					ActivityLauncher.showTrip((Context) activity, true);
					return;
				}
				activity.setResult(RESULT_OK);
				activity.finish();
			}
		}
	}

	/**
	 * Opens the accommodation picker dialog, tagged with its class name.
	 */
	static final class AccommodationPickerClickListener implements View.OnClickListener {
		final TripGeniusActivity activity;

		AccommodationPickerClickListener(TripGeniusActivity activity) {
			 this.activity = activity;
		}

		 @Override
		 public final void onClick(View v) {
			 FragmentManager fragmentmanager = activity.getSupportFragmentManager();
			 AccommodationPickerDialog accommodationpickerdialog = new AccommodationPickerDialog();
			 accommodationpickerdialog.show(fragmentmanager, AccommodationPickerDialog.class.toString());
		}
	}

	/**
	 * Loads trip dates, the accommodation name and favorite availability in the background, then
	 * applies them to the views on the UI thread.
	 */
	static final class TripDataLoadTask extends AsyncTask<Void, Void, Object[]> {
		final TripGeniusActivity activity;

		 TripDataLoadTask(TripGeniusActivity activity) {
			 super();
			 this.activity = activity;
		}

		 @Override
		 protected final Object[] doInBackground(Void... params) {
			 return loadTripData();
			 }

		 @Override
		 protected final void onPostExecute(Object[] result) {
			 super.onPostExecute(result);

			 // A null result means no current itinerary or a failed load; the null view checks
			 // cover an activity already destroyed.
			 if (result == null || activity.isFinishing() || activity.onlyFavoriteSwitch == null || activity.helperOnlyUseFavView == null
			 || activity.dateFragment == null || activity.accommodationText == null) {
				 return;
				 }

			 try {
				 // onlyFavorites was set in the background step and is only shown here, once the
				 // views are certain to exist.
				 activity.onlyFavoriteSwitch.setChecked(activity.onlyFavorites);

				// only used favorites
				 activity.onlyFavoriteSwitch.setEnabled(activity.accommodationsAvailable);
				 // Favorite options can only be used when favorites exist.
				 activity.helperOnlyUseFavView.setEnabled(activity.accommodationsAvailable);

				 // Array slots 0 and 1 are always the arrival and departure dates, converted to
				 // longs through their string form.
				 activity.dateFragment.setDates(Long.valueOf(result[0].toString()).longValue(),
				 Long.valueOf(result[1].toString()).longValue(), activity.getApplicationContext());

				 if (activity.showAccommodation) {
				// accommodation
				 if (result.length == 3 && StringUtils.isEmpty(result[2].toString()) == false) {
				 // When an accommodation name is present it is shown and the picker section is
				 // hidden, so no second accommodation can be chosen.
				 activity.accommodationText.setText(result[2].toString());
				 activity.hideAccommodationSection();
				 } else {
				 activity.accommodationText.setText(activity.getString(R.string.Specify_your_accommodation));
				 }
				 }
				 } catch (Exception exception) {
				 AppUtils.handleException(exception, false);
				 }
			 }

		 /**
		  * Returns three values (dates and accommodation name), two values (dates only), or null
		  * when there is no itinerary or an exception occurs.
		  */
		 private Object[] loadTripData() {
			 try {
				 DatabaseManager dbh = DatabaseManager.getInstance(activity.getApplicationContext());
				 activity.accommodationsAvailable = Poi.hasFavorites(dbh);
				 // The saved only-favorites choice counts only when favorites exist, so an empty
				 // favorites list turns the mode off.
				 activity.onlyFavorites = activity.preferences.getBoolean("KY_IS_ONLY_FAV") && activity.accommodationsAvailable;

				 Itinerary itinerary = Itinerary.getCurrent(dbh);
				 if (itinerary != null) {
					 // The accommodation is looked up only when its section is shown.
					 if (activity.showAccommodation) {
						 Poi poi = Poi.getAccommodation(dbh);
						 if (poi != null) {
							 return (new Object[] {
									 itinerary.getArrivalDate(), itinerary.getDepartureDate(), poi.name
									 });
						 }
					 }
					 return (new Object[] {
							 itinerary.getArrivalDate(), itinerary.getDepartureDate()
							 });
				 }
			 } catch (Exception e) {
				 AppUtils.handleException(e, false);
			 }
			 return null;
		 }
	}
}
