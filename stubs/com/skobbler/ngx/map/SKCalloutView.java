// Stand-in for the callout of the Skobbler map SDK (com.skobbler.ngx.map.SKCalloutView), which no
// registry serves: the bubble a map view shows over a selected marker, here a plain, empty
// FrameLayout that SKMapViewHolder keeps hidden until the app shows it.
package com.skobbler.ngx.map;

import android.content.Context;
import android.widget.FrameLayout;

public class SKCalloutView extends FrameLayout
{
	public SKCalloutView(Context context)
	{
		super(context);
	}
}
