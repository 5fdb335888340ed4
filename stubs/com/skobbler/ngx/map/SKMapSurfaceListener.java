// Stand-in for the map listener of the Skobbler map SDK (com.skobbler.ngx.map.SKMapSurfaceListener),
// which no registry serves: the calls a map view makes to the app, the ones the app's map fragments
// implement. This stand-in's map view makes only onSurfaceCreated, once it is on screen.
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener
{
	void onActionPan();

	void onActionZoom();

	void onSurfaceCreated(SKMapViewHolder viewHolder);

	void onMapRegionChanged(SKCoordinateRegion region);

	void onMapRegionChangeStarted(SKCoordinateRegion region);

	void onMapRegionChangeEnded(SKCoordinateRegion region);

	void onDoubleTap(SKScreenPoint point);

	void onSingleTap(SKScreenPoint point);

	void onInternetConnectionNeeded();

	void onMapActionDown(SKScreenPoint point);

	void onMapActionUp(SKScreenPoint point);

	void onPOIClusterSelected(SKPOICluster cluster);

	void onMapPOISelected(SKMapPOI poi);

	void onAnnotationSelected(SKAnnotation annotation);

	void onCustomPOISelected(SKMapCustomPOI poi);

	void onRotateMap();

	void onCurrentPositionSelected();

	void onCompassSelected();

	void onObjectSelected(int id);

	void onInternationalisationCalled(int result);

	void onBoundingBoxImageRendered(int id);

	void onGLInitializationError(String message);

	void onScreenshotReady(Bitmap bitmap);
}
