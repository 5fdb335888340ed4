package com.velbevik.tools;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.IBinder;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Device, network, logging, cursor, bitmap and formatting helpers shared by the whole app.
 * Errors are logged with android.util.Log under the tag "app"; the no-argument trace calls
 * log their calling method at VERBOSE level when that level is enabled for the tag.
 */
public final class AppUtils {

    private static final String TAG = "app";

    private AppUtils() {
    }

    // ---- logging ----

    /**
     * Logs a caught throwable. Important ones (flag true) go out at ERROR level, the others at
     * WARN.
     */
    public static void logException(Throwable t, boolean important) {
        logException(t, important, null);
    }

    public static void logException(Throwable t, boolean important, String message) {
        String text = message != null ? message : String.valueOf(t);
        if (important) Log.e(TAG, text, t);
        else Log.w(TAG, text, t);
    }

    public static void logExceptionWithMessage(Throwable t, boolean important, String message) {
        logException(t, important, message);
    }

    public static void logError(Throwable t, boolean important) {
        logException(t, important, null);
    }

    public static void logError(Throwable t, String tag, String message) {
        Log.e(tag != null ? tag : TAG, String.valueOf(message), t);
    }

    public static void logErrorWithTag(Throwable t, String tag, String message) {
        logError(t, tag, message);
    }

    public static void handleException(Throwable t, boolean important) {
        logException(t, important, null);
    }

    public static void handleError(Throwable t, boolean important) {
        logException(t, important, null);
    }

    public static void reportError(Throwable t, boolean important) {
        logException(t, important, null);
    }

    public static void reportError(Throwable t, boolean important, String message) {
        logException(t, important, message);
    }

    public static void reportException(Throwable t, boolean important) {
        logException(t, important, null);
    }

    /**
     * An error without a throwable: logs where it happened.
     */
    public static void reportError() {
        Log.e(TAG, "error at " + caller());
    }

    public static void reportLostState() {
        Log.w(TAG, "state lost at " + caller());
    }

    public static void logDebug() {
        tracePoint();
    }

    public static void logState() {
        tracePoint();
    }

    public static void logTrace() {
        tracePoint();
    }

    public static void trace() {
        tracePoint();
    }

    public static void log() {
        tracePoint();
    }

    public static void logEvent() {
        tracePoint();
    }

    public static void printTrace() {
        tracePoint();
    }

    public static void logAccess() {
        tracePoint();
    }

    public static void flush() {
        tracePoint();
    }

    /**
     * Ends an ordered-broadcast step; the receiver has done its work.
     */
    public static void finishBroadcast() {
        tracePoint();
    }

