/*
 * Lets the user rate and review one place, whose id arrives in the fragment arguments.
 * RatingLoader reads any saved review, and onLoadFinished fills the place name, stars and text.
 * FacebookNameTask fills the name from the stored account, falling back to a Graph request handled
 * by ProfileCallback. saveReview checks stars, name and text in that order, then SaveReviewTask
 * stores all three off the main thread, may start auto sync, notifies a ReviewSavedListener and
 * closes the fragment. Stored ratings sit one above the bar's position and are shifted back down
 * when loaded.
 */
package com.velbevik.view.fragment.review;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.model.Review;
import com.velbevik.model.UserRating;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.BaseFragment2;

import java.lang.ref.WeakReference;

public final class RateReviewFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Review> {

	/**
	 * After a save, the parent fragment is checked first and then the activity; only the first one
	 * that implements this is called.
	 */
	public interface ReviewSavedListener {
		
		void onReviewSaved();
	}

	/**
	 * Holds the fragment weakly; onPostExecute drops the name if the fragment has been collected,
	 * its name field is gone or its activity is finishing.
	 */
	static final class FacebookNameTask extends AsyncTask<Void, Void, String> {

		final WeakReference<RateReviewFragment> activityRef;

		FacebookNameTask(final RateReviewFragment activity) {
			activityRef = new WeakReference<RateReviewFragment>(activity);
		}
		
		@Override
        protected String doInBackground(final Void... params) {
	        return getUserName();
        }

		@Override
		protected void onPostExecute(final String name) {
			super.onPostExecute(name);
			final RateReviewFragment activity = activityRef.get();
			if ((activity != null) && (activity.nameEditText != null) && !activity.isActivityFinishing()) {
				// A non-empty name is always used, and so is an empty one when not logged in
				// through Facebook. A null name, or an empty name under a Facebook login, triggers
				// the Graph request instead.
				if ((name != null) && ((name.length() > 0) || !BaseFragment2.isFacebookLogin())) {
					activity.nameEditText.setText(name);
				} else {
					GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new ProfileCallback(activity)).executeAsync();
				}
			}
		}
		
		/**
		 * Any exception, including one from a collected fragment or a missing account, is logged
		 * and yields null.
		 */
		private String getUserName() {
			try {
				final Context context = activityRef.get().getActivity().getApplicationContext();
				return AppPreferences.getInstance(context).getUserAccount(context).getUserName(context);
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			return null;
		}
		
	}

	/**
	 * Captures the validated input at construction, so later edits to the fields do not change
	 * what gets saved.
	 */
	static final class SaveReviewTask extends AsyncTask<Object, Object, Integer> {

		final WeakReference<RateReviewFragment> activityRef;
		final int poiId;
		final float rating;
		final String reviewText;
		final String displayName;

		SaveReviewTask(final RateReviewFragment activity, final int poiId, final float rating, final String reviewText, final String displayName) {
			activityRef = new WeakReference<RateReviewFragment>(activity);
			this.poiId = poiId;
			this.rating = rating;
			this.reviewText = reviewText;
			this.displayName = displayName;
		}
		
		@Override
        protected Integer doInBackground(final Object... params) {
	        return saveReview();
        }

