/*
 * Static helpers for a travel-guide app. They map transport types to icon codes, drawables and
 * labels, and check whether the guide's pictures, wiki data, database, map packages and per-zone
 * street and metro route files are on disk. They also rewrite guide HTML for the web views, show
 * custom centered toasts, format prices with an approximation in the user's home currency, fill
 * URL templates, and do small date and list work. Folders come from AppPaths; many helpers catch
 * exceptions, log them through AppUtils and fall back to false or an empty string. Currency
 * formats are cached in two AppState slots, so the currency that first fills a slot is reused by
 * later calls that read that slot. checkDataReadiness reads a city's zones from CityCache and runs
 * the per-zone file checks on each zone.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.AccessChecker;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.CityCache;
import com.velbevik.model.Currency2;
import com.velbevik.model.FileManager;
import com.velbevik.model.GuideCache;
import com.velbevik.model.IntRange;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.model.ShareSettings;
import com.velbevik.view.BaseMtripActivity;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and declares no fields; any shared state lives in the AppState,
 * AppPreferences and AppSettings instances it calls.
 */
public class GuideUtils {

	public static void doNothing() {
		// do nothing
	}

	/**
	 * Maps a transport type, compared ignoring case, to a one-character code string. Limo and
	 * Private car share one code, and null or any unlisted type falls through to the last return.
	 */
	public static String getTransportIconCode(String transportType) {
		if ("Tram".equalsIgnoreCase(transportType))
			return "Ã";
		if ("plane".equalsIgnoreCase(transportType))
			return "Ā";
		if ("Boat".equalsIgnoreCase(transportType))
			return "Ă";
		if ("Ferry".equalsIgnoreCase(transportType))
			return "Ȧ";

		if ("Bus".equalsIgnoreCase(transportType))
			return "Ä";
		if ("shuttle".equalsIgnoreCase(transportType))
			return "\uE601";

		if ("Car".equalsIgnoreCase(transportType))
			return "É";
		if ("Limo".equalsIgnoreCase(transportType))
			return "Ả";
		if ("Private car".equalsIgnoreCase(transportType))
			return "Ả";

		if ("Taxi".equalsIgnoreCase(transportType))
			return "Å";
		if ("Train".equalsIgnoreCase(transportType))
			return "Ǎ";

		if ("accommodation".equalsIgnoreCase(transportType))
			return "J";

		return "Ë";
	}

	/**
	 * Only plane gets a prefix: the localized Terminal word plus a space, ready to join a terminal
	 * name. Every other type, null included, gets an empty string, so callers can concatenate
	 * either way.
	 */
	public static String getTerminalPrefix(String transportType,
			Context context) {

		if ("plane".equalsIgnoreCase(transportType))
			return context.getString(R.string.Terminal) + " ";

		return "";
	}

	/**
	 * Tram and Train share the large train drawable, Boat and Ferry the ferry one, and Bus and
	 * shuttle the large shuttle one. Car and Limo use the plain car drawable while Private car
	 * uses the large one; unknown or null types get the small train drawable.
	 */
	public static int getTransportDrawable(String transportType) {
		if ("Tram".equalsIgnoreCase(transportType))
			return R.drawable.train_large;
		if ("plane".equalsIgnoreCase(transportType))
			return R.drawable.air;
		if ("Boat".equalsIgnoreCase(transportType))
			return R.drawable.ferry;
		if ("Ferry".equalsIgnoreCase(transportType))
			return R.drawable.ferry;
		if ("Bus".equalsIgnoreCase(transportType))
			return R.drawable.shuttle_large;
		if ("shuttle".equalsIgnoreCase(transportType))
			return R.drawable.shuttle_large;
		if ("Car".equalsIgnoreCase(transportType))
			return R.drawable.car;
		if ("Limo".equalsIgnoreCase(transportType))
			return R.drawable.car;
		if ("Private car".equalsIgnoreCase(transportType))
			return R.drawable.car_large;

		if ("Taxi".equalsIgnoreCase(transportType))
			return R.drawable.taxi_large;
		if ("Train".equalsIgnoreCase(transportType))
			return R.drawable.train_large;

		return R.drawable.train;
	}

	public static String ensureHttps(String s) {
		if (!StringUtils.isEmpty(s) && !s.startsWith("http"))
			return "https://" + s;
		return s;
	}

	public static String getProtocolPrefix(String s) {

		try {
			if (StringUtils.isEmpty(s)) {
				return s;
			}

			else if (s.startsWith("https://")) {
				return s.substring(0, "https://".length());
			}

			else if (s.startsWith("http://")) {
				return s.substring(0, "http://".length());
			}

		} catch (Exception e) {
		}
		return s;

	}

	public static String getBlankValue() {
		return "";
	}
	public static String getPopularityRankKey() {
		return "popularityRank";
	}

	/**
	 * Chooses the sort column: popularity unless the list is scheduled; then trip_dates when
	 * sortedItems is true and ac_date otherwise. For example (false, true) gives ac_date and
	 * (true, false) gives popularityRank.
	 */
	public static String getDateSortKey(boolean sortedItems, boolean isScheduled) {

		String column_sorter = getPopularityRankKey();
		if (isScheduled) {
			column_sorter = sortedItems ? "trip_dates" : "ac_date";
		}

		return column_sorter;
	}

	/**
	 * The sort of a place list that has no stored choice: by trip dates when the itinerary has
	 * dates, else the subject's own sort, else by popularity.
	 */
	public static String buildSortKey(java.util.Date[] itineraryDates, String subjectSort) {
		// Only the first date is checked; a non-null first entry is enough to pick trip_dates,
		// whatever follows it.
		if (itineraryDates != null && itineraryDates.length > 0 && itineraryDates[0] != null) {
			return getDateSortKey(true, true);
		}
		return StringUtils.isBlank(subjectSort) ? getPopularityRankKey() : subjectSort;
	}

	/**
	 * The sort of the places of a pager with no filter given: the itinerary's sort, else the
	 * subject's, else by popularity.
	 */
	public static String resolveSortKey(String itinerarySort, String subjectSort) {
		if (!StringUtils.isBlank(itinerarySort)) {
			return itinerarySort;
		}
		return StringUtils.isBlank(subjectSort) ? getPopularityRankKey() : subjectSort;
	}

	/**
	 * Whether prices are shown with the currency's own symbol rather than its code: the currency
	 * has a symbol that differs from the code.
	 */
	public static boolean hasSymbol(Currency2 currency) {
		// The comparison ignores case, so a symbol 'chf' with name 'CHF' counts as no symbol,
		// while symbol '€' with name 'EUR' counts as one.
		return currency != null && !StringUtils.isBlank(currency.symbol) && !currency.symbol.equalsIgnoreCase(String.valueOf(currency.name));
	}

