// Stand-in for the Skobbler map SDK's bounding box (com.skobbler.ngx.map.SKBoundingBox), which no
// registry serves: the top-left and bottom-right corners of a map area.
package com.skobbler.ngx.map;

public class SKBoundingBox
{
	private final double topLeftLatitude;
	private final double topLeftLongitude;
	private final double bottomRightLatitude;
	private final double bottomRightLongitude;

	public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude,
			double bottomRightLongitude)
	{
		this.topLeftLatitude = topLeftLatitude;
		this.topLeftLongitude = topLeftLongitude;
		this.bottomRightLatitude = bottomRightLatitude;
		this.bottomRightLongitude = bottomRightLongitude;
	}

	public double getTopLeftLatitude()
	{
		return topLeftLatitude;
	}

	public double getTopLeftLongitude()
	{
		return topLeftLongitude;
	}

	public double getBottomRightLatitude()
	{
		return bottomRightLatitude;
	}

	public double getBottomRightLongitude()
	{
		return bottomRightLongitude;
	}
}
