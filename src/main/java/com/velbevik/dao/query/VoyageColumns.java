/*
 * Holds result-column alias names for voyage data, so code reading query results uses matching
 * strings.
 */
package com.velbevik.dao.query;

public final class VoyageColumns {
    public static String voyageHasCruise = "ZVOYAGE_HAS_CRUISE";
    public static String voyageShipLon = "ZVOYAGE_ZSHIPLON";
    public static String voyageShipLat = "ZVOYAGE_ZSHIPLAT";
    public static String voyageExpiration = "ZVOYAGE_ZEXPIRATION";
}
