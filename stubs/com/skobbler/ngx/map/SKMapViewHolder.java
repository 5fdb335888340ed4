// Stand-in for the map view holder of the Skobbler map SDK (com.skobbler.ngx.map.SKMapViewHolder),
// which no registry serves: a plain FrameLayout, usable in a layout, that holds the map surface and
// a hidden callout view. It keeps the listener set on it and, as the SDK does once its map surface
// exists, calls the listener's onSurfaceCreated once, when the holder is on screen with a listener.
// It draws nothing beyond what a FrameLayout draws.
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout
{
	private final SKMapSurfaceView mapSurfaceView;
	private final SKCalloutView calloutView;
	private SKMapSurfaceListener mapSurfaceListener;
	private boolean surfaceCreated;

	public SKMapViewHolder(Context context)
	{
		this(context, null);
	}

	public SKMapViewHolder(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mapSurfaceView = new SKMapSurfaceView(context);
		addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		calloutView = new SKCalloutView(context);
		calloutView.setVisibility(View.GONE);
		addView(calloutView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public SKMapSurfaceView getMapSurfaceView()
	{
		return mapSurfaceView;
	}

	public SKCalloutView getCalloutView()
	{
		return calloutView;
	}

	public void setMapSurfaceListener(SKMapSurfaceListener listener)
	{
		mapSurfaceListener = listener;
		if (isAttachedToWindow())
		{
			postSurfaceCreated();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		postSurfaceCreated();
	}

	private void postSurfaceCreated()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!surfaceCreated && mapSurfaceListener != null && isAttachedToWindow())
				{
					surfaceCreated = true;
					mapSurfaceListener.onSurfaceCreated(SKMapViewHolder.this);
				}
			}
		});
	}
}
