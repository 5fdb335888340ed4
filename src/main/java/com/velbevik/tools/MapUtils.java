/*
 * Static helpers for map code: exact comparison and validity checks of coordinates, distances
 * through Location.distanceBetween, a bearing angle, distance text in metric or imperial units,
 * and a center and zoom that fits points into a MarkerUtils view. getCenterAndZoom and
 * getCenterAndZoomForGroups reduce points to a latitude and longitude box and pass it to
 * computeCenterAndZoom, which clamps the zoom and falls back to the map region's center when the
 * box midpoint lies outside it. Also turns views into bitmaps and chooses the map cache folder.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewConfiguration;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.map.SplitMapView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class MapUtils {

    public static int maxLatitude = 90, minLatitude = -90, maxLongitude = 180, minLongitude = -180;
    /**
     * Pi to ten decimals, used by calculateBearing in place of Math.PI.
     */
    public static double PI_VALUE = 3.1415926536;
    /**
     * Precompiled so repeated splits do not recompile the regex.
     */
    public static final Pattern COMMA_PATTERN = Pattern.compile(",");
    /**
     * The pipe is escaped because a bare pipe means alternation in a regex.
     */
    public static final Pattern PIPE_PATTERN = Pattern.compile("\\|");
    /**
     * Read once from the platform when the class loads.
     */
    public static final long ZOOM_CONTROLS_TIMEOUT = ViewConfiguration.getZoomControlsTimeout();

    public static MapRegion toBoundingBox(final org.mapsforge.a.a.a geoPoint, double degree) {
        // A null point gives a null region instead of throwing.
        if (geoPoint == null) return null;

        final double latitude = geoPoint.getLatitude();
        final double longitude = geoPoint.getLongitude();

        // The half-size scales with degree: degree 100 gives 0.001, so a point at 10, 20 yields
        // latitude bounds 9.999 and 10.001 and longitude bounds 19.999 and 20.001.
        final double delta = 1E-5d * degree;

        final double north = latitude - delta;
        final double south = latitude + delta;

        final double east = longitude - delta;
        final double west = longitude + delta;

        return new MapRegion(north, south, east, west);
    }

    public static boolean isSameLocation(final Location locationA, Location locationB) {
        // Exact double comparison of latitude, longitude and accuracy, with no tolerance; either
        // location null gives false.
        return locationA != null && locationB != null && locationA.getLatitude() == locationB.getLatitude() && locationA.getLongitude() == locationB.getLongitude() && locationA.getAccuracy() == locationB.getAccuracy();
    }

    /**
     * True when the POI stands exactly on the point.
     */
    public static boolean isSamePoiPosition(final Poi poi, final org.mapsforge.a.a.a point) {
        // Exact double comparison with no tolerance; a null POI or point gives false.
        return poi != null && point != null && poi.getLatitude() == point.getLatitude() && poi.getLongitude() == point.getLongitude();
    }

    public static boolean isSameLatLong(final org.mapsforge.a.a.a primaryPoint, org.mapsforge.a.a.a secondaryPoint) {
        return primaryPoint != null && secondaryPoint != null && primaryPoint.getLatitude() == secondaryPoint.getLatitude() && primaryPoint.getLongitude() == secondaryPoint.getLongitude();
    }

    public static double distanceMeters(double sourceLatitude, double sourceLongitude, double destinationLatitude, double destinationLongitude) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters as a float into results[0], which is
        // widened to double on return.
        Location.distanceBetween(sourceLatitude, sourceLongitude, destinationLatitude, destinationLongitude, results);
        return results[0];
    }

    /**
     * Angle in radians of point1 around point2, which is the center.
     */
    public static double calculateBearing(org.mapsforge.a.a.a point1, org.mapsforge.a.a.a point2) {

        double lat1 = point1.getLatitude(), lon1 = point1.getLongitude(), lat2 = point2.getLatitude(), lon2 = point2.getLongitude();

        double Alpha, Beta, Distance;
        Distance = distanceMeters(lat1, lon1, lat2, lon2);
        // Identical points return 0 here, which also keeps Distance out of the division below.
        if (Distance == 0) return 0;

        if (lon1 == lon2) Alpha = 0;
        else {
            final double lat2Radians = PI_VALUE * lat2 / 180;
            // 6378137 m times the spherical angle between two points on latitude lat2 that differ
            // only in longitude, i.e. the east-west part of the separation; it is negated when
            // point1 lies west of point2.
            Alpha = (6378137 * (Math.acos(Math.sin(lat2Radians) * Math.sin(lat2Radians) + Math.cos(lat2Radians) * Math.cos(lat2Radians) * Math.cos(PI_VALUE * (lon1 - lon2) / 180))));
            if (lon1 < lon2) Alpha = -Alpha;
        }
        // acos gives 0 to pi; when point1 is south of point2 the result is reflected to 2 pi minus
        // it, covering the full circle. Equal longitudes with lat1 below lat2 give Alpha 0, Beta
        // pi/2, then 3 pi/2.
        Beta = Math.acos(Alpha / Distance);
        if (lat1 < lat2) Beta = PI_VALUE * 2 - Beta;
        return Beta;
    }

    public static double distanceBetween(org.mapsforge.a.a.a geopoint1, org.mapsforge.a.a.a geopoint2){
        // -1 marks a missing point, so callers can tell it from a real distance of 0.
        return geopoint1!=null && geopoint2!=null ? distanceMeters(geopoint1.getLatitude(), geopoint1.getLongitude(), geopoint2.getLatitude(), geopoint2.getLongitude()) : -1;
    }

    public static double angleToMeters(double angle) {
        // Earth's equatorial radius in meters times the angle whose cosine is given.
        return (6378137 * (Math.acos(angle)));
    }

    /**
     * length is in meters. Metric up to 500 prints whole meters; imperial up to 200 prints whole
     * feet, so 150 gives about 492 ft; other imperial lengths use miles with two decimals below
     * one mile, so 1000 gives 0.62 mi; other metric lengths use kilometres with two decimals below
     * 1000, so 750 gives 0.75 km.
     */
    public static String formatDistance(final Context context, final double length, final boolean metric) {
        String unit;
        double conversionFactor;
        DecimalFormat decimalFormat;

        if (metric && length <= 500) {
            unit = context.getString(R.string.m);
            conversionFactor = 1;
            decimalFormat = AppPreferences.getInstance(context).integerFormat;
        } else if (!metric && length <= 200) {
            unit = context.getString(R.string.ft);
            conversionFactor = 0.304799999536704;
            decimalFormat = AppPreferences.getInstance(context).integerFormat;
        } else if (!metric) {
            unit = context.getString(R.string.mi);
            conversionFactor = 1609.344;
            decimalFormat = length < 1609.344 ? AppPreferences.getInstance(context).twoDecimalFormat : AppPreferences.getInstance(context).integerFormat;
        } else {
            unit = context.getString(R.string.Km);
            if (length < 1000) {
                conversionFactor = 1000;
                decimalFormat = AppPreferences.getInstance(context).twoDecimalFormat;
            } else {
                conversionFactor = 1000;
                decimalFormat = AppPreferences.getInstance(context).integerFormat;
            }
        }
        return decimalFormat.format(length / conversionFactor) + " " + unit;
    }

    public static double[] getCenterAndZoom(final ArrayList<org.mapsforge.a.a.a> geoPoints, final MarkerUtils markerUtils) {
        final MapRegion mapTileDef = markerUtils.getMapTileDef();

        // Start values lie outside any real coordinate, so the first accepted point replaces them.
        double x1 = 10000, x2 = -10000;
        double y1 = 10000, y2 = -1000;

        for (int i = 0; geoPoints != null && i < geoPoints.size(); i++) {
            org.mapsforge.a.a.a geoPoint = geoPoints.get(i);
            // Points outside the map region are skipped; if none remain, the start values reach
            // computeCenterAndZoom unchanged.
            if (mapTileDef.contains(geoPoint)) {
                double latitude = geoPoint.getLatitude();
                x1 = Math.min(x1, latitude);
                x2 = Math.max(x2, latitude);
                double longitude = geoPoint.getLongitude();
                y1 = Math.min(y1, longitude);
                y2 = Math.max(y2, longitude);
            }
        }
        return computeCenterAndZoom(markerUtils, x1, x2, y1, y2);
    }

    public static double[] computeCenterAndZoom(final MarkerUtils mapView, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        final MapRegion mapTileDef = mapView.getMapTileDef();
        final int mapZoom = mapView.getMapZoomControls().a();

        // The box's diagonal in meters, from its south-west to its north-east corner.
        double distance = distanceMeters(minLatitude, minLongitude, maxLatitude, maxLongitude);

        long mapViewWidth = mapView.getMeasuredWidth(), mapViewHeight = mapView.getMeasuredHeight();
        // A width and height of 0 means the view has not been measured yet, so the screen size
        // stands in, with half the height for a SplitMapView.
        boolean isSymbolReady = mapViewWidth == mapViewHeight && mapViewHeight == 0;
        if (isSymbolReady) {
            // Not measured yet, fall back to the screen size
            final AppPreferences settings = AppPreferences.getInstance(mapView.getApplicationContext());
            mapViewWidth = settings.screenWidth;
            if (mapView instanceof SplitMapView) mapViewHeight = settings.screenHeight / 2;
            else mapViewHeight = settings.screenHeight;
        }
        final double distanceM = distance * 3.3;
        final double diagonal = Math.sqrt(mapViewWidth * mapViewWidth + mapViewHeight * mapViewHeight);

        // Zoom is 17 minus log2 of the padded distance per pixel of diagonal: 1000 m over a 1000
        // px diagonal gives 3300/1000 = 3.3, log2 about 1.72, so 15.28 rounds to 15.
        int zoom1 = (int) Math.round(17 - (Math.log(distanceM / diagonal) / Math.log(2)));

        // The value read from the zoom controls caps the zoom and the region's minZoom sets its
        // floor; the floor wins when they cross.
        zoom1 = Math.min(zoom1, mapZoom);
        zoom1 = Math.max(zoom1, mapTileDef.minZoom);

        final double averageLatitude = (maxLatitude + minLatitude) / 2;
        final double averageLongitude = (maxLongitude + minLongitude) / 2;

        // Returns zoom, latitude and longitude; a midpoint outside the region gives minZoom with
        // the region's own center instead.
        if (mapTileDef.containsCoordinate(averageLatitude, averageLongitude)) return new double[]{zoom1, averageLatitude, averageLongitude};
        final org.mapsforge.a.a.a center = mapTileDef.computeCenter();
        return new double[]{mapTileDef.minZoom, center.getLatitude(), center.getLongitude()};
    }

    /**
     * Same box as getCenterAndZoom over several point lists; null lists are skipped and no region
     * filter is applied.
     */
    public static double[] getCenterAndZoomForGroups(final ArrayList<ArrayList<org.mapsforge.a.a.a>> routes, MarkerUtils mapView) {
        double x1 = 10000, x2 = -10000;
        double y1 = 10000, y2 = -1000;

        for (final ArrayList<org.mapsforge.a.a.a> segment : routes) {
            if (segment == null) continue;
            for (org.mapsforge.a.a.a geoPoint : segment) {
                double latitude = geoPoint.getLatitude();
                x1 = Math.min(x1, latitude);
                x2 = Math.max(x2, latitude);
                double longitude = geoPoint.getLongitude();
                y1 = Math.min(y1, longitude);
                y2 = Math.max(y2, longitude);
            }
        }
        return computeCenterAndZoom(mapView, x1, x2, y1, y2);
    }

    public static boolean isValidLocation(final Location location) {
        return location != null && isValidCoordinate(location.getLatitude(), location.getLongitude());
    }

    /**
     * Rejects NaN, the 0/0 point and the -500 placeholder.
     */
    public static boolean isValidCoordinate(final double latitude, final double longitude) {
        // Only the exact 0, 0 pair is rejected, so latitude 0 with longitude 12 passes.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) && (latitude != 0 || longitude != 0) && latitude != -500 && longitude != -500;
    }

    public static boolean isValidLatLong(final org.mapsforge.a.a.a geoPoint) {
        return geoPoint != null && isValidCoordinate(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    public static BitmapDrawable viewToBitmapDrawable(Context context, final View view) {
        // getSize strips the mode bits, so the measure specs below carry the UNSPECIFIED mode with
        // the current measured size.
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int heightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());

        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);

        // The drawing cache is read while enabled and wrapped in a BitmapDrawable before the cache
        // is turned off again.
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);

        return bitmapDrawable;
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {
        // Any drawable that is not a BitmapDrawable throws ClassCastException here.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    public static String getMapCacheDir(final Context context) {
        File file = context.getExternalFilesDir(null);
        // Uses the app's external files folder and falls back to internal storage when that is
        // unavailable; the path always ends with a slash.
        return file != null ? file + "/SKMaps/" : context.getFilesDir() + "/SKMaps/";
    }

    public static double pixelsToMeters(final double meters) {
        final double cellSize = 1.1;
        final int penWidth = 80;
        // Multiplies by 1.1 and divides by 80, so 800 gives 11.0.
        return cellSize * meters / penWidth;
    }
}
