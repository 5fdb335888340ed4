/*
 * Collects flags describing which parts of a guide's local data are present and answers a few
 * derived questions from them. Only the app name, preview and forced flags are set by the
 * constructor; every other flag starts false and must be set by the caller before the checks mean
 * anything.
 */
package com.velbevik.dao.db;

import com.velbevik.tools.StringUtils;

public final class GuideFileStatus {

    public String appName;

    public String dataPath;

    public boolean forced;

    public boolean isPreview;
    
    public boolean reservedO;
    
    public boolean reservedR;
    
    public boolean reserved;
    
    public boolean tripFileExist;

    public boolean routeStreetFileExist;

    public boolean routeMetroFileExist;

    public boolean picturesExist;

    public boolean mapVectorExist;

    public boolean wikiFileExist;

    public boolean graphicsFileExist;

    public boolean wallpaperGuideExist;

    public boolean guideDataExist;

    public boolean productFileExist;

    public boolean extraDataExist;

    public boolean picturesSync;

    public boolean userDocuments;

    public boolean noNeedUpdate;

    public GuideFileStatus(String appName, boolean isPreview, boolean forced) {
        this.appName = appName;
        this.isPreview = isPreview;
        this.forced = forced;
    }

    /**
     * True only when all twelve flags from tripFileExist through noNeedUpdate are set;
     * guideDataExist and productFileExist are not part of the test, and a fresh instance returns
     * false.
     */
    public final boolean isAllFilesPresent() {
        return tripFileExist && routeStreetFileExist && routeMetroFileExist &&
                picturesExist && mapVectorExist && wikiFileExist &&
                graphicsFileExist && wallpaperGuideExist && extraDataExist && picturesSync &&
                userDocuments && noNeedUpdate;
    }

    /**
     * Tests the same twelve flags as isAllFilesPresent.
     */
    public final boolean isReadyToUse() {
        return tripFileExist &&
                routeStreetFileExist && routeMetroFileExist &&
                picturesExist && mapVectorExist && wikiFileExist && graphicsFileExist &&
                wallpaperGuideExist && extraDataExist && picturesSync &&
                userDocuments && noNeedUpdate;
    }

    public final boolean needsRepair() {
        // True as soon as any one of the trip, map-vector or extra-data flags is false, so a fresh
        // instance needs repair.
        return !tripFileExist || !mapVectorExist || !extraDataExist;
    }

    public final boolean isGhostOrEmpty() {
        // An empty app name or "ghost_city" in any letter case, e.g. "Ghost_City", counts as
        // ghost.
        return StringUtils.isEmpty(appName) || "ghost_city".equalsIgnoreCase(appName);
    }

    public final boolean hasDataPath() {
        return !StringUtils.isEmpty(dataPath);
    }

    public final boolean isUsable() {
        // forced makes the guide usable whatever the flags; otherwise the trip, both route,
        // pictures and map-vector flags must all be set, e.g. everything present but
        // mapVectorExist gives false.
        return forced ||
                (tripFileExist && routeStreetFileExist && routeMetroFileExist &&
                        picturesExist && mapVectorExist);
    }

    @Override
    public final String toString() {
        return " appName : " + appName +
                " | tripFileExist : " + tripFileExist +
                " | isPreview : " + isPreview +
                " | routeStreetFileExist: " + routeStreetFileExist +
                " | routeMetroFileExist: " + routeMetroFileExist +
                " | picturesExist: " + picturesExist +
                " | mapVectorExist: " + mapVectorExist +
                " | wikiFileExist: " + wikiFileExist +
                " | graphicsFileExist: " + graphicsFileExist +
                " | walpaperGuideExist: " + wallpaperGuideExist +
                " | extraDataExist: " + extraDataExist +
                " | picturesSync: " + picturesSync +
                " | userDocuments: " + userDocuments +
                " | noNeedUpdate: " + noNeedUpdate;
    }
}
