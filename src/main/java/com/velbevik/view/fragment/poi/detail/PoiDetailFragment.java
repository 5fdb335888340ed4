/*
 * An abstract fragment that shows one point of interest as a page of a pager. Subclasses supply
 * the layout, bind the views and load the poi into the shared `poi` field. This class handles the
 * photo header, distance updates from location fixes, activity results and social sharing.
 * Image-load outcomes from componentCallback become empty messages on a
 * PoiPagerFragment.PoiHandler, which is created with the fragment and nulled in onDestroy. The
 * lifecycle runs in this order: onCreate reads the arguments and colours, onViewCreated calls
 * bindViews, and onActivityCreated calls loadContent with the page number.
 */
package com.velbevik.view.fragment.poi.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.facebook.FacebookException;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.types.PictureSource;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.CityCache;
import com.velbevik.model.Currency2;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Journal;
import com.velbevik.model.Poi;
import com.velbevik.model.Review;
import com.velbevik.session.AppSession;
import com.facebook.FacebookCallback;
import com.velbevik.tasks.ImportTask;
import com.velbevik.tasks.MailTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.dialog.AddPoiDialogFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.poi.content.ContentFragment;
import com.velbevik.view.task.MtripAsyncTask;

import java.io.File;

public abstract class PoiDetailFragment extends BaseFragment implements View.OnClickListener, ImportTask.ImportListener, AddPoiDialogFragment.PoiCallback, ResultDialogFragment.ResultListener, PoiPagerFragment.PoiListener, ContentFragment.ContentListener {

	/**
	 * Page number from the "num" argument. It is 1 when there are no arguments, and 0 when
	 * arguments exist without that key. It feeds loadContent and toString.
	 */
	protected int				number;

	protected int				itemIndex;

	/**
	 * Mirrors setUserVisibleHint. While it is false, isInactive reports inactive and
	 * onLocationReceived ignores fixes unless the request code is 5000.
	 */
	protected boolean			userVisible	= false;

	/**
	 * Read once in onCreate and passed to poi.updateDistance to choose the distance units.
	 */
	private boolean				useMetric;

	/**
	 * Starts true. While it stays true, isInactive reports inactive and location fixes are
	 * dropped, except for request code 5000.
	 */
	protected boolean requestHeaderShow = true;

	/**
	 * Receives the paging messages sent below. It is set to null in onDestroy, which is why every
	 * sender checks it first.
	 */
	private PoiPagerFragment.PoiHandler	handler				= new PoiPagerFragment.PoiHandler(this);
	/**
	 * Built during field initialisation, before any subclass constructor body runs. An override of
	 * createCallback therefore must not rely on subclass fields.
	 */
	protected ImageLoadCallback			componentCallback	= createCallback();
	public Poi							poi;
	protected boolean					showDescription;
	protected View						headerView;
	protected ImageViewWithCallBack		photoView;
	protected int						darkColor;

	/**
	 * Resolved from colour resources in onCreate. defaultId comes from the modePoiDialogKey
	 * argument, or 1000 without arguments.
	 */
	protected int						lightGreyColor, circleColor, placeholderColor, defaultId;
	
	/**
	 * Language of the preferred locale, set in onCreate and cleared in onDestroy.
	 */
	protected String					language;

	/**
	 * Reset to -1 on every onCreate.
	 */
	protected int						currentIndex;

	/**
	 * Computes isShareEnabled in the background and hands the result to onVisibilityChanged,
	 * unless the fragment is finishing by then. Cancellation calls onTaskFinished instead.
	 */
	protected final class ShareTask extends MtripAsyncTask {

		@Override
		protected final Object doInBackground() {
			return isShareEnabled();
		}

		@Override
		protected final void onPostResult(Object result) {
			// The cast never sees null, because isShareEnabled only returns boxed boolean values.
			final Boolean flag = (Boolean) result;
			if (isActivityFinishing()) {
				return;
			}
			onVisibilityChanged(flag.booleanValue());
		}

