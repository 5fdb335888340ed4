package com.velbevik.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.Kurdistan_tourism.guide.R;
import com.android.vending.licensing.ObfuscatedPreferences;
import com.android.vending.licensing.PreferenceKeyCipher;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.LanguageSync;
import com.velbevik.model.ShareSettings;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.dao.services.download.ContentUpdater;
import com.velbevik.aws.BackgroundSync;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.http.HttpClient;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Singleton holding display facts measured at creation and typed access to the wrapped store.
 * Getters that catch exceptions log them and return a fallback, often -1, which differs from the
 * default used when the key is simply absent.
 */
public final class AppPreferences
{

   /**
    * Created by the first getInstance call that has a non-null context and kept for the rest of
    * the process; contexts passed later are ignored.
    */
   private static AppPreferences instance;
   public final  int             densityDpi;
   public final  float           density;
   /**
    * The pixel size of 150 density-independent pixels, truncated to an int; a density of 2.0 gives
    * 300 and 1.5 gives 225.
    */
   public final  int             pixels150dp;
   /**
    * Both display flags come from AppUtils checks on the resources at construction and are exposed
    * through isTabletDevice and hasLargeDisplayFlag.
    */
   private final boolean         isTablet;
   private final boolean         hasLargeDisplay;
   /** A hardware keyboard is out: lists leave the keyboard alone when a search closes. */
   private final boolean         keyboardLocked;
   /**
    * Evaluated once when the class loads, before any instance exists.
    */
   public static final int buildType = AppUtils.getBuildType();
   /**
    * One-line description of OS version, API level, device, model and product, built in the
    * constructor.
    */
   public final  String          deviceInfo;

   /**
    * Rounds to a whole number with no grouping, so 1234.6 prints as "1235".
    */
   public final DecimalFormat integerFormat  = new DecimalFormat("#####0");
   /**
    * Always two decimals, so 3.14159 prints as "3.14" and 2 prints as "2.00".
    */
   public final DecimalFormat twoDecimalFormat = new DecimalFormat("#####0.00");
   /**
    * Up to two decimals with trailing zeros dropped, so 2.50 prints as "2.5" and 2.0 as "2".
    */
   public final DecimalFormat shortFormat      = new DecimalFormat("#.##");
   /**
    * Every entry goes through this wrapper; the boolean on most of its calls separates plain
    * entries (false) from private ones (true).
    */
   private final ObfuscatedPreferences store;
   /**
    * Deep-link addresses filled once in the constructor, in insertion order.
    */
   private final ArrayList<String> deepLinkUris         = new ArrayList<String>();
   /**
    * 300 is only the value before construction; the constructor replaces both sizes with the
    * measured pixels, raised to at least 300.
    */
   public int     screenWidth  = 300;
   public int     screenHeight = 300;
   /**
    * Starts from the stored "langKey" and is replaced by every language change; readers use
    * getLocale.
    */
   public Locale  locale;
   /**
    * The display's rotation constant captured once at construction; it is not refreshed when the
    * device turns.
    */
   public int     rotation;
   public boolean isMainApp;
   /**
    * Starts empty so that the first getUserAccount call finds no share text and loads the stored
    * account.
    */
   private       ShareSettings         cachedUser         = new ShareSettings();

