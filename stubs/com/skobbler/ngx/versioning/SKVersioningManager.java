// Stand-in for the map-version manager of the Skobbler map SDK
// (com.skobbler.ngx.versioning.SKVersioningManager), which no registry serves: one instance that
// keeps the listener set on it. No map data is downloaded or versioned here, so no version event
// is ever sent to it.
package com.skobbler.ngx.versioning;

public final class SKVersioningManager
{
	private static final SKVersioningManager INSTANCE = new SKVersioningManager();

	private SKMapUpdateListener mapUpdateListener;

	private SKVersioningManager()
	{
	}

	public static SKVersioningManager getInstance()
	{
		return INSTANCE;
	}

	public void setMapUpdateListener(SKMapUpdateListener listener)
	{
		this.mapUpdateListener = listener;
	}
}
