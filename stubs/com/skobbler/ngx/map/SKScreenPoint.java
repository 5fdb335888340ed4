// Stand-in for the Skobbler map SDK's screen point (com.skobbler.ngx.map.SKScreenPoint), which no
// registry serves: a position in pixels on a map view.
package com.skobbler.ngx.map;

public class SKScreenPoint
{
	private final float x;
	private final float y;

	public SKScreenPoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}
}
