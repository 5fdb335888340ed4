// Stand-in for the Skobbler map SDK's polyline (com.skobbler.ngx.map.SKPolyline), which no registry
// serves: the points of a line to show on a map view.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKPolyline
{
	private List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();

	public List<SKCoordinate> getNodes()
	{
		return nodes;
	}

	public void setNodes(List<SKCoordinate> nodes)
	{
		this.nodes = nodes;
	}
}