		@Override
		protected final void onCancelled() {
			onTaskFinished();
		}

		/**
		 * Returns true only when the session picture source is one of the three guide-browser
		 * cases below and the poi is already in the itinerary. For example, GUIDE_BROWSER_ACCO
		 * with a saved poi gives true, and a null source gives false. Any exception is logged and
		 * yields false.
		 */
		private Boolean isShareEnabled() {
			try {
				if (isActivityFinishing()) {
					return false;
				}
				final PictureSource mode = AppSession.getInstance().pictureSource;
				if (mode != null) {
					switch (mode) {
						case GUIDE_BROWSER_ACCO:
						case GUIDE_BROWSER_ADD_TO_MY_TRIP:
						case GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE:
							return isSaved();
						default:
							return false;
					}
				}
				return false;
			} catch (final Exception e) {
				AppUtils.logError(e, false);
			}
			return false;
		}

	}

	/**
	 * Also reports finishing once detached, so every guarded callback stops after detachment too.
	 */
	@Override
	public final boolean isActivityFinishing() {
		return super.isActivityFinishing() || isDetached();
	}

	protected void onTaskFinished() {
	}

	/**
	 * Converts image load results into handler messages that size the photo and choose between
	 * picture, placeholder and empty state.
	 */
	protected ImageLoadCallback createCallback() {
		return new ImageLoadCallback() {

			@Override
			public final void onLoad() {
				if (PoiDetailFragment.this.isActivityFinishing() || photoView == null) {
					return;
				}

				if (poi == null) {
					return;
				}
				// The local file checked is the pictures directory plus "/" plus poi.picture. When
				// it exists, the header is shown if the poi allows it, and codes 1 then 3 are
				// sent. Otherwise code 0 (positive id) or 1 is sent, followed by 5.
				if (!StringUtils.isEmpty(PoiDetailFragment.this.poi.picture)
						&& new File(AppPaths.getInstance(getActivity().getApplicationContext()).getPicturesDir() + "/" + PoiDetailFragment.this.poi.picture).exists()) {
					if (PoiDetailFragment.this.headerView != null && PoiDetailFragment.this.poi != null && PoiDetailFragment.this.poi.headerVisible) {
						headerView.setVisibility(View.VISIBLE);

					}
					// Photo height is a third of the screen; for example, a screenHeight of 1800
					// gives 600.
					photoView.getLayoutParams().height = PoiDetailFragment.this.preferenceStore.screenHeight / 3;
					requestPlaceholder();
					requestHeaderShow();
				} else {
					photoView.getLayoutParams().height = PoiDetailFragment.this.preferenceStore.screenHeight / 3;
					if (poi.id > 0) {
						requestPhotoDisplay();
					} else {
						requestPlaceholder();
					}
					requestEmptyState();
				}
			}

			// Always returns true. It hides the header and shrinks the photo to a quarter of the
			// screen height (1800 gives 450).
			@Override
			public final boolean onLoadFailed() {
				if (PoiDetailFragment.this.isActivityFinishing() || photoView == null || poi == null) {
					return true;
				}
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				photoView.getLayoutParams().height = PoiDetailFragment.this.preferenceStore.screenHeight / 4;
				// Positive ids ask for the photo display (code 0); others get the placeholder
				// (code 1).
				if (poi.id > 0) {
					requestPhotoDisplay();
				} else {
					requestPlaceholder();
				}
				// With no picture name it clears the image, shows the default background and sends
				// the empty state. Otherwise it sends code 2 to retry the image load.
				if (StringUtils.isEmpty(PoiDetailFragment.this.poi.picture)) {
					photoView.setImageBitmap(null);
					photoView.setBackgroundResource(R.drawable.default_destination_bkg);
					requestEmptyState();
				} else {
					requestImageLoad();
				}
				return true;
			}
		};
	}

	@Override
	public String toString() {
		// Page number as text, for example "3".
		return number + "";
	}

