package com.velbevik.handler;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.CityCache;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * This contains the known path on the device filesystem used by the application.
 *
 */
public final class AppPaths
{
  /**
   * Every path is fixed once at construction, so changing a directory needs a new instance.
   */
  private final String dataDirectory, mtripDir, dbDir, pictureDir, tempDir, graphicConfPath, graphicConf2Path, wikiConfPath, graphicsConfPath, wConfNewPath, wUsctConfNewPath, webDir, cssDir, jsDir, pdfTempDir,
  logCamTestDir, dataNameV3, journalPicDir, receiptPicDir, expansionDir, headerImageName, arPictureSuffix, weatherCacheDir, graphicsConfOldPath, grabConfPath, crTestPath;

  private AppPaths(Context ctx)
  {
    // Takes the parent of the databases directory as the app's internal root, with files under
    // "/files".
    final String internalRoot = ctx.getDatabasePath("test.db").getParentFile().getParent();
    dataDirectory = internalRoot + "/files";

    // Directories are created eagerly, so building this object touches the filesystem.
    StringUtils.ensureDir(dataDirectory);

    weatherCacheDir = StringUtils.ensureDir(dataDirectory + "/weather/weather_cache_");

    pictureDir = StringUtils.ensureDir(dataDirectory + "/picture");
    tempDir = StringUtils.ensureDir(dataDirectory + "/temp");

    graphicConfPath = tempDir + "/GRAPHIC_CONF";
    graphicConf2Path = tempDir + "/GRAPHIC_CONF2";
    graphicsConfPath = tempDir + "/GRAPHICS_CONF";
    graphicsConfOldPath = tempDir + "/GRAPHICS_CONF_OLD";
    wikiConfPath = tempDir + "/WIKI_CONF";

    wConfNewPath = tempDir + "/W_CONF_NEW";
    wUsctConfNewPath = tempDir + "/W_USCT_CONF_NEW";

    webDir = StringUtils.ensureDir(dataDirectory + "/web");
    cssDir = StringUtils.ensureDir(dataDirectory + "/css");
    jsDir = StringUtils.ensureDir(dataDirectory + "/js");

    // mtripDir lives on the external root; journal, receipt, map, camera and graphics directories
    // all sit below it.
    mtripDir = StringUtils.ensureDir(AppUtils.getExternalRoot(ctx) + "/mtrip");
    dbDir = StringUtils.ensureDir(ctx.getDatabasePath("test.db").getParent());

    logCamTestDir = StringUtils.ensureDir(pictureDir + "/log_cam_test_14907783");

    dataNameV3 = ctx.getString(R.string.dataName) + "V3";
    
    journalPicDir= StringUtils.ensureDir(mtripDir+"/data/user_journal_pic");
    receiptPicDir= StringUtils.ensureDir(mtripDir+"/data/user_receipt_pic");

    expansionDir = StringUtils.ensureDir(AppUtils.getExternalRoot(ctx) + "/expansion");

    pdfTempDir = StringUtils.ensureDir(AppUtils.getExternalRoot(ctx) + "/temp/pdf");

    // The "@2x" suffix is used only on retina resources, so header file names depend on the
    // screen.
    headerImageName = "_header_img" + (AppUtils.isRetina(ctx.getResources()) ? "@2x" : "") + ".jpg";
    arPictureSuffix = "_ar_picture";
    
    // These call getDataDir, which reads mtripDir, so they must stay after mtripDir is set.
    StringUtils.ensureDir(getMapDir());
    StringUtils.ensureDir(getCameraDir());
    StringUtils.ensureDir(getGraphicsDir());
    grabConfPath = tempDir + "/GRAB_CONF";
    // Only the test directory is created; cr_test itself is a file path.
    crTestPath = StringUtils.ensureDir(AppUtils.getExternalRoot(ctx) + "/temp/test") + "/cr_test";
  }

  public final String getMapDir()
  {
    return getDataDir() + "/map";
  }

  public final String getCameraDir()
  {
    return getDataDir() + "/camera";
  }

  public final String getGraphicsDir()
  {
    return getDataDir() + "/graphics";
  }

  public final String getDataDir()
  {
    return mtripDir + "/data";
  }

  // singleton instance
  private static AppPaths instance;

  /**
   * Gets the paths instance.
   * 
   * @param ctx
   *          {@link Context}
   * @return {@link #instance}
   */
  public static AppPaths getInstance(final Context ctx)
  {
    // Lazy without synchronization: concurrent first calls can each build an instance. The first
    // context given fixes every path.
    if (instance == null)
    {
      instance = new AppPaths(ctx);
    }
    return instance;
  }

