/*
 * Static helpers the screens call for keyboard focus, view visibility and animations, saving
 * bitmaps, choosing a list's sort, map markers and saved map positions, adding POIs to the current
 * trip, and redeeming coupons. Most of them return early on a null view or activity. Map positions
 * are kept per screen class in AppPreferences, under keys built from the class name; saveMapState
 * writes them and restoreMapPosition reads them. Coupon redemption runs an AsyncTask that
 * validates the code, then consumes it, then reports on the UI thread.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.sync.AccountApi;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.EnterTextDialogFragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.model.MapAnnotation;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.marker.MarkerViewFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * View helpers shared by the screens: keyboard, back button, grid columns, animations, saved
 * pictures, the list sort and the login entry.
 */
public final class ViewUtils {

    /**
     * 300 ms for every slide and fade, so they all match.
     */
    private static final int ANIMATION_MS = 300;

    private ViewUtils() {
    }

    /**
     * The word of the button that opens the device settings.
     */
    public static String getSettingsLabel(Context context) {
        return context.getString(R.string.Settings);
    }

    public static void focusAndShowKeyboard(final View view) {
        if (view == null) return;
        view.requestFocus();
        // post runs the request on a later pass of the UI loop, after requestFocus has taken
        // effect.
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may give null, and then nothing is shown.
                if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    /**
     * Shows or hides the screen's back button (View.VISIBLE, INVISIBLE or GONE).
     */
    public static void setBackButtonVisibility(Activity activity, int visibility) {
        if (activity == null) return;
        View back = activity.findViewById(R.id.backBtn);
        // A screen without a backBtn view is left unchanged.
        if (back != null) back.setVisibility(visibility);
    }

    /**
     * Columns of the guide's picture grid: three on a tablet, two on a phone.
     */
    public static int getColumnCount(Context context) {
        return AppUtils.isTablet(context) ? 3 : 2;
    }

    public static void slideUpIn(View view) {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        // Relative to its own height, the view starts one height below its place (fromY 1) and
        // moves up to 0. It is made visible first so the slide can be seen.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        a.setDuration(ANIMATION_MS);
        view.startAnimation(a);
    }

    public static void slideDownOut(final View view) {
        if (view == null) return;
        // Moves from 0 to one own height down; the view stays visible during the move, and
        // hideAtEnd sets it to GONE afterwards.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        a.setDuration(ANIMATION_MS);
        hideAtEnd(view, a);
    }

    public static void fadeOutView(final View view) {
        if (view == null) return;
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(ANIMATION_MS);
        hideAtEnd(view, a);
    }

    /**
     * GONE is set only in onAnimationEnd, so the view stays on screen while it animates. A view
     * animation doesn't change the view's real position or alpha, so without this step the view
     * would snap back at the end.
     */
    private static void hideAtEnd(final View view, Animation animation) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Writes the picture to the file, as PNG when the path ends in ".png", else as JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        StringUtils.ensureParentDirectory(new java.io.File(path));
        try (OutputStream out = new FileOutputStream(path)) {
            // The extension check ignores case, so ".PNG" counts as PNG.
            boolean png = path.toLowerCase(java.util.Locale.US).endsWith(".png");
            // Quality 90 applies to JPEG; PNG is lossless and ignores it. Failures to open or
            // write the file are logged rather than thrown.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * The sort of a list: the one the user chose for it (stored under its options key), else the
     * trip's default, by date for a trip with dates and by popularity otherwise. A list with an
     * active subject filter that has no stored sort goes by popularity.
     */
    public static String resolveSortField(int subjectType, boolean filterActive, Itinerary itinerary, String optionsKey, DatabaseManager db) {
        // Filter off with a trip present gives itinerary.getDefaultSort(); filter on or a null
        // itinerary gives the popularity key. Either one is used only when the options key holds
        // no stored value.
        String fallback = !filterActive && itinerary != null ? itinerary.getDefaultSort() : GuideUtils.getPopularityRankKey();
        // db only supplies the context for reading the preferences.
        String stored = AppPreferences.getInstance(db.context).getString(optionsKey, "");
        return StringUtils.isBlank(stored) ? fallback : stored;
    }

    /**
     * The login entry of the menu opens the login when the user is signed out.
     */
    public static void checkLoginStatus(Activity activity) {
        // Reads the preferences through the application context, so the answer is the same from
        // any screen.
        if (!AppPreferences.isLoggedIn(activity.getApplicationContext())) {
            ActivityLauncher.openTravelLogin(activity);
        }
    }

    /**
     * Id of the pin of a search result on the map; a new result replaces the previous pin.
     */
    private static final int SEARCH_RESULT_ID = -400;

    /**
     * A map annotation with the id at the position, drawn as the marker view; detailed marks a
     * marker of a POI shown with its full detail.
     */
    public static MapAnnotation createMarker(int id, double latitude, double longitude, boolean detailed, View markerView) {
        final MapAnnotation annotation = new MapAnnotation(id);
        // Longitude goes into SKCoordinate first; swapping the two would put the marker in the
        // wrong place.
        annotation.setLocation(new SKCoordinate(longitude, latitude));
        annotation.markerView = markerView;
        annotation.detailed = detailed;
        return annotation;
    }

    /**
     * The pin of a search result (id -400).
     */
    public static SKAnnotation createAnnotation(double latitude, double longitude, Context context) {
        final View pin = new View(context);
        // A plain View with the red marker drawable as its background serves as the pin.
        pin.setBackgroundDrawable(MarkerViewFactory.createMarkerDrawable(Color.RED, null, context, null));
        // The fixed id gives every search pin the same id as the one before it.
        return createMarker(SEARCH_RESULT_ID, latitude, longitude, false, pin);
    }

    /**
     * The marker of a stop of a cruise: its label (such as "Day 3") over the text of its first
     * visit, when there is one.
     */
    public static MapAnnotation createStopMarker(int id, double latitude, double longitude, String label, Context context,
            String visitInfo) {
        final TextView text = new TextView(context);
        // A null or empty visitInfo shows only the label; otherwise the visit text goes on a
        // second line.
        text.setText(visitInfo == null || visitInfo.length() == 0 ? label : label + "\n" + visitInfo);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // 4 dp in pixels: at density 2 this gives 8 px, so 16 px left and right, 8 px top and
        // bottom, and corners of 16 px.
        final int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        text.setPadding(2 * padding, padding, 2 * padding, padding);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(Color.DKGRAY);
        background.setCornerRadius(2 * padding);
        text.setBackgroundDrawable(background);
        return createMarker(id, latitude, longitude, false, text);
    }

    private static String mapLatitudeKey(Class screen) {
        // The key holds the full class name, so each screen class keeps its own position.
        return "map_latitude_" + screen.getName();
    }

    private static String mapLongitudeKey(Class screen) {
        return "map_longitude_" + screen.getName();
    }

    private static String mapZoomKey(Class screen) {
        return "map_zoom_" + screen.getName();
    }

    /**
     * Moves the map to the position saved for the screen, when restore is set and the saved
     * position lies in the map's region.
     */
    public static void restoreMapPosition(MarkerUtils mapView, Class screen, boolean restore, AppPreferences store) {
        if (mapView == null || !restore) {
            return;
        }
        // -500 lies outside every valid latitude and longitude, so an unsaved position can't fall
        // inside the map's region, and the map isn't moved.
        final double latitude = store.getFloat(mapLatitudeKey(screen), -500.0F);
        final double longitude = store.getFloat(mapLongitudeKey(screen), -500.0F);
        // -1 marks a zoom that was never saved; the zoom step below is then skipped.
        final int zoom = store.getInt(mapZoomKey(screen), -1);
        if (!mapView.getMapTileDef().containsCoordinate(latitude, longitude)) {
            return;
        }
        mapView.getMapViewPosition().a(latitude, longitude);
        if (zoom >= 0) {
            mapView.getMapViewPosition().a((byte) zoom);
        }
    }

    /**
     * Saves the center and zoom of the map for the screen, when enabled.
     */
    public static void saveMapState(MarkerUtils mapView, Class screen, boolean enabled, AppPreferences store) {
        if (mapView == null || !enabled) {
            return;
        }
        final org.mapsforge.a.a.a center = mapView.getMapViewPosition().getCenter();
        // Stored as float, with about 7 significant digits, so the restored center can differ
        // slightly from the saved one.
        store.setFloat(mapLatitudeKey(screen), (float) center.getLatitude());
        store.setFloat(mapLongitudeKey(screen), (float) center.getLongitude());
        store.setInt(mapZoomKey(screen), mapView.getMapViewPosition().getZoomLevel());
    }

    /**
     * Puts the POI in the day and period of the current trip; false when there is no trip or the
     * POI could not be added.
     */
    public static boolean addToTrip(Activity activity, int poiId, int day, int period) {
        final DatabaseManager db = DatabaseManager.getInstance(activity.getApplicationContext());
        final Itinerary trip = Itinerary.getCurrent(db);
        // Short-circuit: without a current trip, DayCursors.addPoi is never called.
        return trip != null && DayCursors.addPoi(poiId, day, period, trip.id, activity, db);
    }

    /**
     * The answer of the add-to-trip dialog (the POI, its day and period): the POI goes into the
     * current trip.
     */
    public static boolean updateTripStatus(Activity activity, int poiId, int day, int period) {
        return addToTrip(activity, poiId, day, period);
    }

    /**
     * Shows the name of a list's sort (ZSORTKEY.ZNAME of the key) in the label; a key without a
     * stored name is shown as it is.
     */
    public static void setSortLabel(Activity activity, String sortKey, TextView label) {
        if (activity == null || label == null) {
            return;
        }
        String name = null;
        try {
            // Any failure of the lookup is logged, and the raw key is shown instead.
            name = DatabaseManager.getInstance(activity.getApplicationContext()).getSortColumn(sortKey);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // A null key with no stored name gives an empty label.
        label.setText(StringUtils.isBlank(name) ? StringUtils.nullToEmpty(sortKey) : name);
    }

    /**
     * Redeems a coupon code for the guide's in-app product, off the UI thread: the coupon
     * server validates it, then consumes it. The user is told the outcome; once consumed, the
     * callback takes over (the app starts again, to load what the coupon gives from the server).
     */
    public static void redeemCoupon(final BaseMtripActivity activity, final String code,
                                    final EnterTextDialogFragment.ConfirmCallback callback) {
        // Nothing happens, and no message is shown, for a closing screen or a blank code.
        if (activity == null || activity.isFinishing() || StringUtils.isBlank(code)) {
            return;
        }
        // The background calls use the application context; the activity itself is touched only in
        // onPreExecute and onPostExecute, on the UI thread.
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                // Message 95 is posted before the work, and the matching
                // sendNotificationMessage(95) follows it in onPostExecute.
                activity.postEmptyMessage(95);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                AppSettings.init(context);
                String product = AppSettings.getInAppProductId(context);
                String sku = AppSettings.getCity();
                Integer result = AccountApi.validateCoupon(code.trim(), product, sku, context);
                // The coupon is consumed only after validation returns 200; null or any other
                // code, such as 801, goes straight to onPostExecute.
                if (result == null || result != 200) {
                    return result;
                }
                // The trimmed code is sent both times, so spaces around the typed code don't
                // matter.
                return AccountApi.consumeCoupon(code.trim(), product, sku, context);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A screen closed while the task ran gets no toast and no callback.
                if (activity.isFinishing()) {
                    return;
                }
                activity.sendNotificationMessage(95);
                // 200 means applied and runs the callback, 801 means an invalid code, and null or
                // any other code gives the general error.
                if (result != null && result == 200) {
                    GuideUtils.showLongToastRes(activity, R.string.Your_coupon_code_has_been_applied);
                    if (callback != null) {
                        callback.onConfirm();
                    }
                } else if (result != null && result == 801) {
                    GuideUtils.showLongToastRes(activity, R.string.Your_coupon_code_is_not_valid);
                } else {
                    GuideUtils.showLongToastRes(activity, R.string.An_error_has_occured__please_try_later);
                }
            }
        }.execute();
    }
}