		@Override
		protected void onPostExecute(final Integer pushCount) {
			super.onPostExecute(pushCount);
			final RateReviewFragment activity = activityRef.get();
			if ((activity != null) && !activity.isActivityFinishing()) {
				// Auto sync starts only when saveRating reports exactly one item to push; the -1
				// from a failed or skipped save does not start it.
				if (pushCount.intValue() == 1) {
					AutoSyncLauncher.startAutoSync(activity.getContext(), 10);
				}
				activity.showMessage(95);
				if (activity.getParentFragment() instanceof ReviewSavedListener) {
                	((ReviewSavedListener) activity.getParentFragment()).onReviewSaved();
                } else if (activity.getActivity() instanceof ReviewSavedListener) {
                	((ReviewSavedListener) activity.getActivity()).onReviewSaved();
                }
				activity.closeFragment();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread right after execute(), while the caller still holds the
			// fragment.
			activityRef.get().showInfo(95);
		}
		
		private Integer saveReview() {
			// Stays -1 if the fragment is gone or any step throws.
			int pushCount = -1;
			try {
				final RateReviewFragment activity = activityRef.get();
				// The rating is clamped at 0 and shifted up by one before storing: bar position
				// 3.0 is saved as 4.0.
				if ((activity != null) && !activity.isActivityFinishing()) {
					// save rating
					pushCount = UserRating.saveRating(activity.getDbHelper(), poiId, Math.max(0.0F, rating) + 1.0F);
					
					// save review name
					AppPreferences.saveDisplayName(displayName, activity.getActivity().getApplicationContext());
					
					// save review text
					Review.saveReviewText(poiId, reviewText, activity.getActivity().getApplicationContext());
				}
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			return Integer.valueOf(pushCount);
		}
		
	}
	
	/**
	 * Loads the saved review for one place through the shared DatabaseManager; a failure is logged
	 * and delivers null.
	 */
	static final class RatingLoader extends AsyncTaskLoader<Review> {

		final int poiId;

		RatingLoader(final Context context, final int poiId) {
			super(context);
			this.poiId = poiId;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Forces a new query on every start rather than reusing an earlier result.
			forceLoad();
		}

		@Override
		public Review loadInBackground() {
			return loadReview();
		}

		private Review loadReview() {
			try {
				final DatabaseManager dbHelper2 = DatabaseManager.getInstance(getContext());
				return Review.findReview(poiId, dbHelper2);
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			return null;
		}
	}

	/**
	 * Package-visible so that ProfileCallback and the save flow in this package can read and write
	 * them.
	 */
	EditText nameEditText;
	EditText reviewEditText;
	RatingBarWithView ratingBar;
	private TextView poiNameView;
	/**
	 * The value is -10 when the arguments carry no id.
	 */
	int poiId;

	@Override
	public Loader<Review> onCreateLoader(final int arg0, Bundle arg1) {
		return new RatingLoader(getContext(), poiId);
	}

	@Override
	public void onLoaderReset(final Loader<Review> arg0) {
		// Clears the screen, but only while the views exist and the activity is not finishing.
		if ((ratingBar == null) || (poiNameView == null) || (reviewEditText == null) || isActivityFinishing())
			return;

		// hide current layout
		poiNameView.setText("");
		ratingBar.setRating(-1.0F);
		reviewEditText.setText("");
	}

	@Override
	public void onLoadFinished(final Loader<Review> arg0, final Review rating) {
		if ((ratingBar == null) || (poiNameView == null) || (reviewEditText == null) || isActivityFinishing())
			return;

		// With no saved review, the stars are set to -1, the same value saveReview rejects as
		// unrated.
		if (rating == null) {
			poiNameView.setText("");
			ratingBar.setRating(-1.0F);
			reviewEditText.setText("");
		} else {
			poiNameView.setText(rating.poiName);
			// Reverses the shift made on save: a stored 4.0 shows as position 3.0, and a stored 0
			// shows as -1.
			ratingBar.setRating(Math.max(0.0F, rating.rating) - 1.0F);
			// An empty saved text leaves the field as it is rather than blanking it.
			if (!StringUtils.isEmpty(rating.text)) {
				reviewEditText.setText(rating.text);
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AnalyticsEvents.logActivityView("Rate");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		poiId = arguments.getInt("ID_POI_KEY", -10);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_rate_review_new_activity, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// button event
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

		// remove login
		view.findViewById(R.id.logInLL).setVisibility(View.GONE);

		// The fields are looked up before loadUserName, because its task writes into nameEditText.
		nameEditText = (EditText) view.findViewById(R.id.nameET);
		poiNameView = (TextView) view.findViewById(R.id.poiNameTextView);
		ratingBar = (RatingBarWithView) view.findViewById(R.id.ratingBarWV);
		reviewEditText = (EditText) view.findViewById(R.id.reviewET);

		// populate info for logged in guy
		loadUserName();

		// store rating and exit dialog
		view.findViewById(R.id.saveBtn).setOnClickListener(new SaveClickListener(this));

		// The review loads only after the views exist, since onLoadFinished returns early without
		// them.
		getLoaderManager().initLoader(0, null, this);
	}

	private void loadUserName() {
		// Skipped while finishing, because the task needs the activity's context.
		if (!isActivityFinishing()) {
			new FacebookNameTask(this).execute();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When logged in, the name is reloaded and the login layout hidden, without passing the
		// result to the superclass.
		if (AppPreferences.isLoggedIn(getActivity().getApplicationContext())) {
			loadUserName();

			// hide login layout
			getView().findViewById(R.id.logInLL).setVisibility(View.GONE);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void saveReview() {
		// A negative position means no star was tapped.
		final float ratingPosition = ratingBar.getRatingPosition();
		if (ratingPosition < 0.0F) {
			((BaseMtripActivity) getActivity()).showMessage(R.string.Please_rate_this_place_by_taping_on_the_stars);
			return;
		}

		final String displayName = nameEditText.getText().toString();
		// Name and text each require at least one character; the 1 is also passed into the alert
		// text.
		if (displayName.length() <= 0) {
			ActivityLauncher.showAlert((BaseMtripActivity) getActivity(),
					getString(R.string.You_must_specify_your_name_or_nickname_of_at_least_decimalValue__characters,
							Integer.valueOf(1)));
			return;
		}

		final String reviewText = reviewEditText.getText().toString();
		if (reviewText.length() <= 0) {
			ActivityLauncher.showAlert((BaseMtripActivity) getActivity(),
					getString(R.string.The_description_must_have_at_least_decimalValue__characters,
							Integer.valueOf(1)));
			return;
		}

		// Runs only after all three checks have passed.
		new SaveReviewTask(RateReviewFragment.this, 
				poiId, 
				ratingPosition, 
				reviewText, 
				displayName)
				.execute();
	}

}