    private static void tracePoint() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, caller());
    }

    /**
     * "Class.method:line" of the code that called into AppUtils.
     */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement e : stack) {
            if (!e.getClassName().equals(AppUtils.class.getName())) {
                return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
            }
        }
        return "?";
    }

    public static String getTag(Context context) {
        return context != null ? context.getPackageName() : TAG;
    }

    public static String getAppTag(Context context) {
        return getTag(context);
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getBuildType() {
        return "user".equals(Build.TYPE) ? 0 : 1;
    }

    // ---- text ----

    public static boolean isEmpty(CharSequence s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    public static boolean isUrlValid(String url) {
        return isValidUrl(url);
    }

    /**
     * A number in a text, 0 when it is none.
     */
    public static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toDayCount(long days) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, days));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        String s = html == null ? "" : html;
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s);
    }

    public static Spanned toHtml(String html) {
        return fromHtml(html);
    }

    public static Spanned toSpanned(String html) {
        return fromHtml(html);
    }

    /**
     * The text of an HTML fragment without its markup.
     */
    public static String formatHtml(String html) {
        return fromHtml(html).toString();
    }

    public static Spanned toStyledText(String html) {
        return fromHtml(html);
    }

    /**
     * The query of a URL as a map ("scheme://deeplink?a=1&b=x%20y" gives a=1, b="x y").
     */
    public static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (url == null) return map;
        int q = url.indexOf('?');
        if (q < 0) return map;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static HashMap<String, String> parseUrlParams(String url) {
        return parseQuery(url);
    }

    /**
     * The shared item's JSON without its empty and null fields.
     */
    public static JSONObject prepareShareJson(JSONObject json) {
        if (json == null) return new JSONObject();
        java.util.ArrayList<String> empty = new java.util.ArrayList<String>();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL || StringUtils.isBlank(value.toString())) empty.add(key);
        }
        for (String key : empty) json.remove(key);
        return json;
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }

    // ---- colours ----

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getColorRes(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static int resolveColor(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    /**
     * A colour state list, also from the colour selectors kept among the drawables.
     */
    public static ColorStateList getColorStateList(Context context, int res) {
        return ContextCompat.getColorStateList(context, res);
    }

    public static ColorStateList getDrawableColor(Context context, int res) {
        return getColorStateList(context, res);
    }

    /**
     * "#RRGGBB", "RRGGBB" or "#AARRGGBB" as a colour; anything else gives grey.
     */
    public static int parseColor(String color) {
        if (StringUtils.isBlank(color)) return Color.GRAY;
        String c = color.trim();
        try {
            return Color.parseColor(c.startsWith("#") ? c : "#" + c);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    public static String toColorString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    // ---- device ----

    public static String getUdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceId(Context context) {
        return getUdid(context);
    }

    /**
     * A part of the preference key material that stays the same on one device: its maker,
     * model and board.
     */
    public static String getDeviceIdPart(Context context) {
        return Build.MANUFACTURER + Build.MODEL + Build.BOARD;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isTablet(Resources resources) {
        return resources.getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Context context) {
        return isTablet(context.getResources());
    }

    public static boolean isLargeDisplay(Resources resources) {
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isRetina(Resources resources) {
        return resources.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    public static int dpToPx(int dp, DisplayMetrics metrics) {
        return Math.round(dp * metrics.density);
    }

    /**
     * False when the user turned animations off in the developer options.
     */
    public static boolean isAnimationEnabled() {
        return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    }

    public static boolean shouldAnimate() {
        return isAnimationEnabled();
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isPushEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasCameraFeature(Context context) {
        return hasCamera(context);
    }

    public static boolean isCameraAvailable(Context context) {
        return hasCamera(context);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when a location permission is granted.
     */
    public static boolean hasPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when GPS or network location is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isLocationAvailable(Context context) {
        return hasPermissions(context) && isLocationEnabled(context);
    }

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnlineEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnectionOn(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * True when the active network is connected and reports a validated internet access.
     */
    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= 23) {
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The Wi-Fi link speed ("72 Mbps"), or "" when Wi-Fi is off.
     */
    public static String getWifiSpeed(Context context) {
        if (!isWifiConnected(context)) return "";
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        return info != null ? info.getLinkSpeed() + " " + WifiInfo.LINK_SPEED_UNITS : "";
    }

    /**
     * Large guide files download by themselves only on Wi-Fi.
     */
    public static boolean canAutoDownload(Context context) {
        return isWifiConnected(context);
    }

    /**
     * The ad and share prompts open online content, so they are offered only with a network.
     */
    public static boolean isPopUpAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    // ---- storage and files ----

    /**
     * The root of the app's external files (no permission needed), or of its internal files when
     * no external storage is mounted.
     */
    public static String getExternalRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static boolean hasExternalStorage(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir(null) != null;
    }

    public static long getInternalFreeSpace() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    public static long getExternalFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static long getAvailableExternalMb() {
        return getExternalFreeSpace() / (1024L * 1024L);
    }

    /**
     * A content Uri for one of the app's files, served by the FileProvider of authority
     * "&lt;package&gt;.fileprovider".
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri getFileUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    public static Uri createImageUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    /**
     * The file path of a file or media Uri, or null when it has none.
     */
    public static String getPath(Uri uri, Context context) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            logException(e, false);
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    public static String getPathFromUri(Uri uri, Context context) {
        return getPath(uri, context);
    }

    public static String getRealPath(Uri uri, Context context) {
        return getPath(uri, context);
    }

    // ---- cursors ----

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception e) {
            logException(e, false);
        }
    }

    /**
     * Fills the cursor's window while still on the loader's thread, so the UI thread does not
     * run the query; returns the same cursor.
     */
    public static Cursor toCursor(Cursor cursor) {
        if (cursor != null) cursor.getCount();
        return cursor;
    }

    public static Cursor wrapCursor(Cursor cursor) {
        return toCursor(cursor);
    }

    public static Cursor prepareCursor(Cursor cursor) {
        return toCursor(cursor);
    }

    public static Cursor checkCursor(Cursor cursor) {
        return toCursor(cursor);
    }

    public static Cursor safeCursor(Cursor cursor) {
        return toCursor(cursor);
    }

    public static Cursor queryJournals(Cursor cursor) {
        return toCursor(cursor);
    }

    /**
     * All rows of the cursor copied into a MatrixCursor; the source is closed.
     */
    public static Cursor copyCursor(Cursor cursor) {
        if (cursor == null) return null;
        try {
            String[] columns = cursor.getColumnNames();
            MatrixCursor copy = new MatrixCursor(columns, Math.max(cursor.getCount(), 1));
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = cursor.getString(i);
                    }
                }
                copy.addRow(row);
            }
            return copy;
        } finally {
            cursor.close();
        }
    }

    // ---- views and activities ----

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the soft keyboard of the window that the token belongs to (a view's window token), for
     * a view that may not have the focus.
     */
    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        if (activity == null || windowToken == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void setChildrenClickListener(ViewGroup group, View.OnClickListener listener) {
        if (group == null) return;
        group.setOnClickListener(listener);
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setOnClickListener(listener);
        }
    }

    /**
     * Restarts the activity with the intent it was started with.
     */
    public static void reloadActivity(Activity activity) {
        if (activity == null) return;
        Intent intent = activity.getIntent();
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
    }

    public static void setAlarm(AlarmManager alarmManager, int type, long triggerAt, PendingIntent operation) {
        alarmManager.set(type, triggerAt, operation);
    }

    /**
     * An exact alarm where the system allows it (Android 12+ asks for a permission), else an
     * inexact one.
     */
    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAt, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAt, operation);
        } else {
            alarmManager.setExact(type, triggerAt, operation);
        }
    }

    /**
     * Opens the app of the given package; with newTask it starts in a task of its own.
     */
    public static boolean launchApp(String packageName, Activity activity, boolean newTask) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return false;
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens the app, or its page in the store when it is not installed.
     */
    public static void launchOrStore(String packageName, Activity activity, boolean newTask) {
        if (isAppInstalled(packageName, activity) && launchApp(packageName, activity, newTask)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Writes a mail to a "mailto:" address; a request code of 0 or more waits for the result.
     */
    public static void openMailTo(String mailto, Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto.replace(" ", "")));
        try {
            if (requestCode >= 0) activity.startActivityForResult(intent, requestCode);
            else activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e, false);
        }
    }

    /**
     * Acts on a contact: "email" writes a mail, "phone" opens the dialer, "webSite" (or anything
     * else) opens the link in the browser.
     */
    public static void openContactLink(String type, String value, Activity activity) {
        if (activity == null || StringUtils.isBlank(value)) return;
        String v = value.trim();
        Intent intent;
        if ("email".equalsIgnoreCase(type)) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + v));
        } else if ("phone".equalsIgnoreCase(type)) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.replaceAll("[^0-9+*#,;]", "")));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.contains("://") ? v : "http://" + v));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e, false);
        }
    }

    public static void openContact(String type, String value, Activity activity) {
        openContactLink(type, value, activity);
    }

    // ---- bitmaps ----

    public static Bitmap decodeBitmap(Resources resources, int drawableRes) {
        return BitmapFactory.decodeResource(resources, drawableRes);
    }

    public static Bitmap decodeResource(Resources resources, int drawableRes) {
        return decodeBitmap(resources, drawableRes);
    }

    public static Bitmap loadBitmap(Resources resources, int drawableRes) {
        return decodeBitmap(resources, drawableRes);
    }

    public static Bitmap decodeBitmapResource(Resources resources, int drawableRes) {
        return decodeBitmap(resources, drawableRes);
    }

    /**
     * The picture behind a Uri, scaled down by powers of two to at most 1024 pixels a side.
     */
    public static Bitmap decodeUri(Uri uri, Context context) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            closeQuietly(in);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
    }

    public static Bitmap decodeBitmapFromUri(Uri uri, Context context) throws IOException {
        return decodeUri(uri, context);
    }

    /**
     * The bitmap scaled to fit inside width x height, keeping its proportions.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return bitmap;
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap toMutable(Bitmap bitmap) {
        if (bitmap == null || bitmap.isMutable()) return bitmap;
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    // ---- formatting ----

    private static Locale locale(Context context) {
        Locale l = context.getResources().getConfiguration().locale;
        return l != null ? l : Locale.getDefault();
    }

    /**
     * The short date format of the device settings.
     */
    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    public static String formatDate(String pattern, long time, Context context) {
        return new SimpleDateFormat(pattern, locale(context)).format(new Date(time));
    }

    /**
     * The date in the given format, or in the pattern when the format is null.
     */
    public static String formatDate(String pattern, Date date, DateFormat format, Context context) {
        DateFormat f = format != null ? format : new SimpleDateFormat(pattern, locale(context));
        return f.format(date);
    }

    public static String formatDateTime(String pattern, Date date, DateFormat format, Context context) {
        return formatDate(pattern, date, format, context);
    }

    /**
     * Milliseconds as hours and minutes: "2h05", or "45 min" under an hour.
     */
    public static String formatDuration(long millis) {
        long minutes = Math.max(0, millis) / 60000L;
        if (minutes < 60) return minutes + " min";
        return String.format(Locale.US, "%dh%02d", minutes / 60, minutes % 60);
    }

    /**
     * A number of minutes as hours and minutes, with the context's words.
     */
    public static String formatDuration(Context context, long minutes) {
        long m = Math.max(0, minutes);
        if (m < 60) return context.getString(R.string.tools_duration_minutes, m);
        return context.getString(R.string.tools_duration_hours_minutes, m / 60, m % 60);
    }

    public static String formatDuration(int minutes, Context context) {
        return formatDuration(context, minutes);
    }

    public static String formatRemainingTime(Context context, long minutes) {
        return formatDuration(context, minutes);
    }

    /**
     * Bytes per second as "512 B/s", "1.5 KB/s", "2.3 MB/s".
     */
    public static String formatSpeed(long bytesPerSecond, Context context) {
        return StringUtils.formatSize(bytesPerSecond) + "/s";
    }

    /**
     * Meters as "350 m" or, from 1000 m, "1.2 km", with the unit words of the resources.
     */
    public static String formatMeters(int meters, Context context) {
        if (meters < 1000) return meters + " " + context.getString(R.string.m);
        return String.format(locale(context), "%.1f %s", meters / 1000.0, context.getString(R.string.Km));
    }
}
