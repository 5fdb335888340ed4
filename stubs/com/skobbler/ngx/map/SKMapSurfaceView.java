// Stand-in for the map surface of the Skobbler map SDK (com.skobbler.ngx.map.SKMapSurfaceView), which
// no registry serves. The SDK renders the map; this is a plain View that draws nothing beyond what a
// View draws. It keeps what is set on it (center, zoom level, annotations, polylines) and hands it
// back, and works out the area it shows with Web Mercator arithmetic on 256-pixel tiles, from its
// own size in pixels.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKMapSurfaceView extends View
{
	private static final double TILE_SIZE = 256.0;
	private static final float MAX_ZOOM = 19f;
	private static final double MAX_LATITUDE = 85.05112878;

	private SKCoordinate center = new SKCoordinate();
	private float zoomLevel;
	private final List<SKAnnotation> annotations = new ArrayList<SKAnnotation>();
	private final List<SKPolyline> polylines = new ArrayList<SKPolyline>();

	public SKMapSurfaceView(Context context)
	{
		super(context);
	}

	public SKCoordinate getCenter()
	{
		return center;
	}

	public void setCenter(SKCoordinate center)
	{
		this.center = new SKCoordinate(center.getLongitude(), center.getLatitude());
	}

	public float getZoomLevel()
	{
		return zoomLevel;
	}

	public void setZoomLevel(float zoomLevel)
	{
		this.zoomLevel = Math.max(0f, Math.min(MAX_ZOOM, zoomLevel));
	}

	/**
	 * An annotation replaces the one with the same unique id. No animation is drawn.
	 */
	public void addAnnotation(SKAnnotation annotation, int animation)
	{
		removeAnnotation(annotation.getUniqueID());
		annotations.add(annotation);
	}

	public void removeAnnotation(int uniqueId)
	{
		for (int i = annotations.size() - 1; i >= 0; i--)
		{
			if (annotations.get(i).getUniqueID() == uniqueId)
			{
				annotations.remove(i);
			}
		}
	}

	public List<SKAnnotation> getAllAnnotations()
	{
		return new ArrayList<SKAnnotation>(annotations);
	}

	public void addPolyline(SKPolyline polyline)
	{
		polylines.add(polyline);
	}

	public List<SKPolyline> getPolylines()
	{
		return new ArrayList<SKPolyline>(polylines);
	}

	public void clearOverlays()
	{
		polylines.clear();
	}

	public SKCoordinateRegion getCurrentMapRegion()
	{
		return new SKCoordinateRegion(new SKCoordinate(center.getLongitude(), center.getLatitude()), zoomLevel);
	}

	/**
	 * The area that the region shows in a view of this one's size.
	 */
	public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region)
	{
		double scale = worldSize(region.getZoomLevel());
		double x = toX(region.getCenter().getLongitude()) * scale;
		double y = toY(region.getCenter().getLatitude()) * scale;
		double halfWidth = getWidth() / 2.0;
		double halfHeight = getHeight() / 2.0;
		return new SKBoundingBox(toLatitude((y - halfHeight) / scale), toLongitude((x - halfWidth) / scale),
				toLatitude((y + halfHeight) / scale), toLongitude((x + halfWidth) / scale));
	}

	/**
	 * Centers the box and takes the deepest zoom level at which it fits inside the view less the
	 * padding on each side. Before the view has a size, only the center changes.
	 */
	public void fitBoundingBox(SKBoundingBox box, int horizontalPadding, int verticalPadding)
	{
		double minLatitude = Math.min(box.getTopLeftLatitude(), box.getBottomRightLatitude());
		double maxLatitude = Math.max(box.getTopLeftLatitude(), box.getBottomRightLatitude());
		double minLongitude = Math.min(box.getTopLeftLongitude(), box.getBottomRightLongitude());
		double maxLongitude = Math.max(box.getTopLeftLongitude(), box.getBottomRightLongitude());
		double left = toX(minLongitude);
		double right = toX(maxLongitude);
		double top = toY(maxLatitude);
		double bottom = toY(minLatitude);
		center = new SKCoordinate(toLongitude((left + right) / 2), toLatitude((top + bottom) / 2));

		double width = getWidth() - 2.0 * horizontalPadding;
		double height = getHeight() - 2.0 * verticalPadding;
		if (width > 0 && height > 0)
		{
			double zoomX = log2(width / (TILE_SIZE * (right - left)));
			double zoomY = log2(height / (TILE_SIZE * (bottom - top)));
			setZoomLevel((float) Math.floor(Math.min(zoomX, zoomY)));
		}
	}

	/**
	 * One zoom level deeper, keeping the map point under the screen point where it is.
	 */
	public void zoomInAt(SKScreenPoint point)
	{
		float newZoom = Math.min(MAX_ZOOM, zoomLevel + 1);
		double scale = worldSize(zoomLevel);
		double newScale = worldSize(newZoom);
		double dx = point.getX() - getWidth() / 2.0;
		double dy = point.getY() - getHeight() / 2.0;
		double pointX = toX(center.getLongitude()) * scale + dx;
		double pointY = toY(center.getLatitude()) * scale + dy;
		double x = (pointX / scale * newScale - dx) / newScale;
		double y = (pointY / scale * newScale - dy) / newScale;
		center = new SKCoordinate(toLongitude(x), toLatitude(y));
		zoomLevel = newZoom;
	}

	// Width of the whole world in pixels at a zoom level.
	private static double worldSize(float zoom)
	{
		return TILE_SIZE * Math.pow(2, zoom);
	}

	// Longitude to a fraction of the world's width, 0 at -180.
	private static double toX(double longitude)
	{
		return (longitude + 180.0) / 360.0;
	}

	// Latitude to a fraction of the world's height, 0 at the northern edge.
	private static double toY(double latitude)
	{
		double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(clamped));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double toLongitude(double x)
	{
		return Math.max(-180.0, Math.min(180.0, x * 360.0 - 180.0));
	}

	private static double toLatitude(double y)
	{
		double clamped = Math.max(0.0, Math.min(1.0, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
	}

	private static double log2(double value)
	{
		return Math.log(value) / Math.log(2);
	}
}
