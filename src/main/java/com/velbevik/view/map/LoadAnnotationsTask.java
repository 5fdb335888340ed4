/*
 * Background task that works out, for one map region, which annotations to remove from the map and
 * which to add. On the worker thread it walks the annotations already on the map and flags those
 * outside the region, or all of them when the view is zoomed out. It then queries the database for
 * the markers to add: area markers when offline and zoomed out, trip POIs in the region, or all
 * POIs except those already shown. In detailed mode it adds the start, end and pin markers, and it
 * adds the selected POI last. On the main thread the result list is applied: annotations flagged
 * visible are removed, the rest are added.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PoiDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.MapAnnotation;
import com.velbevik.model.Poi;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Stopwatch;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.MapFragment2;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;

import java.util.ArrayList;
import java.util.List;

 /**
  * Reads startMarker, endMarker, locationPin, markerAnnotation and mapView from the owning
  * fragment while running, so those fields steer what gets drawn.
  */
 final class LoadAnnotationsTask extends MapFragment2.MapTask {

  final BaseMapFragment mapFragment;
  final boolean favoritesOnly;

  /**
   * MapTask is an inner class of MapFragment2, so the enclosing fragment instance is supplied
   * through a qualified super call; favoritesOnly is stored as false whatever is passed.
   */
  LoadAnnotationsTask(BaseMapFragment mapFragment, MapRegion mapDef, boolean favoritesOnly, boolean firstTime, boolean downloadedOnly) {
    mapFragment.super(mapDef, false, firstTime);
    this.mapFragment = mapFragment;
    this.favoritesOnly = false;
  }

  @Override protected final Object doInBackground(Object[] params)
  {
    return loadAnnotations();
  }

  /**
   * A null result means the load was cancelled or the fragment became invalid, and nothing is
   * changed. The loop also stops at the first annotation seen after shouldCancel turns true, so a
   * newer task can take over partway.
   */
  @Override protected final void onPostExecute(Object o)
  {
    ArrayList<MapAnnotation> list = (ArrayList<MapAnnotation>)o;
    super.onPostExecute(o);
    AppUtils.logDebug();
    if (list != null) {
      AppUtils.logDebug();
      int processIdx = 0;
      for (MapAnnotation pack : list) {
        new StringBuilder("onPostExecute.not.null:").append(processIdx++).append(" shouldCancel: ").append(shouldCancel);
        AppUtils.logDebug();
        if (shouldCancel) {
          return;
        }
        if (pack.visible) {
          ((SKMapSurfaceViewIMap) mapFragment.mapView).removeAnnotation(pack.getUniqueID());
          AppUtils.logDebug();
        } else {
          ((SKMapSurfaceViewIMap) mapFragment.mapView).addAnnotation(pack, SKAnimationSettings.ANIMATION_NONE);
          AppUtils.logDebug();
        }
      }
    } else {
      AppUtils.logDebug();
    }
  }

  /**
   * Returns null on cancellation and otherwise a list, which may be partial if an exception is
   * thrown part way through. In that list, visible set to true marks an existing annotation to
   * remove, and new markers carry the default flag and get added.
   */
  private ArrayList<MapAnnotation> loadAnnotations() {
    new Stopwatch();
    ArrayList<MapAnnotation> list = new ArrayList<MapAnnotation>(200);
    try {
      mapFragment.preferences.refresh();
      AppUtils.logDebug();
      AppUtils.logDebug();
      DatabaseManager databaseHelper = (DatabaseManager) mapFragment.getDatabase();
      Poi selectedPoi = Poi.loadCurrent(databaseHelper);
      List<SKAnnotation> annotations = ((SKMapSurfaceViewIMap) mapFragment.mapView).getAllAnnotations();
      byte zoomLevel = ((SKMapSurfaceViewIMap) mapFragment.mapView).getZoomLevel();
      // Offline and zoomed out below 9: the map shows area markers instead of individual POIs.
      boolean adviseVectorRendering = AppState.getInstance(mapFragment.getActivity().getApplicationContext()).isOfflineMode && zoomLevel < 9;
      // For example, at zoom 12 in detailed mode globalPois is true, so every existing annotation
      // is queued for removal and the per-trip POI query below is skipped.
      boolean globalPois = detailed && zoomLevel < 16 || adviseVectorRendering;
      boolean invisiblePoi;
      StringBuilder sb = new StringBuilder("");
      for (SKAnnotation annotation : annotations) {
        if (shouldCancel) {
          return null;
        }

        // The selected POI is never removed here; a pinned annotation for it is still flagged
        // visible, which queues it for removal in onPostExecute.
        if (selectedPoi != null && selectedPoi.id == annotation.getUniqueID()) {
          if (annotation instanceof MapAnnotation) {
            MapAnnotation re = (MapAnnotation)annotation;
            if (re.pinned) {
              re.visible = true;
            }
          }
        } else {
          SKCoordinate location = annotation.getLocation();
          double lat = location.getLatitude();
          double lon = location.getLongitude();
          // Bounds are half-open and differ per edge: with minLat 36 and maxLat 37, a point at
          // latitude 36.0 counts as inside and one at 37.0 as outside.
          invisiblePoi = !(lat < region.maxLat && lat >= region.minLat && lon > region.minLon && lon <= region.maxLon);
          // Highlighted annotations are always queued for removal (except in area-marker mode) and
          // their ids are not added to the exclusion list.
          if (!adviseVectorRendering && annotation instanceof MapAnnotation && ((MapAnnotation)annotation).highlighted) {
            ((MapAnnotation)annotation).visible = true;
            list.add(((MapAnnotation)annotation));
            continue;
          }

          if (detailed) {
            if ((mapFragment.startMarker != null && mapFragment.startMarker.id == annotation.getUniqueID()) || (mapFragment.endMarker != null && mapFragment.endMarker.id == annotation.getUniqueID())) {
              continue;
            }
          }
          // Plain SKAnnotations that are not MapAnnotation are never removed, but their ids still
          // go into the exclusion list.
          if ((invisiblePoi || globalPois) && annotation instanceof MapAnnotation) {
            ((MapAnnotation)annotation).visible = true;
            list.add(((MapAnnotation)annotation));
          }
          // Builds a comma-separated id list, e.g. ids 5 and 9 plus selected POI 12 give
          // "5,9,12,", trimmed before use in getPoisExcluding.
          sb.append(annotation.getUniqueID()).append(",");
        }
      }
      if (selectedPoi != null) {
        sb.append(selectedPoi.id).append(",");
      }
      if (shouldCancel) {
        return null;
      }

      if (adviseVectorRendering) {
        Cursor cursor = null;
        try {
          if (mapFragment.isInvalid()) {
            return null;

          }
          // The loop ends at the last row, on a null cursor, or as soon as the task is cancelled;
          // the cursor is closed in finally in every case.
          for (cursor = PoiDao.getBoundingBoxes(databaseHelper); cursor != null && cursor.moveToNext() && !shouldCancel;) {
            int modelId = cursor.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
            double lat = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
            double lon = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
            mapFragment.getActivity().getApplicationContext();
            // Area markers use the negated model id, e.g. model 42 becomes annotation id -42.
            MapAnnotation regularMarker = ViewUtils.createMarker(-modelId, lat, lon, false, ((SKMapSurfaceViewIMap) mapFragment.mapView).createAreaMarkerView(modelId, cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"))));
            regularMarker.modelId = modelId;
            // Only rows whose model type is "city_area", compared case-insensitively, get
            // highlighted, so the next load always queues them for removal.
            regularMarker.highlighted = "city_area".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
            list.add(regularMarker);
          }
        } catch (Exception e) {
          AppUtils.logException(e, false);
        } finally {
          AppUtils.closeCursor(cursor);
        }
      }
      // Taken when favorites are not shown, or in area-marker mode; otherwise the else branch
      // loads all POIs not already listed in the exclusion string.
      if (!mapFragment.preferences.getBoolean("SHOW_FAVORITE", false) && !favoritesOnly || adviseVectorRendering) {
        if (!adviseVectorRendering && !mapFragment.isInvalid() && !shouldCancel && !globalPois) {
          Cursor cursor = null;
          try {
            // Collects the trip ids from ZIDMTRIP so the POI query is restricted to POIs of those
            // trips inside the region.
            cursor = ActivityDateHelper.getMtripIds(databaseHelper);
            ArrayList<Integer> dateIds = new ArrayList<Integer>();
            while (cursor != null && cursor.moveToNext()) {
              dateIds.add(cursor.getInt(cursor.getColumnIndex("ZIDMTRIP")));
            }
            AppUtils.closeCursor(cursor);
            MapRegion region = this.region;
            // An id of 0 means no marker is selected.
            int clickedPoiId = mapFragment.markerAnnotation != null ? (int)mapFragment.markerAnnotation.getUniqueID() : 0;
            cursor = PoiDao.getPois(region, dateIds, databaseHelper);

            while (cursor != null && cursor.moveToNext()) {
              int id = cursor.getInt(0);
              // Start and end markers are skipped here because the detailed block below adds them
              // with the selected view.
              if ((detailed && mapFragment.startMarker != null && mapFragment.startMarker.id == id) || (detailed && mapFragment.endMarker != null && mapFragment.endMarker.id == id)) {
                continue;
              }
              if (mapFragment.markerAnnotation != null && id == mapFragment.markerAnnotation.getUniqueID()) {
                mapFragment.getActivity().getApplicationContext();
                list.add(ViewUtils.createMarker(id, cursor.getDouble(1), cursor.getDouble(2), detailed, ((SKMapSurfaceViewIMap) mapFragment.mapView).createSelectedMarkerView(cursor.getInt(3), AppUtils.toInt(cursor.getString(5)), cursor.getString(6))));
              } else {
                mapFragment.getActivity().getApplicationContext();
                list.add(ViewUtils.createMarker(id, cursor.getDouble(1), cursor.getDouble(2), detailed, ((SKMapSurfaceViewIMap) mapFragment.mapView).createMarkerView(cursor.getInt(3), AppUtils.toInt(cursor.getString(5)), cursor.getString(6))));
              }

            }

            AppUtils.logDebug();
          } catch (Exception e) {
            AppUtils.logException(e, false);
          } finally {
            AppUtils.closeCursor(cursor);
          }
        }
        if (shouldCancel) {
          return null;
        }
      } else {
        Cursor cursor = null;
        try {
          if (mapFragment.isInvalid()) {
            return null;
          }

          // This query's columns differ from getPois: category and tile are read from columns 6
          // and 7 instead of 5 and 6.
          cursor = PoiDao.getPoisExcluding(StringUtils.removeTrailing(",", sb.toString()), region, databaseHelper);
          while (cursor != null && cursor.moveToNext() && !shouldCancel) {
            int id = cursor.getInt(0);
            double latitude = cursor.getDouble(1);
            double longitude = cursor.getDouble(2);
            mapFragment.getActivity().getApplicationContext();
            MapAnnotation annotation = ViewUtils.createMarker(id, latitude, longitude, false, ((SKMapSurfaceViewIMap) mapFragment.mapView).createMarkerView(cursor.getInt(3), AppUtils.toInt(cursor.getString(6)), cursor.getString(7)));
            list.add(annotation);
          }
        } catch (Exception e) {
          AppUtils.logException(e, false);
        } finally {
          AppUtils.closeCursor(cursor);
        }
      }
      // Re-adds the start, end and pin markers with the selected view; each one is skipped when
      // the list already holds an equal annotation.
      if (detailed && !adviseVectorRendering && !mapFragment.isInvalid() && !shouldCancel) {
        MapAnnotation startAnnotation;
        if (mapFragment.startMarker != null) {
          mapFragment.getActivity().getApplicationContext();
          startAnnotation = ViewUtils.createMarker(mapFragment.startMarker.id, mapFragment.startMarker.getLatitude(), mapFragment.startMarker.getLongitude(), false, ((SKMapSurfaceViewIMap) mapFragment.mapView).createSelectedMarkerView(mapFragment.startMarker.source, mapFragment.startMarker.category, mapFragment.startMarker.tile));
          if (!list.contains(startAnnotation)) {
            list.add(startAnnotation);
          }
        }
        if (mapFragment.endMarker != null) {
          mapFragment.getActivity().getApplicationContext();
          startAnnotation = ViewUtils.createMarker(mapFragment.endMarker.id, mapFragment.endMarker.getLatitude(), mapFragment.endMarker.getLongitude(), false, ((SKMapSurfaceViewIMap) mapFragment.mapView).createSelectedMarkerView(mapFragment.endMarker.source, mapFragment.endMarker.category, mapFragment.endMarker.tile));
          if (!list.contains(startAnnotation)) {
            list.add(startAnnotation);
          }
        }
        if (mapFragment.locationPin != null) {
          mapFragment.getActivity().getApplicationContext();
          startAnnotation = ViewUtils.createMarker(mapFragment.locationPin.id, mapFragment.locationPin.getLatitude(), mapFragment.locationPin.getLongitude(), false, ((SKMapSurfaceViewIMap) mapFragment.mapView).createSelectedMarkerView(mapFragment.locationPin.source, mapFragment.locationPin.category, mapFragment.locationPin.tile));
          if (!list.contains(startAnnotation)) {
            list.add(startAnnotation);
          }
        }
      }
      if (shouldCancel) {
        return null;
      }
      // The selected POI gets a marker drawn with its subject's icon and colour; if no subject is
      // found for its source, no marker is added for it.
      if (selectedPoi != null) {
        SubjectItem trip = ActivityDateHelper.getSubject(selectedPoi.source, databaseHelper);
        if (trip!= null) {
          View marker = MarkerViewFactory.createMarkerView(trip.markerIcon, trip.markerColor, mapFragment.getActivity().getApplicationContext(), null, R.layout.marker_layout);
          mapFragment.getActivity().getApplicationContext();
          list.add(ViewUtils.createMarker(selectedPoi.id, selectedPoi.getLatitude(), selectedPoi.getLongitude(), false, marker));
        }
      }
      return list;
    } catch (Exception e) {
      AppUtils.logException(e, false);
    }
    return list;
  }

}