  /**
   * Gets name of the current database.
   */
  public static String getDbName(final Context ctx)
  {
    // The name changes with the schemaVervion string resource, so a schema change points at a new
    // database file.
    return "poi_db_main_" + ctx.getString(R.string.schemaVervion);
  }

  /**
   * Updates path to one defined to have picture for AR.
   * 
   * @param currentPath
   *          path
   * @return updated path
   */
  public final String withArSuffix(final String currentPath)
  {
    return currentPath + arPictureSuffix;
  }

  public final String withHeaderSuffix(final String pathToHeader)
  {
    return pathToHeader + headerImageName;
  }

  /**
   * @return {@link #tempDir}
   */
  public final String getTempDir()
  {
    return tempDir;
  }

  /**
   * @return path to the import directory
   */
  public final String getImportDir()
  {
    return tempDir + "/imp";
  }

  /**
   * Gets path for kml file.
   * 
   * @param tripId
   *          id of item
   * @param dayIndex
   *          index of day
   * @param tourType
   *          tour type
   * @return path to file
   */
  public final String getKmlPath(final String tripId, final int dayIndex, final int tourType)
  {
    // Only the path is built; the suggested/tripId directory is not created here.
    final String dirPath = tempDir + "/suggested/" + tripId;
    return dirPath + "/kml_" + tripId + "_" + dayIndex + "_" + tourType;
  }

  /**
   * Gets the file a suggested itinerary's KML for one map is kept in; its directory is created.
   */
  public final File getKmlFile(final String city, final int tripId, final int mapId)
  {
    final String dirPath = StringUtils.ensureDir(tempDir + "/suggested/" + city + "/" + tripId);
    return new File(dirPath, "kml_" + tripId + "_" + mapId);
  }

  /**
   * @return the app's internal root, the parent of {@link #dataDirectory}
   */
  public final String getHomePath()
  {
    return new File(dataDirectory).getParent();
  }

  /**
   * Gets path to the weather cache.
   * 
   * @param cityName
   *          name of the city
   * @return path
   */
  public final String getWeatherCachePath(final String cityName)
  {
    // Joined without a separator, since weatherCacheDir ends in the "weather_cache_" prefix; for
    // example, "Paris" gives ".../weather_cache_Paris".
    return weatherCacheDir + cityName;
  }

  /**
   * {@link #logCamTestDir}
   */
  public final String getLogCamTestDir()
  {
    return logCamTestDir;
  }

  /**
   * @param timeStamp
   *          suffix appended to the path
   */
  public final String getGraphicsConfPath(final int timeStamp)
  {
    return graphicsConfPath + "_" + timeStamp;
  }

  /**
   * @return {@link #grabConfPath}
   */
  public final String getGrabConfPath()
  {
    return grabConfPath;
  }

  /**
   * @param timeStamp
   *          suffix appended to the path
   */
  public final String getWikiConfPath(final int timeStamp)
  {
    return wikiConfPath + "_" + timeStamp;
  }

  public final String getWUsctConfPath()
  {
    return wUsctConfNewPath;
  }

  /**
   * @return {@link #dbDir}
   */
  public final String getDbDir()
  {
    return dbDir;
  }

  /**
   * @return {@link #dataDirectory}
   */
  public final String getFilesDir()
  {
    return dataDirectory;
  }

  /**
   * @return {@link #mtripDir}
   */
  public final String getMtripDir()
  {
    return mtripDir;
  }

  /**
   * Returns path to the map file
   * 
   * @param mapName
   *          name of the map
   */
  public final String getMapFilePath(final String mapName)
  {
    // A null or empty map name falls back to the data directory itself, not to a file.
    if (mapName != null && mapName.length() > 0)
    {
      return getMapDir() + "/" + mapName.toLowerCase(Locale.getDefault());
    }
    else
    {
      return getDataDir();
    }
  }

  /**
   * Returns path to the journal picture
   * 
   * @param fileFullName
   *          picture file name; its extension is dropped
   */
  public final String getJournalPicPath(final String fileFullName)
  {
    int lastIndx = -1;
    // Only an extension after the first character is dropped: "a.jpg" gives "a", while ".jpg" and
    // null are kept as they are (null becomes "null").
    return journalPicDir + "/" + (fileFullName != null && (lastIndx = fileFullName.lastIndexOf(".")) > 0 ? fileFullName.substring(0, lastIndx) : fileFullName);
  }

  /**
   * @return a {@link String}
   */
  public final String getJournalPicDir()
  {
    return journalPicDir;
  }