	/**
	 * The cutoff starts from the current time and has only its year, day and month replaced, so it
	 * keeps the current time of day, and the check compares now with that day at the same clock
	 * time.
	 */
	public static boolean isPastCutoffDate() {
		Calendar cutoff = Calendar.getInstance();
		cutoff.set(Calendar.YEAR, 2019);
		cutoff.set(Calendar.DAY_OF_MONTH, 28);
		cutoff.set(Calendar.MONTH, Calendar.DECEMBER);
		return Calendar.getInstance().getTime().after(cutoff.getTime());
	}

	/**
	 * Writes the app version string into the wiki marker file; the quick mode of hasWikiData
	 * checks only whether that file exists. A failed write is logged and otherwise ignored.
	 */
	public static void writeWikiMarker(Context context) {
		try { StringUtils.writeToFile(AppPaths.getInstance(context).getWikiMarkerPath(), context.getString(R.string.andVersion)); } catch (java.io.IOException e) { AppUtils.logException(e, false); }
	}

	/**
	 * The picture counterpart of writeWikiMarker: the quick mode of hasGuideFiles checks only
	 * whether this marker file exists.
	 */
	public static void writePictureMarker(Context context) {
		try { StringUtils.writeToFile(AppPaths.getInstance(context).getPicMarkerPath(), context.getString(R.string.andVersion)); } catch (java.io.IOException e) { AppUtils.logException(e, false); }
	}

	/**
	 * Takes the later of the server update time and the time stored for the city under
	 * KY_LAST_UPDATE_DATE_ plus the city, read as -1 when none is stored. It formats that time
	 * with the app's date format into the localized last-update string; e.g. server 1000 and
	 * client -1 give 1000. A missing manager or context, or any failure (logged), gives an empty
	 * string.
	 */
	public static CharSequence getLastUpdateText(DatabaseManager txManager) {
		if (txManager == null || txManager.context == null) {
			return "";
		}
		Context context = txManager.context;
		try {
			long serverDataUpdate = GuideCache.getServerUpdateTime(txManager);

			AppPreferences mPrefs = AppPreferences.getInstance(context);
			AppSettings.getInstance(context);
			String IP_PREFERENCE_DOWNLOAD_TIME = "KY_LAST_UPDATE_DATE_"
					+ AppSettings.getCity();
			long clientDataUpdate = mPrefs.getLong(IP_PREFERENCE_DOWNLOAD_TIME,
					-1L);
			long lastUpdateLong = clientDataUpdate > serverDataUpdate ? clientDataUpdate : serverDataUpdate;

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastUpdateLong);

			java.text.DateFormat df = AppUtils.getDateFormat(context);
			return context.getString(R.string.Last_update_tow_points__STRING,
					df.format(cal.getTime()));

		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return "";
	}