	// message codes understood by the pager handler
	protected final void requestPhotoDisplay() {
		if (handler != null && !isActivityFinishing()) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Sends code 1.
	 */
	protected final void requestPlaceholder() {
		if (handler != null && !isActivityFinishing()) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Sends code 5.
	 */
	protected final void requestEmptyState() {
		if (handler != null && !isActivityFinishing()) {
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * Sends code 3.
	 */
	protected final void requestHeaderShow() {
		if (handler != null && !isActivityFinishing()) {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Sends code 2.
	 */
	protected final void requestImageLoad() {
		if (handler != null && !isActivityFinishing()) {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Inflated by onCreateView.
	 */
	protected abstract int getLayoutId();

	@Override
	public void onCancel2(int requestId, String message, Object data) {
		if (requestId == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__) {
			if (isLocationAvailable()) {
				if (poi != null) {
					ActivityLauncher.openUrlInBrowser(String.format("http://maps.google.com/maps?q=%s,%s", String.valueOf(poi.getLatitude()).replace(',', '.'), String.valueOf(poi.getLongitude())
							.replace(',', '.')), (BaseMtripActivity) getActivity());
				}
			}
		}
	}

	@Override
	public final void onProgressChanged(float progress) {
		if (isInactive()) {
			return;
		}
		final Message msg = handler.obtainMessage();
		msg.what = 4;
		msg.obj = progress;
		handler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (Activity.RESULT_OK == resultCode) {
			String action;
			switch (requestCode) {
				case 91:
					((BaseFacebookActivity) getActivity()).startFacebookRequest(302);
					return;
				case 81:
				case 83:
				case 248:
					// These codes read intent data, so they need a non-null intent. The poi id
					// comes from the stored preference, not from the current poi.
					int poiId = preferenceStore.getInt("HK_CURRENT_POI_ID_FOR_SUGGESSTED");
					new ImportTask(requestCode, PoiDetailFragment.this).execute(intent.getData(), poiId);
					break;
				case 80:
					// A null action or intent is tolerated because equalsIgnoreCase is called on
					// the literal.
					action = null;
					if (intent != null) {
						action = intent.getAction();
					}
					if ("send_by_fbk".equalsIgnoreCase(action)) {
						((BaseFacebookActivity) getActivity()).startFacebookRequest(302);
						return;
					}

					if ("send_by_mail".equalsIgnoreCase(action)) {
						// Mail arguments are the poi id, "city | category", the subtitle or a
						// single space when it is null, the name and the picture file name.
						new MailTask((BaseMtripActivity) (getActivity())).execute(poi.id, CityCache.getCityName(getDbHelper(), poi.cityId) + " | " + poi.categoryName, poi.subtitle != null ? poi.subtitle
								: " ", poi.name, poi.picture);
					}
					break;
				case 647:
					((BaseMtripActivity) getActivity()).notifyDataChanged();
					break;
				case 923:
					if (intent != null) {
						// Missing start extras default to -500.0. The route ends at the poi id
						// stored in preferences.
						final org.mapsforge.a.a.a start = new org.mapsforge.a.a.a(intent.getDoubleExtra("start_lat", -500.0), intent.getDoubleExtra("start_lon", -500.0));
						ActivityLauncher.displayInNavigator(AppPreferences.getEndPoiId(getActivity().getApplicationContext()), start, MapAction.ROUTAGE, getActivity());
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		number = args != null ? args.getInt("num") : 1;
		defaultId = args != null ? args.getInt(PoiDialogFragment.modePoiDialogKey) : 1000;

		Context context = getActivity().getApplicationContext();

		currentIndex = -1;
		darkColor = AppUtils.getColor(context, R.color.darkGreyColor);
		lightGreyColor = AppUtils.getColor(context, R.color.TGLightGreyColor);
		circleColor = AppUtils.getColor(context, R.color.compass_circle_color);
		placeholderColor = AppUtils.getColor(context, R.color.compass_circle_color_no_picture);
		language = AppPreferences.getInstance(context).locale.getLanguage();
		this.useMetric = AppPreferences.isMetricDistance(context);
	}

	/**
	 * True when the itinerary in the database already contains the current poi.
	 */
	protected final boolean isSaved() {
		return Itinerary.containsPoi(poi, getDbHelper());
	}

	@Override
	public void onDataLoaded(final Integer requestCode, final Integer error, final String picture) {
		hideWaitDialog(93);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflates without attaching, leaving that to the fragment manager.
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadContent(number);
	}

	protected abstract void bindViews(View view);

	/**
	 * Returns null while finishing, when showDescription is false, or when the poi description is
	 * empty. The room block is never returned on its own. With 12 rooms, the text starts with
	 * "<br>", the bold coloured label, "<br>", a bold "12" and "<br>", followed by the
	 * description. Exceptions such as a null poi are logged and give null.
	 */
	protected final Spanned buildDescriptionHtml() {
		try {
			if (isActivityFinishing()) {
				return null;
			}
			String descHtml = "";
			int rooms = poi.roomCount;
			String roomLabel = "";
			if (rooms > 0) {
				roomLabel = "<br>" + (OpeningHoursFormatter.bold(OpeningHoursFormatter.colorText(getString(R.string.Number_of_rooms), getResources().getString(R.string.pref_type_text_suggested_main_color_USING_GET_STRING)))
						+ "<br>"
						+ OpeningHoursFormatter.bold(rooms + "")
						+ "<br>");
			}
			String poiDesc = "";
			if (showDescription) {
				poiDesc = poi.buildDescription(getDbHelper());
			}
			if (poiDesc != null && poiDesc.length() > 0) {
				descHtml = (StringUtils.isEmpty(roomLabel) ? "" : roomLabel)
						+ poiDesc;
				return AppUtils.toSpanned(descHtml);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		language = null;
		handler = null;

		{
			if (photoView != null) {
				Drawable drawable = photoView.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					if (bitmapDrawable != null) {
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
				photoView.setImageBitmap(null);
				photoView.setImageCallBack(null);
				photoView = null;
			}
			if (poi != null)
			{
				// Releases the poi's resources before dropping the reference.
				poi.release();
				poi = null;
			}

			cachedInfo = null;
			componentCallback = null;
		}
	}

	@Override
	public final void onLocationRequestReset() {
		loadContent(number);
	}

	/**
	 * Lazily filled by getCachedInfo and cleared in onDestroy.
	 */
	private Currency2		cachedInfo;

	@Override
	public final void onPoiSaved(int poiId) {
		loadContent(poiId);
	}

	@Override
	public final void onPoiDeleted() {
		((BaseMtripActivity) getActivity()).onBackRequested();
	}

	protected void onVisibilityChanged(boolean isVisibleToUser) {
	}

	@Override
	public Poi getCurrentPoi() {
		return poi;
	}

	@Override
	public final Context getContext2() {
		return getActivity().getApplicationContext();
	}

	@Override
	public final void onPositionSelected(int type) {
		try {
			Bundle params;
			BaseFacebookActivity activity;
			DatabaseManager dbHelper;
			Review review;
			switch (type) {

				case 300:
					getActivity().getApplicationContext();
					params = new Bundle();
					params.putString("link", GuideUtils.ensureHttps(""));
					params.putString("caption", GuideUtils.getProtocolPrefix(""));
					params.putString("description", GuideUtils.getBlankValue());
					dbHelper = getDbHelper();
					// The review is looked up by the poi's city id, and the message is added only
					// when one exists.
					review = Review.findReview(poi.cityId, dbHelper);
					if (review != null) {
						params.putString("message", review.text);
					}
					params.putString("picture", "https://www.guidehost.example/redirect_to_poi_picture/" + poi.id);
					params.putString("name", poi.name + " - " + GuideCache.getGuideName(true, getDbHelper()));

					((BaseFacebookActivity) getActivity()).shareBundle(params, type);
					break;

				case 302:
					activity = (BaseFacebookActivity) getActivity();
					getActivity().getApplicationContext();
					params = new Bundle();
					params.putString("link", GuideUtils.ensureHttps(""));
					params.putString("caption", "");
					// Chooses the picture in order: the server redirect for a positive id, then
					// the poi's own URL when it has pictures and a non-empty URL, and otherwise no
					// picture key at all.
					if (poi.id > 0) {
						params.putString("picture", "https://www.guidehost.example/redirect_to_poi_picture/" + poi.id);
					} else if (poi.pictureCount > 0 && !AppUtils.isEmpty((CharSequence) poi.pictureUrl)) {
						params.putString("picture", poi.pictureUrl);
					}
					// Uses the guide name alone when the poi has no name.
					if (!StringUtils.isEmpty(poi.name)) {
						params.putString("name", poi.name + " - " + GuideCache.getGuideName(true, getDbHelper()));
					} else {
						params.putString("name", GuideCache.getGuideName(true, getDbHelper()));
					}

					activity.shareBundle(params, type);
					break;

				case 304:
					String url = poi.picture;
					((BaseFacebookActivity) getActivity()).shareBundle(getShareBuilder().buildBundle(url, getActivity().getApplicationContext()), type);
					break;

				case 310:
					getActivity().getApplicationContext();
					String guideName = GuideCache.getGuideName(true, getDbHelper());
					params = new Bundle();
					params.putString("link", GuideUtils.ensureHttps(""));
					params.putString("caption", GuideUtils.getProtocolPrefix(""));
					params.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
					params.putString("picture", "https://www.guidehost.example/redirect_to_poi_picture/" + poi.id);
					params.putString("name", poi.name + " - " + guideName);

					((BaseFacebookActivity) getActivity()).shareBundle(params, type);
					break;

				case 312:
					// Shares only when a review exists for the poi's city. The poi link is built
					// from the poi id, the locale language and the guide title.
					dbHelper = getDbHelper();
					review = Review.findReview(poi.cityId, dbHelper);
					if (review != null) {
						activity = (BaseFacebookActivity) getActivity();
						String reviewText = review.text;
						String poiUrl = "https://guidehost.example/redirect_to_poi/" + poi.id + "/"
								+ AppPreferences.getLocale(getActivity().getApplicationContext()).getLanguage() + "/" + GuideCache.getGuideTitle(getDbHelper());
						String shareText = Poi.getShareText(getDbHelper(), poi.id);
						// this callback is built but never passed to the activity
						new FacebookCallback() {

							@Override
							public final void onCancel() {
								if (isActivityFinishing()) {
									return;
								}
								Review.markUnpublished(getDbHelper(), poi.cityId);
							}

							@Override
							public final void onError(FacebookException error) {
								if (isActivityFinishing()) {
									return;
								}
								Review.markUnpublished(getDbHelper(), poi.cityId);
								if (error != null) {
									ActivityLauncher.sendErrorReport(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n"
											+ error.getMessage());
								} else {
									ActivityLauncher.sendErrorReport(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
								}
							}

							@Override
							public final void onSuccess(Object result) {
								if (!isActivityFinishing()) {
									Review.markPublished(getDbHelper(), poi.cityId);
								}
							}

						};
						activity.shareReview(reviewText, poiUrl, shareText);
					}
					break;

				case 314:
					Context appContext = getActivity().getApplicationContext();
					// If there is no journal entry for the poi, reading its fields throws, the
					// outer catch logs it, and nothing is published.
					final Journal journal = getJournalDao().getPlaceEntry(poi.id);
					String journalLanguage = AppPreferences.getLocale(appContext).getLanguage();

					((BaseFacebookActivity) getActivity()).publishToFacebook(type, journal.poiName,
							"https://guidehost.example/redirect_to_poi/" + journal.poiId + "/" + journalLanguage + "/" + GuideCache.getGuideTitle(getDbHelper()),
							journal.text, Poi.getShareText(getDbHelper(), journal.poiId), new FacebookCallback() {

						@Override
						public final void onError(FacebookException error) {
							if (isActivityFinishing()) {
								return;
							}
							if (error != null) {
								ActivityLauncher.sendErrorReport(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n"
										+ error.getMessage());
							} else {
								ActivityLauncher.sendErrorReport(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
							}
						}

						@Override
						public final void onSuccess(Object result) {
							// On success it shows a toast and marks the entry as shared. Errors
							// are reported with the library message when there is one, and cancel
							// does nothing.
							if (journal == null || isActivityFinishing()) {
								return;
							}
							GuideUtils.showShortToastRes(getActivity(), R.string.Published_on_Facebook);
							getJournalDao().markSharedOnFacebook(journal.poiId);
						}

						@Override
						public final void onCancel() {
						}

					});
					break;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	@Override
	public final void setHeaderOffset(int requestValue) {
		// Opens the wait dialog only for import codes 83 and 248; onDataLoaded closes it.
		if (requestValue == 83 || requestValue == 248) {
			showWaitDialog(93);
		}

	}

	@Override
	public final void onLocationReceived(int requestCode, int resultCode, Location location) {
		super.onLocationReceived(requestCode, resultCode, location);
		if (location == null || poi == null) {
			return;
		}

		// request code 5000 refreshes even when the page is hidden
		if ((!userVisible || isActivityFinishing() || requestHeaderShow) && requestCode != 5000) {
			return;
		}

		poi.updateDistance(getActivity().getApplicationContext(),
				MapUtils.distanceMeters(location.getLatitude(), location.getLongitude(), poi.getLatitude(), poi.getLongitude()), useMetric);
		onLocationChanged();

	}

	protected void onLocationChanged() {
	}

	protected abstract void loadContent(int requestValue);

	/**
	 * Returns the poi address with one trailing "<br>" removed, so "Main<br>City<br>" becomes
	 * "Main<br>City". An empty or null address, finishing, or an exception gives null.
	 */
	protected final Spanned buildAddressHtml() {
		try {
			if (isActivityFinishing()) {
				return null;
			}
			StringBuilder addressBuilder = new StringBuilder();
			String address = poi.buildAddress(getDbHelper(), getContext());
			if (address != null && address.length() > 0) {
				addressBuilder.append(address);
				String h = (StringUtils.isEmpty(addressBuilder.toString()) ? "" : addressBuilder.toString());
				if ((addressBuilder.toString()).endsWith("<br>")) {
					try {
						h = h.substring(0, h

								.lastIndexOf("<br>"));
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				return AppUtils.toSpanned(h);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	/**
	 * Adds poi info only when a user currency record exists and the poi has info entries.
	 * Whitespace-only text is dropped and one trailing "<br>" is removed. Otherwise it returns
	 * null.
	 */
	protected final Spanned buildInfoHtml() {
		try {
			if (isActivityFinishing()) {
				return null;
			}
			String h = "";
			if (getCachedInfo() != null && poi != null && poi.infoCount > 0) {
				String text = poi.buildInfo(getDbHelper(), getActivity().getApplicationContext());
				if (text != null && text.trim().length() > 0) {
					h += (text);
				}
			}
			if (h != null && h.length() > 0) {
				h = StringUtils.isEmpty(h) ? "" : h;
				if (h.endsWith("<br>")) {
					try {
						h = h.substring(0, h.lastIndexOf("<br>"));
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}

				return AppUtils.toSpanned(h);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final Currency2 getCachedInfo() {
		// A null lookup result is not cached, so the query repeats on the next call.
		if (cachedInfo == null) {
			cachedInfo = Currency2.findForUser(getDbHelper());
		}

		return cachedInfo;
	}

	@Override
	public void onResult(int requestId, String message, Object data) {
	}

	@Override
	public void setMessage(int messageResId) {
	}

	@Override
	public boolean isInactive() {
		return poi == null || !poi.isValid() || requestHeaderShow || !userVisible || isDetached();
	}

	@Override
	public final boolean isFinishing() {
		return isActivityFinishing();
	}
}