   /**
    * Builds the store first, because the locale read further down already goes through it, then
    * measures the display and fills the fixed lists.
    */
   private AppPreferences(Context context)
   {
      Resources resources = context.getResources();
      // Opens the preference file named by a string resource in mode 0, which is
      // Context.MODE_PRIVATE. The cipher gets the salt bytes, the package name, a string combined
      // from the device's android_id, resource strings, the package name and an AppUtils device
      // part, and an algorithm name from resources.
      store = new ObfuscatedPreferences(context.getSharedPreferences(context.getString(R.string.user_private_pref), 0), new PreferenceKeyCipher(
              GuideUtils.getSaltBytes(resources),
              context.getPackageName(),
              Settings.Secure.getString(context.getContentResolver(), "android_id") + context.getString(R.string.app_name) + context.getString(R.string.app_name) + "mtrip" +
              context.getPackageName() + AppUtils.getDeviceIdPart(context), context.getString(R.string.algo)));
      isTablet = AppUtils.isTablet(resources);
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      // Both screen sizes are floored at 300 pixels, so a reported height of 240 is kept as 300
      // and 1920 stays 1920.
      screenHeight = Math.max(300, metrics.heightPixels);
      screenWidth = Math.max(300, metrics.widthPixels);
      density = metrics.density;
      densityDpi = metrics.densityDpi;
      // Reads the plain "langKey" entry; an empty value makes toLocale return the device default.
      locale = toLocale(getString("langKey", ""));
      hasLargeDisplay = AppUtils.isLargeDisplay(resources);
      keyboardLocked = resources.getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
      if(locale == null)
      {
         locale = new Locale("en");
      }
      rotation = display.getRotation();
      // The app is "main" when its package contains "com.velbevik" but not "com.velbevik.guides". The
      // single & evaluates both sides. Lowercasing uses the default locale.
      isMainApp = context.getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik") & (!(context.getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik.guides")));
      pixels150dp = (int) (metrics.density * 150.0F);
      // deviceInfo is assembled once here and never rebuilt.
      StringBuilder info = new StringBuilder();
      info.append(" OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(")");
      info.append("  OS API Level: ").append(Build.VERSION.SDK_INT);
      info.append(" Device: ").append(Build.DEVICE);
      info.append(" Model (Product): ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
      deviceInfo = info.toString();
      // Callers receive this very list through getDeepLinkUris, so its order here is the order
      // they see.
      deepLinkUris.add("mtrip://load_guides");
      deepLinkUris.add("mtrip://message_agency");
      deepLinkUris.add("mtrip://guide_documents");
      deepLinkUris.add("mtrip://agency_info");
      deepLinkUris.add("concurmobile://");
      deepLinkUris.add("mtrip://booking_options");
      deepLinkUris.add("mtrip://journal");
      deepLinkUris.add("mtrip://schiphol_sti");
      deepLinkUris.add("mtrip://elegantresorts_24help");
      deepLinkUris.add("mtrip://explore_map");
      deepLinkUris.add("mtrip://add_voyage_items");
      deepLinkUris.add("mtrip://about_trip");
      deepLinkUris.add("mtrip://schiphol_sso");
      deepLinkUris.add("mtrip://settings");
      deepLinkUris.add("mtrip://share");
      deepLinkUris.add("mtrip://and_doc");
      deepLinkUris.add("mtrip://tour_leader");
      deepLinkUris.add("mtrip://expense");
      deepLinkUris.add("mtrip://share_no_social_network");
      deepLinkUris.add("mtrip://deeplink");
      deepLinkUris.add("mtrip://contact");
      deepLinkUris.add("mtrip://schiphol_umbrella_sso");
      deepLinkUris.add("mtrip://umbrella_sso");
   }

   /**
    * Maps a stored language key to a Locale. An empty or null key gives the device default, the
    * four Norwegian spellings all give no_NO, and anything else becomes a language-only Locale, so
    * "fr" gives fr. Any exception falls back to English.
    */
   private static Locale toLocale(String langKey)
   {
      try
      {
         if(langKey == null || langKey.equals(""))
         {
            return Locale.getDefault();
         }
         // all Norwegian variants map to the same locale
         final boolean newNorVal = "nn".equalsIgnoreCase(langKey) || "nb_NO".equalsIgnoreCase(langKey) ||
                                   "no".equalsIgnoreCase(langKey) || "nb".equalsIgnoreCase(langKey);
         return newNorVal ? new Locale("no", "NO") : new Locale(langKey);
      }
      catch (Exception e)
      {
         return new Locale("en");
      }
   }

   /**
    * Plain string entry with "" when absent.
    */
   public final String getString(String pref)
   {
      return getString(pref, "");
   }

   /**
    * Reads the plain entry, the one written by setString2 and its aliases; private entries need
    * getPrivateString.
    */
   public final String getString(String key, String defValue)
   {

      return store.getString(key, defValue, false);
   }

   /**
    * Signed in means that both the share text and the phone of the cached account, null read as
    * "", are longer than two characters; "ab" fails and "abc" passes. Any exception while loading
    * the account is logged and counts as signed out.
    */
   public static boolean isLoggedIn(Context context)
   {
      try
      {
         ShareSettings accessCredentials = getInstance(context).getUserAccount(context);
         return StringUtils.nullToEmpty(accessCredentials.getShareText(context)).length() > 2 &&
                StringUtils.nullToEmpty(accessCredentials.getPhone(context)).length() > 2;
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   /**
    * Returns the cached account, reloading it from private entries whenever its share text or
    * imageUrl is empty. The object returned is the cache itself, so changes a caller makes to it
    * are seen by later callers even before saveUserAccount writes them.
    */
   public final ShareSettings getUserAccount(Context ctx)
   {
      // The reload condition: an empty share text or empty imageUrl forces a fresh read of every
      // field.
      if(cachedUser == null || StringUtils.isEmpty(cachedUser.getShareText(ctx)) || StringUtils.isEmpty(cachedUser.imageUrl))
      {
         AppUtils.logAccess();
         cachedUser.setAccountId(store.getString("ZEMAIL", "", true), ctx);
         cachedUser.imageUrl = store.getString("ZNAME", "", true);
         cachedUser.setShareText(store.getString("ZSECRETKEY", "", true), ctx);
         cachedUser.setAccountToken(store.getString("fmane", "", true), ctx);
         cachedUser.setUserName(store.getString("lmane", "", true), ctx);
         cachedUser.setEmail(store.getString("royalty", "", true), ctx);
         cachedUser.shareAccountType = store.getString("ZTYPE", "", true);
         // The rating is kept as text; "-1" when absent, so a never-saved account gets rating -1.
         String rating = store.getString("ZIDSHARE", "-1", true);
         if(rating != null)
         {
            try
            {
               // An empty stored rating is skipped and the old rating stays; text that is not a
               // number is logged and also leaves the rating unchanged.
               if(rating.length() > 0)
               {
                  cachedUser.rating = Integer.valueOf(rating);
               }
            }
            catch (Exception e)
            {
               AppUtils.logException(e, false);
            }
         }

         cachedUser.description = store.getString("ZWEBAPPLOGIN", "", true);
         cachedUser.setShareUrl(store.getString("ZWEBAPPPASSWORD", "", true), ctx);
         cachedUser.title = store.getString("ZWEBPAGE", "", true);
         cachedUser.setUserName(store.getString("lmane", "", true), ctx);
         cachedUser.setPhone(store.getString("toppoiname", "", true), ctx);
         cachedUser.setSharePlatform(store.getString("toptenpoi", "", true), ctx);
         // With no stored imageUrl, a display value is made up: the token and user name joined by
         // a space, or the email when both are empty. For example "Ann" and "Lee" give "Ann Lee".
         if(StringUtils.isEmpty(cachedUser.imageUrl))
         {
            String s = cachedUser.getAccountToken(ctx);
            String s1 = cachedUser.getUserName(ctx);
            if(StringUtils.isEmpty(s) && StringUtils.isEmpty(s1))
            {
               cachedUser.imageUrl = cachedUser.getEmail(ctx);
            }
            else
            {
               cachedUser.imageUrl = s + " " + s1;
            }
         }
      }
      else
      {
         AppUtils.logAccess();
      }
      return cachedUser;
   }

   /**
    * Lazily creates the singleton. With a null context and no instance yet, it returns null, and
    * static helpers that go on to dereference the result throw.
    */
   public static AppPreferences getInstance(Context ctx)
   {
      if(instance == null && ctx != null)
      {
         instance = new AppPreferences(ctx);
      }
      return instance;
   }

   /**
    * Unlike the other unit settings this one is a private entry. When unset it defaults to metric
    * for any device country other than the US, so a device set to FR gets true and one set to US
    * gets false.
    */
   public static boolean isMetricDistance(Context context)
   {
      //true for the rest of the world
      return getInstance(context).store.getBoolean("distance_unit_key",
                                             !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()), true);
   }

   /**
    * Plain boolean entry with the caller's default; getBoolean(pref) without a default reads the
    * private entry instead.
    */
   public final boolean getBoolean(String key, boolean defValue)
   {

      return store.getBoolean(key, defValue, false);
   }

   /**
    * Plain flag, false until set.
    */
   public static boolean isDistanceUnitKey2(Context context)
   {
      return getInstance(context).getBoolean("distance_unit_key2", false);
   }

   public static boolean isDistanceUnitKey3(Context context)
   {
      return getInstance(context).getBoolean("distance_unit_key3", false);
   }

   /**
    * Plain entry; when unset, Celsius is assumed for any device country other than the US.
    */
   public static boolean isCelsiusTemperature(Context context)
   {
      //true for the rest of the world
      return getInstance(context).getBoolean("IS_CELSIUS_TEMPERATURE_UNIT",
                                             !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
   }

   /**
    * Per-position float entry, key "U_INTENSITY_" plus pos, so pos 3 reads "U_INTENSITY_3" and
    * gives 2.5 when unset.
    */
   public static float getIntensity(Context context, int pos)
   {
      return getFloat(context, "U_INTENSITY_" + pos, 2.5f);
   }

   /**
    * Static wrapper that logs any exception, such as a null instance, and returns the given
    * default instead.
    */
   public static float getFloat(Context context, String key, float defValue)
   {
      try
      {
         return getInstance(context).getFloat(key, defValue);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return defValue;
   }

   public final float getFloat(String key, float defValue)
   {

      // Floats are stored without the private/plain flag the other types take.
      return store.getFloat(key, defValue);
   }

   public static boolean setIntensity(Context context, int pos, float value)
   {
      return setFloat(context, "U_INTENSITY_" + pos, value);
   }

   /**
    * Always reports true; the store call returns nothing that could show a failure.
    */
   public static boolean setFloat(Context context, String key, float value)
   {
      getInstance(context).setFloat(key, value);
      return true;
   }

   public final void setFloat(String key, float value)
   {

      store.putFloat(key, value);
   }

   /**
    * Always true, like setFloat.
    */
   public static boolean setInt(Context ctx, String key, int value)
   {
      getInstance(ctx).setInt(key, value);
      return true;
   }

   public final void setInt(String key, int value)
   {

      // Writes the plain int entry read by getInt.
      store.putInt(key, value, false);
   }

   public static int getInt(Context context, String key)
   {
      return getInt(context, key, 0);
   }

   /**
    * Returns the stored int, the default when the key is absent, and also the default when an
    * exception is caught.
    */
   public static int getInt(Context context, String key, int defaultValue)
   {
      try
      {
         return getInstance(context).getInt(key, defaultValue);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return defaultValue;
   }

   public final int getInt(String key, int defaultValue)
   {

      return store.getInt(key, defaultValue, false);
   }

   /**
    * One plain flag per id, key "m_user_doc_" plus the id, so id 7 gives "m_user_doc_7".
    */
   public static void setUserDoc(Context context, int poiId, boolean status)
   {
      getInstance(context).storeBoolean("m_user_doc_" + poiId, status);
   }

   public final void setBoolean(String key, boolean value)
   {
      // Public entry point; storeBoolean does the write with the plain flag.
      storeBoolean(key, value);
   }

   private void storeBoolean(String key, boolean value)
   {

      store.putBoolean(key, value, false);
   }

   /**
    * A new version means a stored code that is positive and differs from the running one. A first
    * run (stored -1) and a stored 0 both give false; stored 41 against a running 42 gives true.
    */
   public static boolean isNewAppVersion(Context ctx)
   {
      int storedVersion = getInstance(ctx).getInt("app_version_code", -1);
      return storedVersion != AppUtils.getVersionCode(ctx) && storedVersion > 0;
   }

   /**
    * Same test as isNewAppVersion, on a separate entry per id, so each caller id tracks its own
    * last-seen version.
    */
   public static boolean isNewAppVersionFor(Context ctx, String id)
   {
      int storedVersion = getInstance(ctx).getInt("app_version_code" + id, -1);
      return storedVersion != AppUtils.getVersionCode(ctx) && storedVersion > 0;
   }

   /**
    * Records the running version code under the id's own key, after which isNewAppVersionFor
    * returns false for it.
    */
   public static void saveAppVersionFor(Context ctx, String id)
   {
      getInstance(ctx).setInt("app_version_code" + id, AppUtils.getVersionCode(ctx));
   }

   /**
    * True only while no version code has been stored; saveAppVersion ends it.
    */
   public static boolean isFirstRun(Context ctx)
   {
      int storedVersion = getInstance(ctx).getInt("app_version_code", -1);
      return storedVersion == -1;
   }

   public static void saveAppVersion(Context ctx)
   {
      getInstance(ctx).setInt("app_version_code", AppUtils.getVersionCode(ctx));
   }

   /**
    * Migration is pending unless the stored marker equals 0. The first test adds nothing to the
    * second, since -1 already differs from 0.
    */
   public static boolean needsMigration(Context ctx)
   {
      int migrationVersion = getInstance(ctx).getInt("need_migration", -1);
      return migrationVersion == -1 || migrationVersion != 0;
   }

   /**
    * Pending unless the marker equals 10, the value markMigration2Done writes.
    */
   public static boolean needsMigration2(Context ctx)
   {
      int migrationVersion = getInstance(ctx).getInt("need_migration2", -1);
      return migrationVersion == -1 || migrationVersion != 10;
   }

   /**
    * Pending unless the marker equals 12, the value markMigration3Done writes.
    */
   public static boolean needsMigration3(Context ctx)
   {
      int migrationVersion = getInstance(ctx).getInt("need_migration3", -1);
      return migrationVersion == -1 || migrationVersion != 12;
   }

   /**
    * Each done-marker must match the number its needs-check compares with; changing one without
    * the other leaves that migration pending for ever.
    */
   public static void markMigration3Done(Context ctx)
   {
      getInstance(ctx).setInt("need_migration3", 12);
   }

   public static void markMigration2Done(Context ctx)
   {
      getInstance(ctx).setInt("need_migration2", 10);
   }

   public static void markMigrationDone(Context ctx)
   {
      getInstance(ctx).setInt("need_migration", 0);
   }

   /**
    * isDbDone accepts only this exact 105, so a stored 104 or 106 reads as not done.
    */
   public static void markDbDone(Context ctx)
   {
      getInstance(ctx).setInt("n_db_done", 105);
   }

   public static boolean isDbDone(Context ctx)
   {
      int dbVersion = getInstance(ctx).getInt("n_db_done", -1);
      return dbVersion == 105;
   }

   /**
    * A private int per id, 0 when unset; -1 is returned only when an exception is caught.
    */
   public static int getMapModeWithUserPoi(String id, Context ctx)
   {
      try
      {
         return getInstance(ctx).getPrivateInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + id, 0);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1;
   }

   public final int getPrivateInt(String key)
   {
      return getPrivateInt(key, 0);
   }

   /**
    * Private int entries, separate from the plain ones that getInt reads.
    */
   public final int getPrivateInt(String key, int defaultValue)
   {

      return store.getInt(key, defaultValue, true);
   }

   public static void setMapModeWithUserPoi(String cityId, int mode, Context context)
   {
      getInstance(context).setPrivateInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + cityId, mode);
   }

   public final void setPrivateInt(String key, int value)
   {

      store.putInt(key, value, true);
   }

   /**
    * The private entry holds text; parsed, 1 means true. The default "-1" gives false, and text
    * that is not a number throws NumberFormatException, which is logged and gives false.
    */
   public static boolean isAlwaysShowAccommodation(String id, Context ctx)
   {
      try
      {
         return Integer.valueOf(getInstance(ctx).getPrivateString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + id, "-1")) == 1;
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   /**
    * Private string with the caller's default; the public one-argument overload uses "".
    */
   private String getPrivateString(String pref, String defaultVal)
   {
      return store.getString(pref, defaultVal, true);
   }

   public static void setAlwaysShowAccommodation(String id, String md, Context ctx)
   {
      try
      {
         getInstance(ctx).setPrivateString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + id, md);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public final void setPrivateString(String pref, String defaultVal)
   {

      store.putString(pref, defaultVal, true);
   }

   /**
    * The same parsing as isAlwaysShowAccommodation, but here only the value 2 means true.
    */
   public static boolean isLocatePrivatePoi(String id, Context ctx)
   {
      try
      {
         return Integer.valueOf(getInstance(ctx).getPrivateString("KY_MAP_MODE_LOCATE_PRIVATE_POI" + id, "-1")) == 2;
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   /**
    * Only the stored text "3" means true.
    */
   public static boolean isListPoiAroundMe(String id, Context ctx)
   {
      try
      {
         return Integer.valueOf(getInstance(ctx).getPrivateString("KY_LIST_POI_AROUND_ME" + id, "-1")) == 3;
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   public static void setListPoiAroundMe(String id, String md, Context ctx)
   {
      try
      {
         getInstance(ctx).setPrivateString("KY_LIST_POI_AROUND_ME" + id, md);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Any change to a route endpoint first removes the plain "KEY_ROUTE_MODIFY_BY_USER" entry. The
    * key carries the city, so city "12" stores under "end_poi_id12".
    */
   public static void setEndPoiId(int endPoiId, Context ctx)
   {
      try
      {
         getInstance(ctx).clearKey("KEY_ROUTE_MODIFY_BY_USER");
         getInstance(ctx).setInt("end_poi_id" + AppSettings.getInstance(ctx).getCity(), endPoiId);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public final void clearKey(String pref)
   {

      // Removes a plain entry; removeKey removes the private one.
      store.remove(pref, false);
   }

   /**
    * 0 when no endpoint is stored for the city, -1 only after a caught exception.
    */
   public static int getEndPoiId(Context ctx)
   {
      try
      {
         return getInstance(ctx).getInt("end_poi_id" + AppSettings.getInstance(ctx).getCity(), 0);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1;
   }

   public final int getInt(String pref)
   {
      return getInt(pref, 0);
   }

   public static void setStartPoiId(int startPoiId, Context ctx)
   {
      try
      {
         getInstance(ctx).clearKey("KEY_ROUTE_MODIFY_BY_USER");
         getInstance(ctx).setInt("start_poi_id" + AppSettings.getInstance(ctx).getCity(), startPoiId);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static int getStartPoiId(Context ctx)
   {
      try
      {
         return getInstance(ctx).getInt("start_poi_id" + AppSettings.getInstance(ctx).getCity(), 0);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1;
   }

   /**
    * Per-city plain flag under "IS_GEO_LOC" plus the city.
    */
   public static void setGeoLoc(boolean isGeoLoc, Context ctx)
   {
      try
      {
         getInstance(ctx).storeBoolean("IS_GEO_LOC" + AppSettings.getInstance(ctx).getCity(), isGeoLoc);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Plain flag, false when absent.
    */
   public final boolean getFlag(String pref)
   {
      return getBoolean(pref, false);
   }

   public static boolean isGeoLoc(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("IS_GEO_LOC" + AppSettings.getInstance(ctx).getCity(), false);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   /**
    * Per-city plain int; the getter below gives 0 when unset and -1 on error.
    */
   public static void setStreetUserEntry(int pos, Context ctx)
   {
      try
      {
         getInstance(ctx).setInt("street_user_entry" + AppSettings.getInstance(ctx).getCity(), pos);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static int getStreetUserEntry(Context ctx)
   {
      try
      {
         return getInstance(ctx).getInt("street_user_entry" + AppSettings.getInstance(ctx).getCity(), 0);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1;
   }

   /**
    * Per-city plain flag, read by isSecondBtnChecked.
    */
   public static void setSecondBtnChecked(boolean isGeoLoc, Context ctx)
   {
      try
      {
         getInstance(ctx).storeBoolean("is_second_btn_checked" + AppSettings.getInstance(ctx).getCity(), isGeoLoc);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static boolean isSecondBtnChecked(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("is_second_btn_checked" + AppSettings.getInstance(ctx).getCity(), false);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   /**
    * Plain, city-independent flag; false when unset or on error.
    */
   public static boolean isGmapReset(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("RESET_GMAP", false);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   public static void setGmapReset(Context ctx, boolean r)
   {
      try
      {
         getInstance(ctx).storeBoolean("RESET_GMAP", r);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * The key joins the map slot and the city, so slot 2 in city "12" writes
    * "com.velbevik.map.mode212". getMapMode2 reads the slot-2 key of the current city, so only
    * setMapMode(2, ...) changes what it returns.
    */
   public static void setMapMode(int mode, int pos, Context ctx)
   {
      try
      {
         getInstance(ctx).setInt("com.velbevik.map.mode" + mode + AppSettings.getInstance(ctx).getCity(), pos);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * The caller's default is returned both when the key is unset and when an exception is caught.
    */
   public static int getMapMode2(Context ctx, int mode)
   {
      try
      {
         return getInstance(ctx).getInt("com.velbevik.map.mode2" + AppSettings.getInstance(ctx).getCity(), mode);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return mode;
   }

   /**
    * Per-city plain int; the getter below gives 0 when unset and -1 on error.
    */
   public static void setCurrentDirection(int direction, Context ctx)
   {
      try
      {
         getInstance(ctx).setInt("current_direction" + AppSettings.getInstance(ctx).getCity(), direction);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static int getCurrentDirection(Context ctx)
   {
      try
      {
         return getInstance(ctx).getInt("current_direction" + AppSettings.getInstance(ctx).getCity(), 0);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1;
   }

   /**
    * Like the endpoint setters, it clears the route-modified entry before writing the per-city
    * latitude.
    */
   public static void setStartLat(float startLat, Context ctx)
   {
      try
      {
         getInstance(ctx).clearKey("KEY_ROUTE_MODIFY_BY_USER");
         getInstance(ctx).setFloat("start_lat" + AppSettings.getInstance(ctx).getCity(), startLat);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Removes both start coordinates of the current city in one store call, with the last argument
    * true.
    */
   public static void clearStartLatLon(Context ctx)
   {
      try
      {
         getInstance(ctx).removeKeys(true, "start_lat" + AppSettings.getInstance(ctx).getCity(), "start_lon" + AppSettings.getInstance(ctx).getCity());
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public final void removeKeys(String... pref)
   {
      removeKeys(true, pref);
   }

   /**
    * Every removal through this class goes to the plain entries; only the last argument changes.
    */
   public final void removeKeys(boolean last, String... pref)
   {

      store.removeKeys(false, last, pref);
   }

   /**
    * -500 marks a missing latitude, since valid latitudes lie between -90 and 90; -1 comes back
    * only after an exception, and that value is a valid latitude.
    */
   public static float getStartLat(Context ctx)
   {
      try
      {
         return getInstance(ctx).getFloat("start_lat" + AppSettings.getInstance(ctx).getCity(), -500f);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1f;
   }

   /**
    * Clears the route-modified entry, then writes the per-city longitude.
    */
   public static void setStartLon(float startLon, Context ctx)
   {
      try
      {
         getInstance(ctx).clearKey("KEY_ROUTE_MODIFY_BY_USER");
         getInstance(ctx).setFloat("start_lon" + AppSettings.getInstance(ctx).getCity(), startLon);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * -500 when unset, -1 after an exception.
    */
   public static float getStartLon(Context ctx)
   {
      try
      {
         return getInstance(ctx).getFloat("start_lon" + AppSettings.getInstance(ctx).getCity(), -500f);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1f;
   }

   /**
    * Private string per id, stored as given.
    */
   public static void setCityAreaNameTranslated(String id, String value, Context ctx)
   {
      try
      {
         getInstance(ctx).setPrivateString("KY_HAS_CITY_AREA_NAME_TRANSLATED" + id, value);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static void clearUserDb(Context ctx)
   {
      DatabaseManager.getInstance(ctx);
      AppSettings.getInstance(ctx);
      ContentUpdater.isSupported();
   }

   /**
    * Stored as float, which keeps about seven significant digits, so a latitude such as 48.8566123
    * is read back only approximately. The key joins the map slot and the city.
    */
   public static void setOsmLatitude(double latitude, int pwi, Context ctx)
   {
      try
      {
         getInstance(ctx).setFloat("com.velbevik.osm.views.latitude" + pwi + AppSettings.getInstance(ctx).getCity(), (float) latitude);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * -500 when nothing is stored for this slot and city, -1 after an exception.
    */
   public static float getOsmLatitude(int pwi, Context ctx)
   {
      try
      {
         return getInstance(ctx).getFloat("com.velbevik.osm.views.latitude" + pwi + AppSettings.getInstance(ctx).getCity(), -500f);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1f;
   }

   /**
    * Same float narrowing and per-slot, per-city key as the latitude.
    */
   public static void setOsmLongitude(double longitude, int pwi, Context ctx)
   {
      try
      {
         getInstance(ctx).setFloat("com.velbevik.osm.views.longitude" + pwi + AppSettings.getInstance(ctx).getCity(), (float) longitude);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static float getOsmLongitude(int pwi, Context ctx)
   {
      try
      {
         return getInstance(ctx).getFloat("com.velbevik.osm.views.longitude" + pwi + AppSettings.getInstance(ctx).getCity(), -500f);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1f;
   }

   /**
    * Writes -1 under the "zoom22" key of the current city, the same key that getOsmZoom(2) reads,
    * so only slot 2 sees this reset.
    */
   public static void clearOsmZoom(Context ctx)
   {
      try
      {
         getInstance(ctx).setInt("com.velbevik.osm.views.zoom22" + AppSettings.getInstance(ctx).getCity(), -1);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Key "zoom2" plus slot plus city: slot 2 in city "12" reads "com.velbevik.osm.views.zoom2212".
    * 0 when unset, -1 on error.
    */
   public static int getOsmZoom(int pwi, Context ctx)
   {
      try
      {
         return getInstance(ctx).getInt("com.velbevik.osm.views.zoom2" + pwi + AppSettings.getInstance(ctx).getCity(), 0);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return -1;
   }

   /**
    * Removes zoom, latitude and longitude of one slot in the current city together, so the three
    * are not left half-cleared.
    */
   public static void clearOsmPosition(int pwi, Context ctx)
   {
      try
      {
         getInstance(ctx).removeKeys(true, "com.velbevik.osm.views.zoom2" + pwi + AppSettings.getInstance(ctx).getCity(), "com.velbevik.osm.views.latitude" + pwi + AppSettings.getInstance(ctx).getCity(), "com.velbevik.osm.views.longitude" + pwi + AppSettings.getInstance(ctx).getCity());
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Sets the plain "USER_ASK_SYNC" flag; the "_J" flag below is a separate entry with its own
    * setter and getter.
    */
   public static void enableUserAskSync(Context ctx)
   {
      setUserAskSync(ctx, true);
   }

   public static void setUserAskSync(Context ctx, boolean ask)
   {
      try
      {
         getInstance(ctx).storeBoolean("USER_ASK_SYNC", ask);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   public static boolean isUserAskSyncJ(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("USER_ASK_SYNC_J", false);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   public static void enableUserAskSyncJ(Context ctx)
   {
      setUserAskSyncJ(ctx, true);
   }

   public static void setUserAskSyncJ(Context ctx, boolean ask)
   {
      try
      {
         getInstance(ctx).storeBoolean("USER_ASK_SYNC_J", ask);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * False when unset or on error.
    */
   public static boolean isUserAskSync(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("USER_ASK_SYNC", false);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   /**
    * Auto sync is on until it is explicitly stored as false; an exception gives false, the
    * opposite of the unset default.
    */
   public static boolean isAutoSyncEnabled(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("PREF_AUTO_SYNC_JN", true);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   public static void setAutoSyncEnabled(Context ctx, boolean isAutoSync)
   {
      try
      {
         getInstance(ctx).storeBoolean("PREF_AUTO_SYNC_JN", isAutoSync);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Plain flag, false until set.
    */
   public static boolean isFreeGuideV4(Context ctx)
   {
      try
      {
         return getInstance(ctx).getBoolean("IS_FREE_GUIDE_V4", false);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      return false;
   }

   public static void setFreeGuideV4(Context ctx, boolean isFreeCity)
   {
      try
      {
         getInstance(ctx).storeBoolean("IS_FREE_GUIDE_V4", isFreeCity);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Stores the language and updates the locale through changeLanguage, then applies a plain new
    * Locale(language) to the resources. For "nb", the stored locale becomes no_NO while the
    * resources get a language-only "nb" locale. Empty input returns before anything changes.
    */
   static void setLanguage(String language, Context context)
   {
      try
      {
         if(StringUtils.isEmpty(language))
         {
            return;
         }
         getInstance(context).changeLanguage(language, context);
         BaseInAppActivity.applyLocale(new Locale(language), context.getResources());
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Public form of changeLanguage; unlike the static setLanguage it does not touch the resources.
    */
   public final void setLanguage2(String language, Context context)
   {
      changeLanguage(language, context);
   }

   /**
    * Writes both language entries, updates the in-memory locale, saves the locale's language to
    * the database, and clears the distance format, decimal format and current route held by
    * AppState.
    */
   private void changeLanguage(String language, Context context)
   {
      setString2("UFT_WEROIGER2", language);
      setString2("langKey", language);
      locale = toLocale(language);
      if(locale == null)
      {
         locale = new Locale("en");
      }
      AppState s = AppState.getInstance(context);
      // Saves the Locale's language code, not the raw key, so "nn" is stored as "no".
      LanguageSync.saveLanguage(DatabaseManager.getInstance(context), locale.getLanguage());
      s.setDistanceFormat(null);
      s.setDecimalFormat(null);
      s.setCurrentRoute(null);
   }

   /**
    * Writes a plain string entry, the kind getString reads.
    */
   public final void setString2(String pref, String value)
   {

      store.putString(pref, value, false);
   }

   /**
    * Loads the cached account, changes only its image, and saves every field again; the result is
    * always true.
    */
   public static boolean setUserImageUrl(String pic, Context ctx)
   {
      ShareSettings user = getInstance(ctx).getUserAccount(ctx);
      user.imageUrl = pic;
      getInstance(ctx).saveUserAccount(user, ctx);
      return true;
   }

   /**
    * Replaces the cache first and then writes each field as a private entry under the same keys
    * getUserAccount reads. The rating goes out as decimal text so that it parses back, and a null
    * description or title is written as the text "null" by the string concatenation.
    */
   public final ShareSettings saveUserAccount(ShareSettings account, Context context)
   {

      cachedUser = account;
      store.putString("ZEMAIL", account.getAccountId(context), true);
      store.putString("ZNAME", account.imageUrl, true);
      store.putString("ZSECRETKEY", account.getShareText(context), true);
      store.putString("ZTYPE", account.shareAccountType, true);
      store.putString("ZIDSHARE", "" + account.rating, true);
      store.putString("ZWEBAPPLOGIN", "" + account.description, true);
      store.putString("ZWEBAPPPASSWORD", account.getShareUrl(context), true);
      store.putString("ZWEBPAGE", "" + account.title, true);
      store.putString("fmane", account.getAccountToken(context), true);
      store.putString("lmane", account.getUserName(context), true);
      store.putString("royalty", account.getEmail(context), true);
      store.putString("toppoiname", account.getPhone(context), true);
      store.putString("toptenpoi", account.getSharePlatform(context), true);
      return account;
   }

   /**
    * Same load, change and save sequence as setUserImageUrl, for the share platform.
    */
   public static boolean setUserSharePlatform(String platform, Context ctx)
   {
      ShareSettings user = getInstance(ctx).getUserAccount(ctx);
      user.setSharePlatform(platform, ctx);
      getInstance(ctx).saveUserAccount(user, ctx);
      return true;
   }

   /**
    * Clears the wrapped store; cachedUser is not reset here, so getUserAccount can keep returning
    * the old account while its share text and imageUrl are non-empty.
    */
   public final void clearAll()
   {

      store.clear();
   }

   /**
    * Same steps as changeLanguage without the database save or the AppState reset, and it returns
    * the new locale.
    */
   public final Locale setLocaleKey(String langKey)
   {

      setString2("UFT_WEROIGER2", langKey);
      setString2("langKey", langKey);
      locale = toLocale(langKey);
      if(locale == null)
      {
         locale = new Locale("en");
      }
      return locale;
   }

   /**
    * Returns the list itself, so a caller that adds or removes items changes it for every later
    * caller.
    */
   public final ArrayList<String> getDeepLinkUris()
   {
      return deepLinkUris;
   }

   /**
    * Both secure reads are handled entirely by the store; the second is its variant named for safe
    * use.
    */
   public final String getSecureString(String key)
   {
      return store.getSecureString(key);
   }

   public final String getSecureStringSafe(String key)
   {
      return store.getSecureStringSafe(key);
   }

   /**
    * Signs out in two phases. It first asks the server to drop this device's push binding, and any
    * Throwable there is logged without stopping the local cleanup. It then removes account
    * entries, logo files and temporary data. It returns false only when the temporary data or
    * destinations cannot be cleared; in that case the cache is not reset.
    */
   public final boolean logout(Context ctx, DatabaseManager db)
   {
      // The label lets the code leave the unbinding block with break when no push token exists,
      // skipping the request but still doing the local cleanup.
      unbind:
      try
      {
         AppPreferences preferences = getInstance(ctx);
         JSONObject jsonObject = new JSONObject();
         // The push token is taken from the stored entry when present; otherwise it comes from the
         // Firebase instance and is stored for next time.
         String base64 = preferences.getString("UFT_WEROIGER", "");
         if(StringUtils.isEmpty(base64))
         {
            base64 = FirebaseInstanceId.getInstance().getToken();
            if(StringUtils.isEmpty(base64))
            {
               break unbind;
            }
            preferences.setString2("UFT_WEROIGER", base64);
         }
         // The request body is a JSON object with the token as "address".
         jsonObject.put("address", base64);
         // Basic authorization built from the UTF-8 bytes of the account's share text,
         // Base64-encoded.
         String authentication = new String(Base64Codec.encode(preferences.getUserAccount(ctx).getShareText(ctx)
                                                                          .getBytes("UTF-8")));
         JSONObject headerObject = new JSONObject();
         headerObject.put("Authorization", "Basic " + authentication);
         headerObject.put("Content-Type", "application/json");
         // Sent as an HTTP DELETE with a JSON content type; the meaning of the false argument lies
         // in HttpClient.
         HttpClient.request("https://api.company.example/v1/bindings/", jsonObject, headerObject, false, "DELETE", ctx);
      }
      catch (Throwable e)
      {
         AppUtils.logException(e, false);
      }
      if(store != null)
      {
         // The account is read before its keys are removed, so its rating is still known for the
         // step further down.
         ShareSettings user = getUserAccount(ctx);
         File localFile = new File(AppPaths.getInstance(ctx).getGraphicsDir());
         // listFiles returns null when the directory is missing or unreadable; the check skips
         // file deletion then.
         File[] files = localFile.listFiles();
         if(files != null)
         {
            for(File f : files)
            {
               if(f.getName().contains("picture_app_logo_img"))
               {
                  f.delete();
               }
            }
         }
         // Removes the account fields written by saveUserAccount plus the two logo entries; the
         // one-argument removeKeys form is used here.
         store.removeKeys(new String[]{
                 "ZEMAIL",
                 "ZNAME",
                 "ZSECRETKEY",
                 "ZTYPE",
                 "royalty",
                 "ZIDSHARE",
                 "ZWEBAPPLOGIN",
                 "ZWEBAPPPASSWORD",
                 "ZWEBPAGE",
                 "fmane",
                 "lmane",
                 "logo",
                 "logo2x",
                 "toppoiname",
                 "toptenpoi"
         }); //remove all keys
         try
         {
            // Deletes the temporary directory tree and, when a database is given, its stored
            // destinations; a failure here ends the logout with false.
            StringUtils.deleteRecursively(new File(AppPaths.getInstance(ctx).getTempDir()));
            if(db != null)
            {
               DestinationQueries.clearDestinations(db);
            }
         }
         catch (Exception e)
         {
            AppUtils.logException(e, false);
            return false;
         }
         try
         {
            // Only a positive rating leads to clearing "first_notif", starting a background sync
            // and restoring the language; the default rating of -1 skips all three.
            if(user != null && user.rating > 0)
            {
               getInstance(ctx).clearKey("first_notif");
               BackgroundSync.startSync(ctx);
               restoreLanguage(ctx, db);
            }
         }
         catch (Exception e)
         {
            AppUtils.logException(e, false);
         }
      }
      // The fresh empty account makes the next getUserAccount reload from the store, where the
      // account keys are now gone.
      cachedUser = new ShareSettings();
      return true;

   }

   /**
    * Picks the saved language matching the current locale, normalized first; with no database or
    * no match it uses English. It then stores it as the locale and in both language entries. A
    * sync refresh starts when the resulting locale's language differs from the stored key: for
    * "nb", toLocale gives language "no", which differs from "nb", so the refresh runs.
    */
   public static void restoreLanguage(final Context context, DatabaseManager db)
   {
      String lang = null;
      try
      {
         if(db != null)
         {
            // normalizeLanguage turns the Norwegian variants into "no" before the lookup, since
            // the database lookup is by language code.
            lang = LanguageSync.findLanguage(db, normalizeLanguage(getLocale(context).getLanguage()));
         }
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
      // An empty result, including one caused by a caught exception, falls back to "en".
      if(StringUtils.isEmpty(lang))
      {
         lang = "en";
      }
      AppPreferences preferences = getInstance(context);
      preferences.locale = toLocale(lang);
      preferences.setString2("langKey", lang);
      preferences.setString2("UFT_WEROIGER2", lang);
      try
      {
         final String language = getLocale(context).getLanguage();
         if(!StringUtils.isEmpty(language) && !language.equalsIgnoreCase(preferences.getString("UFT_WEROIGER2", "")))
         {
            AutoSyncLauncher.startSyncRefresh(context);
         }
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * Cancels pending review reminders and check-in alarms and clears the stored visit; it
    * registers nothing itself.
    */
   public static void registerReceivers(Context context)
   {
      UserReviewReceiver.cancelReview(context);
      CheckingFlightReceiver.cancelCheckIns(context);
      EventVisitReceiver.clearVisit();
   }

   /**
    * Reduces any Norwegian spelling to "no", so "nb_NO" gives "no"; null or "" gives "en"; any
    * other key, such as "fr", is returned unchanged.
    */
   public static String normalizeLanguage(String langKey)
   {
      if(langKey != null && langKey.length() > 0)
      {
         boolean newNorVal = "nn".equalsIgnoreCase(langKey) || "nb_NO".equalsIgnoreCase(langKey) ||
                             "no".equalsIgnoreCase(langKey) || "nb".equalsIgnoreCase(langKey);
         return newNorVal ? "no" : langKey;
      }
      return "en";
   }

   /**
    * Returns the singleton's locale. If that throws, for example because no instance exists for a
    * null context, English is returned.
    */
   public static Locale getLocale(Context ctx)
   {
      try
      {
         return getInstance(ctx).locale;
      }
      catch (Exception e)
      {
      }
      try
      {
         return new Locale("en");
      }
      catch (Exception ex)
      {
         return new Locale("en");
      }
   }

   public final boolean isTabletDevice()
   {
      return isTablet;
   }

   /**
    * Writes a private flag; only getBoolean(pref), getBooleanSecure and isTrue(key) read it back.
    */
   public final void setBooleanCached(String pref, boolean value)
   {
      store.putBoolean(pref, value, true);
   }

   /**
    * Drops the cached user, so that the next read takes the stored values again.
    */
   public final void refresh()
   {
      cachedUser = new ShareSettings();
   }

   /**
    * The one-argument getBoolean reads the private flag with default false, while getBoolean(key,
    * default) reads the plain one.
    */
   public final boolean getBoolean(String pref)
   {

      return getBooleanSecure(pref);
   }

   public final boolean getBooleanSecure(String pref)
   {
      return store.getBoolean(pref, false, true);
   }

   public final boolean hasKey(String pref)
   {

      return store.contains(pref);
   }

   /**
    * Longs, like floats, are stored without the private/plain flag.
    */
   public final void setLong(String pref, long value)
   {
      store.putLong(pref, value);
   }

   public final long getLong(String pref)
   {
      return getLong(pref, 0);
   }

   public final long getLong(String pref, long value)
   {
      return store.getLong(pref, value);
   }

   public final boolean hasLargeDisplayFlag()
   {
      return hasLargeDisplay;
   }

   public final boolean isKeyboardLocked()
   {
      return keyboardLocked;
   }

   /**
    * Passes the keys straight to the store's one-argument removeKeys, unlike removeKeys, which
    * adds the plain flag and the last argument.
    */
   public final void removeKeys2(String... keys)
   {
      store.removeKeys(keys);
   }

   public final void clearCache()
   {
      // Delegates to the store's own clearCache; the account cache here is left as it is.
      store.clearCache();
   }

   /**
    * The shared picture name is a private entry, removed through removeKey and read back by
    * getFbSharePicNameValue.
    */
   public final void setFbSharePicName(String value)
   {

      setPrivateString("fb_share_pic_name", value);
   }

   public final String getPrivateString(String pref)
   {
      return getPrivateString(pref, "");
   }

   public final void clearFbSharePicName()
   {
      removeKey("fb_share_pic_name");
   }

   public final void removeKey(String key)
   {
      store.remove(key, true);
   }

   /**
    * Private int, 0 when absent, cleared with removeKey.
    */
   public final void setSouldShareOnFb(int i)
   {
      setPrivateInt("sould_share_on_fb", i);
   }

   public final void clearSouldShareOnFb()
   {
      removeKey("sould_share_on_fb");
   }

   public final String getFbSharePicNameValue()
   {
      return getPrivateString("fb_share_pic_name", "");
   }

   public final int getSouldShareOnFb()
   {
      return getPrivateInt("sould_share_on_fb", 0);
   }

   /**
    * Fixed constants: isTrue() is always true, getThree() 3 and getFour() 4.
    */
   public static boolean isTrue()
   {
      return true;
   }

   public static int getThree()
   {
      return 3;
   }

   public static int getFour()
   {
      return 4;
   }

   public static String getSupportEmail()
   {
      return "info@company.example";
   }


   // ---- Names under which the callers reach the members above ----

   /**
    * In-memory state of the automatic sync: a sync waits for the network, or runs. Both are
    * cleared before a new sync starts.
    */
   public boolean syncPending;
   public boolean syncRunning;

   /**
    * Both are other names for getInstance and return null in the same case.
    */
   public static AppPreferences get(Context ctx)
   {
      return getInstance(ctx);
   }

   public static AppPreferences getDefaultInstance(Context ctx)
   {
      return getInstance(ctx);
   }

   /**
    * Same test as isLoggedIn.
    */
   public static boolean isSignedIn(Context ctx)
   {
      return isLoggedIn(ctx);
   }

   /**
    * Sets the in-memory flag only; nothing here writes it to the store, so it resets when the
    * process ends.
    */
   public static void setSyncPending(Context ctx, boolean pending)
   {
      getInstance(ctx).syncPending = pending;
   }

   public static void setSyncRunning(Context ctx, boolean running)
   {
      getInstance(ctx).syncRunning = running;
   }

   /**
    * Plain entries, read back with getString, getInt, getLong, getFloat and getBoolean(key,
    * default).
    */
   public final void setString(String key, String value)
   {
      setString2(key, value);
   }

   /**
    * Both names end in setString2, so the value lands in the plain entry.
    */
   public final void putString(String key, String value)
   {
      setString2(key, value);
   }

   /**
    * Like setBooleanCached for text; the entry is the plain one that getString reads.
    */
   public final void setStringCached(String key, String value)
   {
      setString2(key, value);
   }

   public final String getStringValue(String key)
   {
      return getString(key);
   }

   public final String getStringPref(String key)
   {
      return getString(key);
   }

   /**
    * Despite its name, reads the plain entry under the key given by the caller, not the private
    * picture name that getFbSharePicNameValue returns.
    */
   public final String getFbSharePicName(String key)
   {
      return getString(key, "");
   }

   /**
    * All three names write the plain int entry through setInt.
    */
   public final void putInt(String key, int value)
   {
      setInt(key, value);
   }

   public final void setInt2(String key, int value)
   {
      setInt(key, value);
   }

   public final void put(String key, int value)
   {
      setInt(key, value);
   }

   /**
    * The long overload of put goes to setLong, so put("k", 5L) and put("k", 5) store different
    * types under the same key.
    */
   public final void put(String key, long value)
   {
      setLong(key, value);
   }

   public final void putLong(String key, long value)
   {
      setLong(key, value);
   }

   /**
    * Plain int with 0 when absent.
    */
   public final int getIntValue(String key)
   {
      return getInt(key);
   }

   public final void putBoolean(String key, boolean value)
   {
      setBoolean(key, value);
   }

   /**
    * Both read the plain flag, false when absent; isTrue(key) reads the private one.
    */
   public final boolean isFlagSet(String key)
   {
      return getFlag(key);
   }

   public final boolean isEnabled(String key)
   {
      return getFlag(key);
   }

   /**
    * Private flags, written by setBooleanCached and read by getBoolean(key).
    */
   public final boolean isTrue(String key)
   {
      return getBooleanSecure(key);
   }

   /**
    * Writes a private flag, as setBooleanCached does.
    */
   public final void storeFlag(String key, boolean value)
   {
      setBooleanCached(key, value);
   }

   /**
    * Removes the private entry, as the setBooleanCached flags are.
    */
   public final void resetKey(String key)
   {
      removeKey(key);
   }

   /**
    * All three remove the plain entry; resetKey and removeKey remove the private one.
    */
   public final void remove(String key)
   {
      clearKey(key);
   }

   public final void removeValue(String key)
   {
      clearKey(key);
   }

   public final void clearSetting(String key)
   {
      clearKey(key);
   }

   /**
    * Goes through removeKeys, so the plain flag and last set to true apply.
    */
   public final void removeAll(String[] keys)
   {
      removeKeys(keys);
   }

   /**
    * Keeps a confidential text (a reservation code, a phone number) as a private entry and
    * returns the reference stored in its place; getSecureStringSafe(reference) gives the text
    * back. The same text always gets the same reference.
    */
   public final String encode(String text)
   {
      // A null text stores nothing and returns null.
      if(text == null)
      {
         return null;
      }
      // The reference is "rv_" plus a name-based UUID computed from the stored salt followed by
      // the text, so the text alone does not give the reference. The text is then kept as a
      // private entry under that reference.
      String reference = "rv_" + java.util.UUID.nameUUIDFromBytes((referenceSalt() + text).getBytes(java.nio.charset.Charset.forName("UTF-8")));
      store.putString(reference, text, true);
      return reference;
   }

   /**
    * Creates a random salt on first use and stores it privately; every later call returns that
    * same value while the entry exists.
    */
   private String referenceSalt()
   {
      String salt = store.getString("rv_salt", "", true);
      if(StringUtils.isEmpty(salt))
      {
         salt = java.util.UUID.randomUUID().toString();
         store.putString("rv_salt", salt, true);
      }
      return salt;
   }

   /**
    * The camera picture waiting to be imported, whose path the camera intents store under
    * C_IMAGE_FILE_NAME_.
    */
   public final String getPendingPicturePath()
   {
      return getString("C_IMAGE_FILE_NAME_");
   }

   /**
    * Removes the plain entry that getPendingPicturePath reads.
    */
   public final void clearPendingPicture()
   {
      clearKey("C_IMAGE_FILE_NAME_");
   }

   /**
    * The place waiting to be published in the journal, -1 when there is none.
    */
   public final int getPendingPoiId()
   {
      return getInt("C_PENDING_POI_ID_", -1);
   }

   public final void setPendingPoiId(int poiId)
   {
      // The -1 returned by getPendingPoiId when nothing is pending is also returned after
      // setPendingPoiId(-1).
      setInt("C_PENDING_POI_ID_", poiId);
   }

   /**
    * Another name for setPendingPoiId.
    */
   public final void putPoiId(int poiId)
   {
      setPendingPoiId(poiId);
   }

   /**
    * After this, getPendingPoiId returns -1 again.
    */
   public final void clearPendingPoiId()
   {
      clearKey("C_PENDING_POI_ID_");
   }

   /**
    * The POI id stored under the screen's key, -1 when there is none.
    */
   public final int getSelectedPoiId(String key)
   {
      return getInt(key, -1);
   }

   /**
    * The map settings of a map slot (2 is the main map): the mode key saved by setMapMode and
    * read by getMapMode2, and the position saved by setOsmLatitude/Longitude.
    */
   public static void setModeFor(int slot, int modeKey, Context ctx)
   {
      // The slot goes into the key and modeKey is the stored value, so setModeFor(2, 5, ctx) makes
      // getMapMode2 return 5 in the current city.
      setMapMode(slot, modeKey, ctx);
   }

   public static int getStoredKey(Context ctx, int defaultMode)
   {
      return getMapMode2(ctx, defaultMode);
   }

   /**
    * This getString overload returns the int map mode, not a string.
    */
   public static int getString(Context ctx, int defaultMode)
   {
      return getMapMode2(ctx, defaultMode);
   }

   /**
    * The same mode turned into decimal text, so a stored 5 gives "5".
    */
   public static String getMapMode(Context ctx, int defaultMode)
   {
      return String.valueOf(getMapMode2(ctx, defaultMode));
   }

   /**
    * The double is stored as a float, as setOsmLatitude does.
    */
   public static void saveLatitude(double latitude, int pwi, Context ctx)
   {
      setOsmLatitude(latitude, pwi, ctx);
   }

   public static void saveLongitude(double longitude, int pwi, Context ctx)
   {
      setOsmLongitude(longitude, pwi, ctx);
   }

   /**
    * The route settings of the current city. The routing map reads the target under
    * "start_poi_id" (getStartPoiId) and the origin POI under "end_poi_id" (getEndPoiId); the
    * origin coordinates are the start latitude and longitude.
    */
   public static void setSelectedPoiId(int poiId, Context ctx)
   {
      setStartPoiId(poiId, ctx);
   }

   /**
    * Each call also clears the route-modified entry, through setStartLat.
    */
   public static void setLatitude(float latitude, Context ctx)
   {
      setStartLat(latitude, ctx);
   }

   public static void setLongitude(float longitude, Context ctx)
   {
      setStartLon(longitude, ctx);
   }

   /**
    * Whether the route starts from the device location.
    */
   public static void setRouteFlag(boolean fromLocation, Context ctx)
   {
      setGeoLoc(fromLocation, ctx);
   }

   /**
    * Stored per city as the current direction.
    */
   public static void setRouteIndex(int index, Context ctx)
   {
      setCurrentDirection(index, ctx);
   }

   /**
    * Stored as the per-city second-button flag.
    */
   public static void setSubwaySelected(boolean selected, Context ctx)
   {
      setSecondBtnChecked(selected, ctx);
   }

   /**
    * The category chosen in the place search of the current city, -1 for none.
    */
   public static void setSearchCategory(int category, Context ctx)
   {
      // Per-city plain int under "KY_SEARCH_CATEGORY" plus the city; errors are logged and nothing
      // is stored.
      try
      {
         getInstance(ctx).setInt("KY_SEARCH_CATEGORY" + AppSettings.getInstance(ctx).getCity(), category);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * The documents flag of a voyage (setUserDoc).
    */
   public static void setVoyageFlag(Context ctx, int voyageId, boolean status)
   {
      // Writes the same "m_user_doc_" flag as setUserDoc, keyed by the voyage id.
      setUserDoc(ctx, voyageId, status);
   }

   /**
    * The guides whose data were installed on the device, kept as the private install flags
    * (AppSettings.buildInstallKey) that the maps read with getBoolean(key).
    */
   public static boolean containsValue(String guide, Context ctx)
   {
      // False until addValue has stored the private flag for that guide's install key.
      return getInstance(ctx).getBooleanSecure(AppSettings.buildInstallKey(guide));
   }

   public static void addValue(String guide, Context ctx)
   {
      getInstance(ctx).setBooleanCached(AppSettings.buildInstallKey(guide), true);
   }

   /**
    * Same test as containsValue.
    */
   public static boolean hasSavedGuide(String guide, Context ctx)
   {
      return containsValue(guide, ctx);
   }

   /**
    * The database was upgraded with new data: the content waits for the next sync.
    */
   public static void onDataUpdated(Context ctx)
   {
      // Sets the plain "USER_ASK_SYNC" flag to true.
      enableUserAskSync(ctx);
   }

   /**
    * Remembers a completed in-app purchase of the current city's guide.
    */
   public static void setPurchaseDone(Context ctx)
   {
      try
      {
         // Private flag per city, so buying in one city does not mark another; errors are logged
         // and nothing is stored.
         getInstance(ctx).setBooleanCached("KY_PURCHASE_DONE_" + AppSettings.getInstance(ctx).getCity(), true);
      }
      catch (Exception e)
      {
         AppUtils.logException(e, false);
      }
   }

   /**
    * The name the user signs reviews with.
    */
   public static void saveDisplayName(String name, Context ctx)
   {
      // Plain string entry, read back with getString.
      getInstance(ctx).setString2("KY_REVIEW_DISPLAY_NAME", name);
   }

   /**
    * The number of places of the city's full guide, as stored for it; 0 when unknown.
    */
   public static int getPoiCountForCity(String city, Context ctx)
   {
      // The static getInt returns 0 both when the key is absent and after an exception.
      return getInt(ctx, "KY_POI_COUNT_" + city, 0);
   }

   /**
    * List rows are a third of the screen height.
    */
   public static int getHeightDivisor()
   {
      // Returns getThree(), so the divisor is always 3.
      return getThree();
   }

}