	/**
	 * Quick mode (allFoldersPresent false) checks only the picture marker file. Full mode counts
	 * the entries of the pictures folder and needs more than two, so three entries give true and
	 * two give false. A null listing, e.g. when the path is not a folder, counts as missing.
	 */
	public static boolean hasGuideFiles(Context context, boolean allFoldersPresent) {

		boolean hasFlag = false;
		try {
			if (!allFoldersPresent) {
				hasFlag = new File(AppPaths.getInstance(context).getPicMarkerPath())
						.exists();
				return hasFlag;
			}

			File guidePhotosFolder = new File(AppPaths.getInstance(context).getPicturesDir()) ;
			if (guidePhotosFolder.exists()	&& guidePhotosFolder.list()!=null && guidePhotosFolder
					.list().length > 2) {
				hasFlag = true;
			}
			if (!allFoldersPresent) {
				hasFlag = new File(AppPaths.getInstance(context).getPicMarkerPath())
						.exists();
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

		return hasFlag;
	}

	/**
	 * Quick mode returns true at once when the per-language KY_DO_NOT_CHECK_WIKI_n preference is
	 * set, and otherwise checks the wiki marker file. Full mode needs more than two entries in the
	 * wiki folder, as in hasGuideFiles.
	 */
	public static boolean hasWikiData(Context context, boolean allFolderTest,
			String language) {

		boolean hasFlag = false;
		try {
			if (!allFolderTest) {
				if (AppPreferences.getInstance(context).getBoolean("KY_DO_NOT_CHECK_WIKI_n" + language)) {
					return true;
				} else {
					hasFlag = new File(AppPaths.getInstance(context).getWikiMarkerPath())
							.exists();
				}

				return hasFlag;
			}

			File guidePhotosFolder = new File(AppPaths.getInstance(context).getWikiDir()) ;
			if (guidePhotosFolder.exists()
					&& guidePhotosFolder.list()!=null && guidePhotosFolder.list().length>2) {
				hasFlag = true;
			}

		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

		return hasFlag;
	}

	/**
	 * Narrows each integer of the salt array resource to a byte by the cast, which keeps only the
	 * low eight bits: 200 becomes -56 and 256 becomes 0. Length and order carry over unchanged.
	 */
	public static byte[] getSaltBytes(Resources mRes) {
		int[] mSalt = mRes.getIntArray(R.array.salt);
		byte[] saltByte = new byte[mSalt.length];
		for (int i = 0; i < mSalt.length; i++) {
			saltByte[i] = (byte) mSalt[i];
		}
		return saltByte;
	}

	/**
	 * Returns false without starting anything when the package is not installed. Otherwise it asks
	 * the package manager for the package's launch intent, adds the launcher category and starts
	 * it from the given activity. A null launch intent makes addCategory throw, which is caught,
	 * logged and reported as false.
	 */
	public static boolean launchInstalledApp(String appPackage, Activity act) {
		try {
			Context ctx = act.getApplicationContext();
			if (AppUtils.isAppInstalled(appPackage, ctx)) {
				Intent mIntent = ctx.getPackageManager()
						.getLaunchIntentForPackage(appPackage);
				mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				act.startActivity(mIntent);
			} else {
				return false;
			}

		} catch (Exception e) {
			AppUtils.logException(e, false);
			return false;
		}

		return true;
	}

	/**
	 * Finds each '?id=com.velbevik.' link in the original text. When that package is installed,
	 * the link's download_btn2 div becomes a download_btn div whose text is the localized Launch
	 * label. Occurrences are found in str but replaced in result, so earlier rewrites never shift
	 * later lookups. Any exception returns the input unchanged.
	 */
	public static String markInstalledAppButtons(String str, Context context) {
		try {
			String findStr = "?id=com.velbevik.";
			String result = str;
			int lastIndex = 0;

			// occurrences are looked up in the original text, replacements go into the result
			while (lastIndex >= 0) {
				if (lastIndex > 0) {
					// Starts four characters into the match, after "?id=", so the package name
					// runs from "com.velbevik." up to the next double quote. If no quote follows,
					// substring throws and the catch returns the text unchanged.
					String appPackage = str.substring(
							lastIndex + 4,
							str.indexOf("\"",lastIndex)
					);
					if (AppUtils.isAppInstalled(appPackage, context)) {
						AppUtils.logDebug();
						String locateDiv = appPackage + "\"><div class=\"download_btn2\">";
						String locateDiv2 = appPackage + "\" ><div class=\"download_btn2\">";

						// Two spellings of the link end are accepted, with or without a space
						// before '>'. Both are rewritten to the spaceless download_btn form, so
						// the lookup just below normally finds the spaceless one. String.replace
						// changes every equal occurrence, not just the first.
						if (result.indexOf(locateDiv) > 0) {
							AppUtils.logDebug();
							result = result.replace(
									locateDiv,
									appPackage + "\"><div class=\"download_btn\">");
						} else if(result.indexOf(locateDiv2) > 0) {
							AppUtils.logDebug();
							result = result.replace(
									locateDiv2,
									appPackage + "\"><div class=\"download_btn\">");
						}

						// Takes the text between the opening tag and the next 'div>', i.e. the old
						// label plus its closing tag, e.g. 'Download</div>'. It then swaps that
						// text for the Launch label and a new closing tag.
						locateDiv = appPackage + "\"><div class=\"download_btn\">";
						int btnOpen = result.indexOf(locateDiv);
						if (btnOpen== -1) {
							btnOpen = result.indexOf(locateDiv2);
						}
						if (btnOpen != -1) {
							int btnClose = result.indexOf("div>", btnOpen
									+ locateDiv.length());
							String btnOpent = result.substring(btnOpen
									+ locateDiv.length(), btnClose + 4);
							AppUtils.logDebug();
							AppUtils.logDebug();
							new StringBuilder("to : ").append(locateDiv)
									.append(context.getString(R.string.Launch))
									.append("</div>");
							AppUtils.logDebug();

							result = result.replaceFirst(locateDiv + btnOpent,
									locateDiv
											+ context.getString(R.string.Launch)
											+ "</div>");
						}
					}
				}

				// The next search starts findStr.length() past the last match. On the first pass
				// it starts at offset 18, and the loop ends when indexOf returns -1.
				lastIndex = str.indexOf(findStr, lastIndex + findStr.length());
			}
			return result;
		} catch (Exception e) {
			AppUtils.logException(e, false);
			return str;
		}
	}

	/**
	 * The page of the other destinations, as HTML for the web view (its links resolve against the
	 * app's assets): one entry per guide of the database other than the keyword's (a guide sku),
	 * each with a download button to its store page. The buttons of guides already installed read
	 * "Launch" (markInstalledAppButtons).
	 */
	public static String getDestinationsUrl(String keyword, Context context) {
		StringBuilder html = new StringBuilder(
				"<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>");
		Cursor c = null;
		try {
			// Skips guides whose sku is null or empty, and the current guide, matched ignoring
			// case. A null keyword is bound as an empty string.
			c = DatabaseManager.getInstance(context).rawQuery(
					"SELECT ZNAME, ZSKU FROM ZGUIDE WHERE ifnull(ZSKU,'')!='' AND lower(ZSKU)!=lower(?) ORDER BY ZNAME",
					new String[]{StringUtils.nullToEmpty(keyword)});
			while (c != null && c.moveToNext()) {
				// The store package is the app prefix plus the trimmed, lower-cased sku, e.g. sku
				// ' Paris ' gives com.velbevik.paris, which is the form markInstalledAppButtons
				// looks for.
				String appPackage = "com.velbevik." + c.getString(1).trim().toLowerCase(Locale.US);
				// Guide names are HTML-escaped. Each link wraps a download_btn2 div with no space
				// before '>', the first form that markInstalledAppButtons rewrites.
				html.append("<p>").append(TextUtils.htmlEncode(StringUtils.nullToEmpty(c.getString(0))))
						.append("<a href=\"https://play.google.com/store/apps/details?id=").append(appPackage)
						.append("\"><div class=\"download_btn2\">").append(context.getString(R.string.Download))
						.append("</div></a></p>");
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			// The cursor is closed even when the query fails; the page is still returned with
			// whatever entries were appended before the error.
			AppUtils.closeCursor(c);
		}
		html.append("</body></html>");
		return markInstalledAppButtons(html.toString(), context);
	}

	/**
	 * The name a picture is kept under in the pictures folder: the last part of a stored path or
	 * address (ZIMAGEFILENAME may hold either). Null and empty names stay as they are.
	 */
	public static String getPicturePath(String path) {
		if (StringUtils.isEmpty(path)) {
			return path;
		}
		// 'a/b/pic.jpg' gives 'pic.jpg'. A name without a slash gets lastIndexOf -1, so
		// substring(0) returns it whole, and a trailing slash yields an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Prepares the selected guide for offline use: its pictures are flagged for a full sync and
	 * the download service is asked for every file that the guide misses. A boost (the full guide,
	 * after sign-in) forces every file to be checked again.
	 */
	public static void prepareOfflineData(Context context, boolean guideBoost) {
		AppSettings.init(context);
		String city = AppSettings.getCity();
		// With no city selected nothing is touched: neither the sync flag nor the download.
		if (StringUtils.isEmpty(city)) {
			return;
		}
		// The flag is keyed per city (KY_FORCE_SYNC_PIC plus the city name) and is set before the
		// download service is started.
		AppPreferences.getInstance(context).setBooleanCached("KY_FORCE_SYNC_PIC" + city, true);
		DownloadStarter.startDownload(context, city, AppSettings.isPoiTranslated(context),
				AppSettings.getCategoryId(context), false, guideBoost);
	}

	public static boolean isAppInstalled(String appPackage, Context context) {
		return AppUtils.isAppInstalled(appPackage, context);
	}

	/**
	 * A null city is never up to date, and any error from the cache check is logged and reported
	 * as false.
	 */
	public static boolean isDataUpToDate(String city, DatabaseManager txManager) {

		if (city == null) {
			return false;
		}

		try {

			return GuideCache.isUpToDate(txManager, city, false,
					false, true);
		} catch (Exception e) {
			AppUtils.logException(e, false);
			return false;
		}

	}

	/**
	 * Creates the database folder if it is missing. Only when the database file itself exists does
	 * it ask FileManager whether this city is recorded as downloaded; a missing file returns false
	 * without calling DatabaseManager.
	 */
	public static boolean isPackageReady(Context context, String city) {

		if (city == null) {
			return false;
		}

		boolean fileOK = false;
		File mapDir = new File(AppPaths.getInstance(context).getDbDir()	+'/');
		mapDir.mkdirs();

		File mapFile = new File(AppPaths.getInstance(context).getDbDir()
				+'/'
				+ AppPaths.getDbName(context));
		if (mapFile.exists()) {

			fileOK = FileManager.isCityDownloaded(
							DatabaseManager.getInstance(context),
							city);
		}

		return fileOK;
	}



	/**
	 * The same file test as isPackageReady without the download check. The city only has to be
	 * non-null and does not change which file is checked.
	 */
	public static boolean hasMapDirFile(Context context, String city) {

		if (city == null) {
			return false;
		}

		boolean fileOK = false;
		File mapDir = new File(AppPaths.getInstance(context).getDbDir()	+'/');
		mapDir.mkdirs();

		File mapFile = new File(AppPaths.getInstance(context).getDbDir()
				+'/'
				+ AppPaths.getDbName(context));
		if (mapFile.exists()) {

			fileOK = true;
		}

		return fileOK;
	}

	/**
	 * Gives the same answer as hasMapDirFile, with the folder path read once.
	 */
	public static boolean isDatabaseFilePresent(Context context, String city) {

		if (city == null) {
			return false;
		}

		String dbDir = AppPaths.getInstance(context).getDbDir();
		new File(dbDir + "/").mkdirs();

		return new File(dbDir + "/" + AppPaths.getDbName(context)).exists();
	}

	/**
	 * Maps the address to its file in the map folder and counts a zero-byte file as absent.
	 */
	public static boolean isFileNonEmpty(Context context, String httpPath) {
		File routeFile = new File(AppPaths.getInstance(context).getMapInMapDir(httpPath));
		return routeFile.exists() &&  routeFile.length() > 0;
	}

	/**
	 * Initializes the maps SDK first, then compares every installed map package name with the
	 * city, ignoring case; the first match returns true.
	 */
	public static boolean isPackageInstalled(Context context, String city) {
		MapHelper.initMapsSdk(context, true);
		SKPackage[] mapPackages = SKPackageManager.getInstance().getInstalledPackages();
		for (SKPackage skp : mapPackages) {
			if (skp.getName().equalsIgnoreCase(city)) {
				 return true;
			}
		}
		return false;
	}

	/**
	 * Drops empty alt attributes placed before src and backslash-escapes the '#' of inline colors,
	 * so 'color:#fff' becomes 'color:\#fff'.
	 */
	public static String escapeHtmlColors(String html) {

		html= html.replace("img alt=\"\" src=", "img src=");
		html= html.replace("color:#", "color:\\#");

		return html;
	}

	/**
	 * Turns a guide HTML fragment into a full page for the web view. It normalizes the fragment,
	 * fills the support address and version markers, points graphics urls at local files, then
	 * wraps the result in a head with the asset stylesheets, fonts and display rules.
	 * showPicturesFolder also decides whether .genius blocks can stay visible.
	 */
	public static String prepareHtmlContent(Context context, String html, String pictureCredit,  BaseMtripActivity activity, boolean showPicturesFolder) {


		html= StringUtils.normalizeHtml(html);
		html= html.replace("www.travelguide.example","travelguide.example");
		if(showPicturesFolder) {

			Context appContext = activity.getApplicationContext();
			DatabaseManager txManager = DatabaseManager.getInstance(appContext);

		}

		html= html.replace("[SUPPORT_EMAIL]",
				AppPreferences.getSupportEmail());

		html = html.replace("img alt=\"\" src=", "img src=");
		// point graphics urls to the local graphics folder
		html=html.replaceAll("url\\(/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)",

				"url(file://"
						+ AppPaths.getInstance(context).getGraphicsDir() + "/$1" + "." + "$2");

		html=html.replaceAll("\"/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)\"",
				"\"" + "file://"
						+ AppPaths.getInstance(context).getGraphicsDir()  + "/$1" + "." + "$2"+ "\""
		);

		// With a picture credit, the #VERSION# marker becomes the version plus a small credit
		// line; without one, it becomes just 'v' and the version.
		if (!StringUtils.isEmpty(pictureCredit)) {
			html = html.replace(
					"#VERSION#",
					String.format(
							"v%s <br/> <span style='font-size:8px'> Guide picture: Creative commons - %s </span>",
							context.getString(R.string.userDisplayedVersion),
							pictureCredit

					));
		} else {
			html = html.replace("#VERSION#",
					"v" + context.getString(R.string.userDisplayedVersion));
		}

		// hide links by default

		String displayMode = " .iphone { display:none;} .android {display:block;}";

		// These rules go into the style block after the linked stylesheets: android blocks show,
		// while iphone, journal, pay and online blocks are hidden.
		displayMode += " .journal {display:none;} ";

		if (showPicturesFolder) {
			AppState mAppState;
			try {
				mAppState = AppState.getInstance(context);
				// .genius blocks stay visible only while a sync is pending. If AppState fails, the
				// error is logged and they stay visible.
				if (!mAppState.isSyncPending) {
					displayMode += " .genius {display:none;} ";
				}
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}

		displayMode += " .pay {display:none;} ";

		displayMode += " .online {display:none;} ";

		// The page has no html element, just a head and a body; fonts load from the app's assets
		// and the body gets fixed padding and a 15px base size.
		html = "<head> "
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"/> "
				+ "<link href=\"file:///android_asset/css/new_global.css\" rel=\"stylesheet\" type=\"text/css\" /> "
				+ "<link href=\"file:///android_asset/css/custom.css\" rel=\"stylesheet\" type=\"text/css\" /> "
				+ "<style > .android {} .full { width:100%;} @font-face { "
				+ "font-family: 'mtrip'; "
				+ "src: url('file:///android_asset/fonts/mtrip.ttf'); "
				+ "} @font-face { "
				+ "font-family: 'RobotoCondensed-Bold'; "
				+ "src: url('file:///android_asset/fonts/RobotoCondensed-Bold.ttf'); "
				+ "} @font-face { "
				+ "font-family: 'OpenSans-Regular'; "
				+ "src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');"
				+ "}" + displayMode + "  </style> </head>"
				+ "<body style=\"padding:10px 10px 0px 10px; margin:0px;"
				+ "font-family:OpenSans-Regular, Arial, Helvetica, sans-serif; font-size:15px;\">  "
				+ html + "</body>  ";


		// strip HTML comment markers
		html = html.replaceAll("-->", "");
		// Removing the markers turns anything the source had commented out into normal, rendered
		// content.
		html = html.replaceAll("<!--", "");

		return html;
	}

	/**
	 * True only when all seven street routing files exist in the route folder of the given name;
	 * the loop stops at the first missing file. checkDataReadiness passes zone names here as the
	 * city.
	 */
	public static boolean hasAllStreetFiles(Context context, final String city) {

		if (city == null) {
			return false;
		}

		boolean fileOK = true;

		String cityRouteFolder = AppPaths.getInstance(context).routeFileNamed(city);

		final String[] streetDataFiles = {
				"streets_name_dat.PNG",
				"tile_index_streets_dat.PNG",
				"streets_tile_def_dat.PNG",
				"streets_tile_def.plist",
				"name_to_nodes_dat.PNG",
				"coord_streets_node_dat.PNG",
				"adj_streets_node_dat.PNG"
		};

		for (String dataFileName : streetDataFiles) {
			fileOK &= new File(cityRouteFolder + "/" + dataFileName)
					.exists();
			if (!fileOK) {
				break;
			}
		}

		return fileOK;
	}

	/**
	 * Returns true at once for a city without metro data. Otherwise every zone of the city must
	 * have all metro files, checked in cursor order and stopping at the first zone that lacks one.
	 * A failure is logged and gives false, and the cursor is closed in every case.
	 */
	public static boolean hasAllStreetData(Context context, String city,
			DatabaseManager txManager) {

		new Stopwatch();
		if (txManager == null) {
			return false;
		}

		Cursor zonesCsr = null;
		try {
			boolean cityHasMetroData = AccessChecker.hasMetroData(
					city, txManager);
			boolean hasFlag = true;
			// nothing to check when the city has no metro data
			if (!cityHasMetroData) {
				return true;
			}
			zonesCsr = CityCache.getZonesCursor(
					txManager, city);
			if (zonesCsr != null) {
				while (zonesCsr.moveToNext()) {
					String zoneName = zonesCsr.getString(0);
					hasFlag &= hasAllMetroFiles(context, zoneName);
					if (!hasFlag) {
						break;
					}
				}

			}

			return hasFlag;

		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			if (zonesCsr != null) {
				zonesCsr.close();
			}
		}
		return false;
	}

	/**
	 * Needs all nine metro routing files in the route folder of the given name, with the same
	 * early stop as the street check.
	 */
	public static boolean hasAllMetroFiles(Context context, String city) {

		if (city == null) {
			return false;
		}

		boolean fileOK = true;

		String cityRouteFolder = AppPaths.getInstance(context).routeFileNamed(city);

		final String[] metroDataFiles = {
				"station_lines_dat.PNG",
				"tile_index_metro_dat.PNG",
				"metro_tile_def_dat.PNG",
				"adj_metro_node_dat.PNG",
				"metro_tile_def.plist",
				"metro_way_name_dat.PNG",
				"metro_way_direction_dat.PNG",
				"metro_num_to_line.plist",
				"coord_metro_node_dat.PNG"
		};

		for (String dataFileName : metroDataFiles) {
			fileOK &= new File(cityRouteFolder + "/" + dataFileName)
					.exists();
			if (!fileOK) {
				break;
			}
		}

		return fileOK;
	}

	/**
	 * Returns {streetsReady, metroReady} for the city's zones. Each flag starts true and drops to
	 * false at the first zone missing its files; that check is then skipped for later zones, and
	 * the loop ends once both flags are false. A city without metro data keeps the metro flag
	 * true. No zones or a null cursor give {true, true}; a null manager or any error gives {false,
	 * false}.
	 */
	public static boolean[] checkDataReadiness(Context context,
			DatabaseManager txManager, String city) {

		new Stopwatch();
		if (txManager == null) {
			return new boolean[] { false, false };
		}

		Cursor zonesCsr = null;
		try {
			boolean cityHasMetroData = AccessChecker.hasMetroData(
					city, txManager);
			zonesCsr = CityCache.getZonesCursor(
					txManager, city);
			boolean isStreetsReady = true;
			boolean isMetroReady = true;
			if (zonesCsr != null) {
				while (zonesCsr.moveToNext()) {
					String zoneName = zonesCsr.getString(0);
					if (isStreetsReady) {
						isStreetsReady &= hasAllStreetFiles(context,
								zoneName);
					}
					if (isMetroReady) {
						if (cityHasMetroData) {
							isMetroReady &= hasAllMetroFiles(context, zoneName);
						}
					}

					if (!isMetroReady && !isStreetsReady) {
						break;
					}
				}

			}

			return new boolean[] { isStreetsReady, isMetroReady };

		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			AppUtils.closeCursor(zonesCsr);
		}
		return new boolean[] { false, false };
	}

	/**
	 * Unlike hasAllStreetFiles, one present street file is enough. The initial true is always
	 * overwritten because the list is never empty.
	 */
	public static boolean hasAnyStreetFile(Context context, String city) {

		if (city == null) {
			return false;
		}

		boolean fileOK = true;

		String cityRouteFolder = AppPaths.getInstance(context).routeFileNamed(city);

		final String[] streetDataFiles = {
				"streets_name_dat.PNG",
				"tile_index_streets_dat.PNG",
				"streets_tile_def_dat.PNG",
				"streets_tile_def.plist",
				"name_to_nodes_dat.PNG",
				"coord_streets_node_dat.PNG",
				"adj_streets_node_dat.PNG"
		};

		for (String dataFileName : streetDataFiles) {
			fileOK = new File(cityRouteFolder + "/" + dataFileName)
					.exists();
			// Stops at the first file that exists, so the result is true if any one is present.
			// Each check replaces the value, so a missing file does not hide a later present one.
			if (fileOK) {
				break;
			}
		}

		return fileOK;
	}

	/** Whether the metro map of the guide's current city is on the device. */
	public static boolean hasMetroMap(DatabaseManager db) {
		// Checks all metro files in the folder named by CityCache.forDatabase for the current
		// city. A null database returns false before any lookup.
		return db != null && hasAllMetroFiles(db.context, CityCache.forDatabase(db, AppSettings.getCity()));
	}

	/**
	 * Metro counterpart of hasAnyStreetFile, over the nine metro file names.
	 */
	public static boolean hasAnyMetroFile(Context context, String city) {

		if (city == null) {
			return false;
		}

		boolean fileOK = true;

		String cityRouteFolder = AppPaths.getInstance(context).routeFileNamed(city);

		final String[] metroDataFiles = {
				"station_lines_dat.PNG",
				"tile_index_metro_dat.PNG",
				"metro_tile_def_dat.PNG",
				"adj_metro_node_dat.PNG",
				"metro_tile_def.plist",
				"metro_way_name_dat.PNG",
				"metro_way_direction_dat.PNG",
				"metro_num_to_line.plist",
				"coord_metro_node_dat.PNG"
		};

		for (String dataFileName : metroDataFiles) {
			fileOK = new File(cityRouteFolder + "/" + dataFileName)
					.exists();
			// Same early exit as the street check: the break fires on the first present file, and
			// each check replaces the value.
			if (fileOK) {
				break;
			}
		}

		return fileOK;
	}

	/**
	 * Builds an SQL expression sinLat·ZSINLAT + cosLat·ZCOSLAT·(cosLon·ZCOSLON + sinLon·ZSINLON)
	 * against each ZPOI row. When those columns hold the row's sines and cosines, this is the
	 * cosine of the angle between the two points, so a larger value means a nearer place. At
	 * latitude 0 and longitude 0 it reads
	 * (0.0*ZPOI.ZSINLAT+1.0*ZPOI.ZCOSLAT*(1.0*ZPOI.ZCOSLON+0.0*ZPOI.ZSINLON)).
	 */
	public static String buildPoiDistanceFormula(double latDegree, double lonDegree) {
		double sinLat = Math.sin(Math.toRadians(latDegree));
		double cosLat = Math.cos(Math.toRadians(latDegree));
		double sinLon = Math.sin(Math.toRadians(lonDegree));
		double cosLon = Math.cos(Math.toRadians(lonDegree));
		StringBuilder distanceFormula = new StringBuilder(256);
		distanceFormula.append("(");
		distanceFormula.append(sinLat).append("*ZPOI.ZSINLAT+");
		distanceFormula.append(cosLat).append("*ZPOI.ZCOSLAT*(");
		distanceFormula.append(cosLon).append("*ZPOI.ZCOSLON+");
		distanceFormula.append(sinLon).append("*ZPOI.ZSINLON))");
		return distanceFormula.toString();
	}


	/**
	 * Short toasts pass '{' as the icon text and long ones '}'; inflateToast puts that text in the
	 * layout's icon view.
	 */
	public static void showShortToastRes(Activity parent, int resId) {
		showToastRes(parent, resId, Toast.LENGTH_SHORT, "{");
	}

	/**
	 * The short toast from a context without a window of its own (an application context): its
	 * view is laid out without a parent.
	 */
	public static void showShortToastRes(Context context, int resId) {
		// An activity goes through the content-view path. Any other non-null context inflates with
		// a null parent, and a null context is ignored.
		if (context instanceof Activity) {
			showShortToastRes((Activity) context, resId);
		} else if (context != null) {
			showToastFromResource(context, "{", resId, null, Toast.LENGTH_SHORT);
		}
	}

	public static void showShortToast(Activity parent, String msg) {
		showMessageToast(parent, msg, Toast.LENGTH_SHORT, "{");
	}

	public static void showLongToastRes(Activity parent, int resId) {
		showToastRes(parent, resId, Toast.LENGTH_LONG, "}");
	}

	public static void showLongToast(Activity parent, String msg) {
		showMessageToast(parent, msg, Toast.LENGTH_LONG, "}");
	}

	/**
	 * The content view is passed only as the parent for layout parameters; inflateToast does not
	 * attach the toast to it. A null activity is ignored and failures are logged.
	 */
	private static void showToastRes(Activity parent, int resId, int duration, String icon) {
		if (parent == null) {
			return;
		}

		try {
			final ViewGroup viewgroup = (ViewGroup)parent.findViewById(android.R.id.content);
			showToastFromResource(parent, icon, resId, viewgroup, duration);

		} catch (Exception e) {
            AppUtils.logException(e, false);
		}
	}

	/**
	 * Resolves the string first; an unknown id throws, is logged, and no toast appears.
	 */
	public static void showToastFromResource(Context context, String icon, int resourceId, ViewGroup viewGroup, int timeLength) {
		try {
			String message = context.getString(resourceId);
			inflateToast(context, icon, message, viewGroup, timeLength);
		} catch (Exception e) {
            AppUtils.logException(e, false);
		}
	}

	private static void showMessageToast(Activity parent, String msg, int duration, String icon) {
		if (parent == null) {
			return;
		}

		try {
			final ViewGroup viewgroup = (ViewGroup)parent.findViewById(android.R.id.content);
			inflateToast(parent, icon, msg, viewgroup, duration);
		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

	}

	/**
	 * Inflates the toast layout without attaching it and shows it centered on screen through the
	 * application context. An empty icon or message makes its view INVISIBLE, which still keeps
	 * its space in the layout.
	 */
	private static void inflateToast(Context parent, String icon, String msg, ViewGroup viewgroup, int duration) {
		try {
			LayoutInflater inflater = (LayoutInflater) parent.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.mtrip_toast, viewgroup,
					false);

			TextView iconTV = (TextView) layout.findViewById(R.id.iconIV);
			if (!StringUtils.isEmpty(icon)) {
				iconTV.setText(icon);
			} else {
				iconTV.setVisibility(View.INVISIBLE);
			}

			TextView msgTV = (TextView) layout.findViewById(R.id.messageTV);
			if (!StringUtils.isEmpty(msg)) {
				msgTV.setText(msg);
			} else {
				msgTV.setVisibility(View.INVISIBLE);
			}

			Toast toast = new Toast(parent.getApplicationContext());
			toast.setDuration(duration);
			toast.setGravity(Gravity.CENTER, 0, 0);

			toast.setView(layout);
			toast.show();

		} catch (Exception error) {
            AppUtils.logException(error, false);

		}
	}

	/**
	 * Builds a new format on each call and never reads or writes the AppState cache.
	 */
	public static NumberFormat getCurrencyFormatUncached(String currencyName, Context context) {
		return getCurrencyFormatWithCache(currencyName, context, true);
	}

	/**
	 * An unknown or null code makes Currency.getInstance throw, and the method falls back to the
	 * US dollar.
	 */
	private static Currency toCurrency(String currencyName) {
		Currency cur ;
		try {
			cur = Currency.getInstance(currencyName);
		} catch (Exception error) {
			cur = Currency.getInstance(Locale.US);
		}
		return cur;
	}

	/**
	 * Returns the format cached on AppState when present, whatever currency name is passed now, so
	 * the first call's currency is reused while that cache holds it. A new format uses the
	 * preferences locale with minimum integer and fraction digits of zero, and is stored for later
	 * calls.
	 */
	public static NumberFormat getCurrencyFormat(Context context, String currencyName) {

		NumberFormat numberFormat = AppState.getInstance(context).getDecimalFormat();
		if(numberFormat!=null) {
			return numberFormat;
		}

		AppUtils.logDebug();
		AppPreferences mPrefs = AppPreferences.getInstance(context);
		numberFormat = NumberFormat.getCurrencyInstance(mPrefs.locale);
		numberFormat.setCurrency(toCurrency(currencyName));
		numberFormat.setMinimumIntegerDigits(0);
		numberFormat.setMinimumFractionDigits(0);
		AppState.getInstance(context).setDecimalFormat(numberFormat);

		return numberFormat;
	}

	/**
	 * Builds the format the same way as getCurrencyFormat, but caches it in AppState's
	 * distance-format slot. With skipCache true the slot is neither read nor written.
	 */
	public static NumberFormat getCurrencyFormatWithCache(String currencyName, Context context, boolean skipCache) {

		NumberFormat numberFormat ;
		if(!skipCache) {
			numberFormat = AppState.getInstance(context).getDistanceFormat();
			if (numberFormat != null) {
				return numberFormat;
			}
		}

		AppUtils.logDebug();
		AppPreferences mPrefs = AppPreferences.getInstance(context);
		numberFormat = NumberFormat.getCurrencyInstance(mPrefs.locale);
		numberFormat.setCurrency(toCurrency(currencyName));
		numberFormat.setMinimumIntegerDigits(0);
		numberFormat.setMinimumFractionDigits(0);
		if(!skipCache) {
			AppState.getInstance(context).setDistanceFormat(numberFormat);
		}
		return numberFormat;
	}

	/**
	 * Formats the price in the source currency, truncated to whole units and colored by
	 * OpeningHoursFormatter. When the home currency differs, it appends a grey ' (≈…) '
	 * approximation computed as price × home.rate / source.rate; e.g. 100 with source rate 1.0 and
	 * home rate 0.9 gives 90. Both casts to int truncate, so 19.99 prints as 19.
	 */
	public static String formatPrice(double price, Currency2 sourceCurrency, Context context, DatabaseManager db) {

		NumberFormat numberFormat;
		String formattedPrice;
		numberFormat = getCurrencyFormat(context, sourceCurrency.name);
		formattedPrice = (numberFormat.format((int) (price)));
		formattedPrice = OpeningHoursFormatter.wrapWithColor(formattedPrice, context);

		Currency2 homeCurrency = Currency2.loadCached(db, false);
		if(homeCurrency!=null && !homeCurrency.equals(sourceCurrency)) {
			String homeApprox = " (≈";
			// The home approximation uses the other cache slot, so the source and home formats do
			// not overwrite each other's cached instance.
			numberFormat = getCurrencyFormatWithCache(homeCurrency.name, context, false);
			homeApprox += numberFormat.format(
					(int) (price * homeCurrency.rate / sourceCurrency.rate)) +")"+" ";
			// Masking with 0xFFFFFF drops the alpha byte of the color, so 0xFFAABBCC prints as
			// '#AABBCC'.
			formattedPrice += OpeningHoursFormatter.colorText(homeApprox,
					String.format("#%06X", 0xFFFFFF & AppUtils.getColor(context, R.color.TGLightGreyColor)));
		}

		return formattedPrice;
	}

	/**
	 * Prices below 1 and a missing database give an empty string. When the home currency differs
	 * from the user's base currency, only the ' ≈' converted amount is returned; e.g. 50 with base
	 * rate 2.0 and home rate 1.0 converts to 25. Otherwise the raw number is kept with a trailing
	 * '.0' cut, so 50.0 becomes '50' while 49.5 stays, and the base symbol or code is appended.
	 */
	public static String formatApproxPrice(double price, DatabaseManager db) {

		if (price < 1 || db==null) {
			return "";
		}
		String formattedPrice = String.valueOf(price);
		try {
			Currency2 baseCurrency = Currency2.findForUser(db);
			Currency2 homeCurrency = Currency2.loadCached(db, false);
			NumberFormat approxFormat;
			if(homeCurrency!=null && !homeCurrency.equals(baseCurrency)) {

				String homeApprox = " ≈";
				approxFormat = getCurrencyFormatWithCache(homeCurrency.name, db.context, false);
				homeApprox +=  approxFormat.format(
						(int) (price * homeCurrency.rate / baseCurrency.rate));
				return homeApprox;
			}

			if (formattedPrice
					.charAt(formattedPrice.length() - 2) == '.'
					&& formattedPrice
					.charAt(formattedPrice.length() - 1) == '0') {
				// cut end that is .0 if formatted
				formattedPrice = formattedPrice.substring(0,
						formattedPrice.length() - 2);
			}
			String currencyCode = baseCurrency.name;
			// The symbol is used except for AED and KRW, which get their code, e.g. '50 AED'. On
			// any error the plain number text from above is returned.
			formattedPrice += isDecimalCurrency(baseCurrency)? " "+baseCurrency.symbol : " "+currencyCode;
		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

		return formattedPrice;
	}

	/**
	 * The code is compared ignoring case. A null code returns false, so formatApproxPrice shows
	 * the (null) code rather than the symbol.
	 */
	public static boolean isDecimalCurrency(Currency2 baseCurrency2) {
		String currencyCode = baseCurrency2.name;
		if(currencyCode==null){
			return false;
		}
		return !(currencyCode.equalsIgnoreCase("AED")
				|| currencyCode.equalsIgnoreCase("KRW"));
	}

	/**
	 * Starts from the user's profile path and adds /journal/ plus the id only for a positive share
	 * id; zero or a negative id leaves just the profile path. Null input or an error gives an
	 * empty string.
	 */
	public static String buildJournalUrl(JournalDao journal, Context context) {
		if (journal == null || context == null) {
			return "";
		}
		try {
			int journalId = journal.getMainJournalShareId();
			String journalText = buildUserUrl(context);
			if (journalId > 0) {
				journalText += "/journal/" + journalId;
			}

			return journalText;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

		return "";
	}

	/**
	 * Same pattern for the current itinerary: a share id of 42 appends '/itinerary/42', and zero
	 * or less leaves just the profile path.
	 */
	public static String buildItineraryUrl(DatabaseManager guideC) {
		try {
            if (guideC == null || guideC.context == null) {
                return "";
            }
			Context context = guideC.context;
			int cityCode = Itinerary.getCurrent(guideC).idShare;
			String itnText = buildUserUrl(context);
			if (cityCode > 0) {
				itnText += "/itinerary" + "/" + cityCode;
			}

			return itnText;
		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

		return "";

	}

	/**
	 * Looks in the graphics folder for the product file named in the database. An empty name or
	 * any error counts as absent.
	 */
	public static boolean isItemFileExists(DatabaseManager reader) {
		boolean fileOK = false;
		String productFile  ;

		try {
			productFile = FileManager.getProductFileName(reader);
			if (!StringUtils.isEmpty(productFile)) {
				File mapFile = new File(AppPaths.getInstance(reader.context).getGraphicsDir()
						+ "/"
						+ productFile);
				fileOK = mapFile.exists();
			}
		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

		return fileOK;
	}

	/**
	 * The profile path is built from the account's phone value and has no scheme; ensureHttps can
	 * add one. A null context or an error gives an empty string.
	 */
	public static String buildUserUrl(Context context) {

        if (context == null) {
            return "";
        }

		try {
			AppPreferences mPrefs = AppPreferences.getInstance(context);
			return "travelguide.example/users/" + mPrefs.getUserAccount(context).getPhone(context);

		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

		return "";

	}

	/**
	 * Locales whose country has no supported currency make Currency.getInstance throw, and the
	 * method falls back to the US dollar.
	 */
	public static Currency getCurrencyFromLocale(Locale loc) {
		Currency cur;
		try {
			cur = Currency.getInstance(loc);
		} catch (Exception error) {
			cur = Currency.getInstance(Locale.US);
		}
		return cur;
	}

	/**
	 * Replaces the ---name--- placeholders in order: device locale, language and currency, the
	 * account fields, the currency text, the guide id and the app language, then the affiliate
	 * placeholders. An empty decimalFormat removes 'currency=---currency---' entirely, leaving the
	 * separators around it. ---language--- is filled only when a preferred locale is set, with en
	 * when its language is empty.
	 */
	public static String replaceTemplateVariables(Context context, String url, String decimalFormat, String guide_id ) {
		if (StringUtils.isEmpty(url)){
			return url;
		}
		Locale loc  = Locale.getDefault();
		url = url.replace("---device_locale---", loc.toString());
		url = url.replace("---device_language---", loc.getLanguage());
		url = url.replace("---device_currency---", getCurrencyFromLocale(loc).getCurrencyCode());

		AppPreferences mPrefs = AppPreferences.getInstance(context);
		ShareSettings shareUser = mPrefs.getUserAccount(context);
		url = url.replace("---user_email---", shareUser.getAccountId(context));
		url = url.replace("---user_firstname---", shareUser.getAccountToken(context));
		url = url.replace("---user_lastname---", shareUser.getUserName(context));

	    url = StringUtils.isEmpty(decimalFormat)? url.replace("currency=---currency---","") : url.replace("---currency---", decimalFormat);
		url = url.replace("---guide_identifier---", guide_id);

		if (null != mPrefs.locale) {
			String language = mPrefs.locale.getLanguage();
			url = url.replace("---language---",
					StringUtils.isEmpty(language) ? "en" : language);
		}

		DatabaseManager reader = DatabaseManager.getInstance(
				context);

		url = AffiliateLinks.applyAcidPlaceholders(url, reader);

		return url;
	}


	/**
	 * Collapses a list of ints into runs of consecutive values: [1,2,3,7,8,10] gives 1–3, 7–8 and
	 * 10–10. Any value that is not one more than the one before starts a new run, so duplicates or
	 * descending values each break a run. The list must not be empty, because the final add reads
	 * element 0.
	 */
	public static List<IntRange> groupConsecutiveRanges(List<Integer> input) {
		List<IntRange> output = new ArrayList<IntRange>();

		int start = 0;
		for (int i = 1; i < input.size(); i++) {
			if (input.get(i-1) + 1 != input.get(i)) {
				output.add(new IntRange(input.get(start), input.get(i-1)));
				start = i;
			}
		}
		output.add(new IntRange(input.get(start), input.get(input.size() - 1)));

		return output;
	}

	/**
	 * ArrayList.remove drops only the first equal element per call, so a place listed twice in
	 * pois stays once unless it is also listed twice in toRemove.
	 */
	public static void removePois(ArrayList<Poi> pois, ArrayList<Poi> toRemove) {
		if (toRemove.isEmpty()) {
			return;
		}
		for (Poi poi : toRemove) {
			poi.getName();
			pois.remove(poi);
		}
	}

	/**
	 * The start is 00:00:00.000 today and the end 23:59:59.999 today in the default time zone, set
	 * from each field's calendar minimum and maximum.
	 */
	public static Date[] getTodayRange() {
		Calendar cal = Calendar.getInstance();
		// startDate
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

		Date startDate = cal.getTime();
		// set endDate
		cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));

		Date endDate = cal.getTime();
		Date[] dateRange = new  Date[]{startDate, endDate};
		return dateRange;
	}

	/**
	 * Picks the range by case. With no given range and a dated itinerary, it runs from the
	 * itinerary's start to the end of that same day. A given range at least 60 milliseconds long
	 * is used as is. An undated itinerary gives now to the end of today; otherwise the itinerary's
	 * own start and end are used. E.g. start 1000 and end 1030 are too close and fall to the later
	 * cases.
	 */
	public static Date[] getDateRange(long startMillis, long endMillis, Itinerary itBean_) {
		Date dateStart;
		Date dateEnd ;
		boolean datesExist = startMillis != -1 && endMillis != -1;
		if (!datesExist && null!=itBean_ && itBean_.hasDates()) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(itBean_.getStartTime());

			dateStart = cal.getTime();

			cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
			dateEnd = cal.getTime();

			return new Date[]{dateStart, dateEnd};
		}
		if (endMillis != -1 && startMillis != -1 && startMillis!=endMillis
				&& endMillis - startMillis >= 60) {
			dateStart = new Date(startMillis);
			dateEnd = new Date(endMillis);
		} else if (null!=itBean_ && !itBean_.hasDates()) {
			Calendar cal = Calendar.getInstance();
			dateStart = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
			dateEnd = cal.getTime();
		} else {
			dateStart = new Date(itBean_.getStartTime());
			dateEnd = new Date(itBean_.getEndTime());
		}
		return new Date[]{dateStart, dateEnd};
	}

	/**
	 * System.gc is only a request to the runtime; a collection is not guaranteed.
	 */
	public static void collectGarbage() {
		System.gc();
	}


	/**
	 * 'New York' becomes 'new_york'. Only spaces are replaced, and lower-casing uses the default
	 * locale.
	 */
	public static String toLowerUnderscore(String str) {
		if(StringUtils.isEmpty(str)){
			return str;
		}
		str = str.replace(" ", "_");
		return str.toLowerCase();
	}


	/**
	 * Both links carry the same store identifier from GuideCache and are inserted into the
	 * localized sentence; any failure gives an empty string.
	 */
	public static String buildDownloadLinksHtml(DatabaseManager guideDB) {
		String downloadLinks = "";

		try {
			String iphValue = GuideCache.getStoreIdentifier(guideDB);
			String iphUrl = String.format(
					"<a href=\"https://www.travelguide.example/itunes-link/%s\" style=\"color:#7da955;\">iPhone</a>",
					iphValue);
			String andValue = String
					.format("<a href=\"https://www.travelguide.example/google-play-link/%s\" style=\"color:#7da955;\">Android</a>",
							iphValue);

			downloadLinks = guideDB.context.getString(
					R.string.Download_the_travel_guide_for_STRING_and_STRING,
					iphUrl, andValue);

		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

		return downloadLinks;
	}

	/**
	 * Replaces every 'thb_' in the name, e.g. 'thb_museum.png' becomes 'local_museum.png'. A null
	 * name is returned as null.
	 */
	public static String replaceThbWithLocal(String cat_icon) {
		try {
			if (cat_icon != null) {
				return cat_icon.replaceAll("thb_", "local_");
			}
		} catch (Exception e) {
            AppUtils.logException(e, false);
		}

		return cat_icon;
	}

	/**
	 * The number is not encoded, so spaces or other characters stay exactly as given.
	 */
	public static Uri toTelUri(String phoneNumber) {
		return Uri.parse("tel:" + phoneNumber);
	}

	/**
	 * Looks up a drawable by its lower-cased name in the app package. A null name gives -1, while
	 * an unknown name gives 0 from getIdentifier.
	 */
	public static int getDrawableId(String drawableName, Context context) {
		if(null!=drawableName) {
			return context.getResources().getIdentifier(
					drawableName.toLowerCase(Locale.getDefault()), "drawable",
					context.getPackageName());
		}
		return -1;
	}
}