  /**
   * @param visitId
   *          visit id
   * @param poiId
   *          poi id
   * @param fileName
   *          file name
   * @return a {@link String}
   */
  public final String getReceiptPicPath(final int visitId, final int poiId, final String fileName)
  {
    return getReceiptDirFor(visitId, poiId) + "/" + fileName;
  }

  /**
   * @param visitId
   *          visit id
   * @param poiId
   *          poi id
   * @return a {@link String}
   */
  public final String getReceiptDirFor(final int visitId, final int poiId)
  {
    // Receipts are grouped by POI first, then by visit.
    return receiptPicDir + "/" + poiId + "/" + visitId;
  }

  /**
   * @return a {@link String}
   */
  public final String getReceiptPicDir()
  {
    return receiptPicDir;
  }

  /**
   * Returns map data file, in datadir.
   * 
   * @param nodeId
   *          node id
   * @return path of the map
   */
  public final String getMapInDataDir(final String nodeId)
  {
    // The whole suffix is lower-cased with the default locale, so the node id's case does not
    // affect the file name.
    return getDataDir() + ("/" + nodeId + ".map").toLowerCase();
  }

  /**
   * Returns map data file, in the map dir.
   * 
   * @param nodeId
   *          node id
   * @return path of the map
   */
  public final String getMapInMapDir(final String nodeId)
  {
    return getMapDir() + ("/" + nodeId + ".map").toLowerCase();
  }

  public final String getDataRoot()
  {
    return getDataDir();
  }

  /**
   * @return a {@link String}
   */
  public final String getPdfTempDir()
  {
    return pdfTempDir;
  }

  /**
   * @return {@link #expansionDir}
   */
  public final String getExpansionDir()
  {
    return expansionDir;
  }

  /**
   * Returns path to route file.
   */
  public final String getRouteFilePath(final DatabaseManager routeGuide)
  {
    String path = null;
    if (routeGuide != null)
    {
      // Runs for its effect on AppSettings before AppSettings.getCity() is read on the next line.
      AppSettings.buildInstallKey(routeGuide.name);
      path = routeFileNamed(CityCache.forDatabase(routeGuide, AppSettings.getCity()));
    }
    return path;
  }

  /**
   * Gets route file with supplied name.
   * 
   * @param key
   *          file name
   * @return path to route file
   */
  public final String routeFileNamed(final String key)
  {
    return dataDirectory + "/route_" + key;
  }

  /**
   * @return {@link String}
   */
  public final String getWikiDir()
  {
    return getDataDir() + "/wiki";
  }

  /**
   * @return {@link #getGraphicsDir()}
   */
  public final String getGraphicsPath()
  {
    return getGraphicsDir();
  }

  /**
   * Gets the pictures directory below the given sub directory of {@link #mtripDir}.
   * 
   * @param name
   *          sub directory name, lower-cased
   * @return path
   */
  public final String getNamedPicturesDir(final String name)
  {
    // A null name throws NullPointerException.
    return mtripDir + "/" + name.toLowerCase() + "/data/pictures";
  }

  /**
   * Gets the file the documents of a voyage are kept in: the one that the documents screens read.
   */
  public final String getDocumentsPath(final int voyageId)
  {
    return getWikiConfPath(voyageId);
  }

  /**
   * Gets the directory the guide files of the destinations are imported to.
   */
  public final String getTargetDir()
  {
    return StringUtils.ensureDir(getImportDir());
  }

  /**
   * Gets the directory the guide files of the favourite destinations are kept in; it is created.
   */
  public final String getFavoritesDir()
  {
    return StringUtils.ensureDir(dataDirectory + "/favorites");
  }

  /**
   * Gets the name a guide file is stored under: the name with only letters, digits, '-' and '_',
   * and ".json"; a name already in that form is kept, e.g. "erbil" gives "erbil.json".
   */
  public final String toFileName(final String name)
  {
    if (name.endsWith(".json"))
    {
      return name;
    }
    return name.replaceAll("[^A-Za-z0-9_-]", "_") + ".json";
  }

  /**
   * @return picture marker path
   */
  public final String getPicMarkerPath()
  {
    return getPicturesDir() + "/pic.v1.do.not.delete.file";
  }

  /**
   * @return {@link String}
   */
  public final String getPicturesDir()
  {
    return getDataDir() + "/pictures";
  }

  /**
   * @return wiki marker path
   */
  public final String getWikiMarkerPath()
  {
    return getWikiDir() + "/wiki.v1.do.not.delete.file";
  }

}
