// Stand-in for a search result of the Skobbler map SDK (com.skobbler.ngx.search.SKSearchResult),
// which no registry serves: the id and location of a found place.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKSearchResult
{
	private long id;
	private SKCoordinate location;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public SKCoordinate getLocation()
	{
		return location;
	}

	public void setLocation(SKCoordinate location)
	{
		this.location = location;
	}
}
