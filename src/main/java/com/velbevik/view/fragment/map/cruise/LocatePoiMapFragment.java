/*
 * Draws a trip route on the map as curved arcs between its stops. When a load is requested, a
 * background task clears the map overlays and collects coordinates from one of two sources. The
 * first is the destination table, which also adds a day-labelled marker for each destination. The
 * second is a colon-separated geopoint string from the fragment arguments. addArcPoints links each
 * pair of consecutive points with 60 points of a circular arc, and the whole list is drawn as one
 * polyline that the map then fits to. The location service starts when the activity is created,
 * and the other map callbacks do nothing.
 */
package com.velbevik.view.fragment.map.cruise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.velbevik.dao.services.LocationService;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.MapAnnotation;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapHelper;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.map.BaseMapFragment;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;

import java.util.ArrayList;
import java.util.List;

public final class LocatePoiMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {
    @Override
    public final void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);

        LocationService.startLocationService((BaseMtripActivity) getActivity(), true, 2);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.map_view_sk_new;
    }

    @Override
    protected final String getScreenName() {
        return "Map-Locate-Poi";
    }

    @Override
    protected final void loadLocatedPois() {
        // A request is skipped while a load is already running or before the map view exists;
        // otherwise the load covers the bounding box of the region currently on screen.
        if (!isTaskRunning() && mapView != null) {
            SKMapSurfaceView mapSurfaceView = mapView.getMapSurfaceView();
            runLoad(new MapRegion(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())),
                    true, null, false);
        }
    }

    @Override
    protected final void applyMapDef() {

    }

    @Override
    protected final void applyMapSettings() {
        MapHelper.applyBasicMapSettings(mapView);
    }

    @Override
    public final MapRegion buildMapDef() {
        return null;
    }

    @Override
    protected final void attachClickListeners(View root) {
        super.attachClickListeners(root);

        // A clickable root consumes taps that land on it, so they do not pass through to views
        // behind the fragment; the listener itself does nothing.
        root.setOnClickListener(NoOpClickListener.INSTANCE);
    }

    @Override
    protected final void onMapReady() {

    }

    @Override
    protected final boolean shouldAutoLocate() {
        return true;
    }

    @Override
    public final void onAnnotationSelected(SKAnnotation annotation) {

    }

    @Override
    public final void onVisibilityChanged(boolean isVisible) {

    }

    @Override
    public final void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {

    }

    @Override
    public final void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {

    }

    @Override
    public final void onSingleTap(SKScreenPoint skScreenPoint) {

    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected final MapTask<MapAnnotation> createLoadTask(MapRegion def, boolean clear) {
        return new MapTask<MapAnnotation>(def, false, clear) {
            @Override
            protected final ArrayList<MapAnnotation> doInBackground(Void... params) {
                return loadPoiAnnotations();
            }

            @Override
            protected final void onPostExecute(ArrayList<MapAnnotation> result) {
                super.onPostExecute(result);
                // The zoom is forced to level 8 only when the host is a GuideVoyageActivity, and
                // only after the base class has handled the result.
                if (getActivity() instanceof GuideVoyageActivity)
                    mapView.setZoomLevel((byte) 8);
            }

            private ArrayList<MapAnnotation> loadPoiAnnotations() {
                final ArrayList<MapAnnotation> results = new ArrayList<>(200);
                Cursor cur = null;

                // Any exception, including a NumberFormatException from a malformed coordinate,
                // goes to AppUtils.handleError and ends the whole load, so later rows and the
                // polyline are skipped; the cursor is closed in every case.
                try {
                    Context ctx = getActivity().getApplicationContext();

                    // Earlier overlays are removed first, so a reload draws the route on a cleared
                    // map rather than over the previous one.
                    mapView.clearOverlays();

                    List<SKCoordinate> coords = new ArrayList<>();
                    // lastCoords starts at 0,0, which addArcPoints reads as no previous point, so
                    // the first accepted point is added without an arc; after that it is moved to
                    // each accepted point.
                    SKCoordinate lastCoords = new SKCoordinate();

                    // Holds the raw geopoint strings already used, so an exact repeat of a string
                    // is skipped and gets no second marker or arc; the same place written
                    // differently is not caught.
                    List<String> coordList = new ArrayList<>();

                    String tripGeoPoint = null;
                    if (getArguments() != null) {
                        tripGeoPoint = getArguments().getString("ZDS_ZTRIPGEOPOINT");
                    }
                    // A missing or empty ZDS_ZTRIPGEOPOINT argument selects the destination table;
                    // otherwise only the passed points are drawn, with no markers.
                    if (StringUtils.isEmpty(tripGeoPoint)) {
                        AppUtils
                                .getColor(ctx, R.color.gh_subject_un_selected_center);

                        cur = DestinationQueries.queryDestinationList(getDbHelper());

                        if (cur != null) {
                            // Rewinds to before the first row so that the moveToNext loop starts
                            // at row 0 even if the cursor was moved earlier.
                            cur.moveToPosition(-1);
                        }

                        MapAnnotation a;
                        while (cur != null && cur.moveToNext()) {

                            SKCoordinate coords2 = new SKCoordinate();
                            String destinationPoint = cur
                                    .getString(cur
                                            .getColumnIndex("ZDESTINATION_GEOPOINT"));
                            if (StringUtils.isEmpty(destinationPoint)
                                    || coordList.contains(destinationPoint)) {
                                continue;
                            }
                            // ZDESTINATION_GEOPOINT holds "latitude;longitude", so "10.5;20.25"
                            // gives latitude 10.5 and longitude 20.25; a value that does not split
                            // into exactly two parts is skipped, but a part that is not a number
                            // makes Double.valueOf throw and ends the load.
                            String[] split = destinationPoint.split(";");
                            if (split == null || split.length != 2) {
                                continue;
                            }
                            final double pointLatitude = Double.valueOf(split[0]);
                            final double pointLongitude = Double.valueOf(split[1]);

                            if (!MapUtils.isValidCoordinate(pointLatitude, pointLongitude)) {
                                continue;
                            }
                            coordList.add(destinationPoint);
                            coords2.setLatitude(pointLatitude);
                            coords2.setLongitude(pointLongitude);

                            addArcPoints(lastCoords, coords2, coords);

                            lastCoords.setLatitude(pointLatitude);
                            lastCoords.setLongitude(pointLongitude);

                            final int pointId = cur.getInt(cur.getColumnIndex(BaseColumns._ID));

                            // The day number comes from the destination's start date truncated to
                            // the start of its day; it labels the marker, e.g. the Day string
                            // followed by 3.
                            int day = DestinationQueries.cruiseDayIndex(cur,
                                    StringUtils.startOfDay(cur.getLong(cur.getColumnIndex("zdestinations_zstartdate"))));

                            final String dayLbl = String.format("%s %d",
                                    ctx.getString(R.string.Day), day);

                            FontUtils.initFonts(ctx);
                            a = ViewUtils.createStopMarker(pointId, pointLatitude, pointLongitude,
                                    dayLbl, ctx, DestinationQueries.getFirstVisitInfo(cur));

                            a.selected = true;

                            // The marker's priority is its day number, so later days get higher
                            // values.
                            a.priority = day;
                            // add the annotation

                            mapView.addAnnotation(a, SKAnimationSettings.ANIMATION_NONE);

                        }
                        coordList.clear();

                    } else {
                        // geo points separated by ':'
                        String[] split = tripGeoPoint.split(":");
                        // Each distinct ':'-separated entry is parsed once; entries for which
                        // p.h() returns false are dropped and do not move lastCoords.
                        if (split != null && split.length > 0) {
                            for (String point : split) {
                                if (!coordList.contains(point)) {
                                    org.mapsforge.a.a.a p = new org.mapsforge.a.a.a(point);
                                    if (p.h()) {
                                        coordList.add(point);
                                        double pointLatitude = p.getLatitude();
                                        double pointLongitude = p.getLongitude();

                                        addArcPoints(lastCoords, p, coords);
                                        lastCoords.setLatitude(pointLatitude);
                                        lastCoords.setLongitude(pointLongitude);
                                    }
                                }
                            }
                        }
                    }

                    // The route is drawn only when at least one point was accepted; all its
                    // points, arcs included, form one polyline, and the map is fitted to their
                    // bounding box.
                    if (coords.size() > 0) {
                        final SKMapSurfaceView mapSurfaceView = getMapView().getMapSurfaceView();
                        SKPolyline skPolyline = MapHelper.createPolyline(coords);
                        mapSurfaceView.addPolyline(skPolyline);

                        SKBoundingBox bbox = MapRegion.boundingBoxOf(coords);
                        mapSurfaceView.fitBoundingBox(bbox, 300, 300);
                    }

                } catch (final Exception e) {
                    AppUtils.handleError(e, false);
                } finally {
                    AppUtils.closeQuietly(cur);
                }
                return results;
            }
        };
    }

    // Adds the points of a curved arc from lastCoords to coords2, or only coords2 when there is no previous point.
    private static void addArcPoints(SKCoordinate lastCoords, SKCoordinate coords2,
            List<SKCoordinate> coords) {
        // A previous point at exactly latitude 0 and longitude 0 counts as no previous point, so
        // only the target is appended.
        if (lastCoords.getLatitude() == 0D && lastCoords.getLongitude() == 0D) {
            coords.add(coords2);
        } else {
            LatLng a = new LatLng(lastCoords.getLatitude(), lastCoords.getLongitude());
            LatLng b = new LatLng(coords2.getLatitude(), coords2.getLongitude());

            double dist = SphericalUtil.computeDistanceBetween(a, b);

            double heading = SphericalUtil.computeHeading(a, b);

            final double middleDist = dist / 2D;

            LatLng middle = SphericalUtil.computeOffset(a, middleDist, heading);

            // For two points 12,000 m apart, middleDist is 6,000 m and arcRadius is 10,000 m, so
            // the circle centre lies 9,100 m from the midpoint at heading + 90° and the circle
            // radius is 10,900 m.
            final double arcRadius = dist / 1.2000000476837158;

            final double circleCenterDist = arcRadius * 0.9099999928474425;
            // Because middleDist is 0.6 of arcRadius and 0.6² + 0.91² = 1.09², in planar terms the
            // circle radius equals the distance from the centre to either endpoint, so the arc
            // passes through both points.
            final double circleRadius = arcRadius * 1.0900000071525575;

            LatLng circleCenter = SphericalUtil.computeOffset(middle, circleCenterDist, heading + 90d);

            final int count = 60;
            final double headingFromCircleCenterToA = SphericalUtil
                    .computeHeading(circleCenter, a);

            final double startAngle = headingFromCircleCenterToA;
            // The arc spans twice the angle between the centre-to-midpoint line and the
            // centre-to-endpoint line: in the example, 2 × atan(6000 / 9100) ≈ 66.8°, so each of
            // the 60 steps is about 1.11°.
            final double arcAngle = Math
                    .toDegrees(Math.atan(middleDist / circleCenterDist)) * 2D;

            final double step = arcAngle / count;

            // Points for i = 0 to 59 start at a's bearing from the centre and stop one step short
            // of the far end, so coords2 is appended afterwards to close the arc exactly.
            // SKCoordinate takes longitude first, hence the swapped order.
            for (int i = 0; i < count; i++) {
                LatLng pt = SphericalUtil.computeOffset(circleCenter, circleRadius,
                        startAngle + i * step);
                coords.add(new SKCoordinate(pt.longitude, pt.latitude));
            }
            coords.add(coords2);
        }
    }

}
