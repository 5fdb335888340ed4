// Stand-in for the Skobbler map SDK's animation settings (com.skobbler.ngx.map.SKAnimationSettings),
// which no registry serves: the kind of animation with which an annotation is added. This stand-in
// draws no map, so nothing is animated.
package com.skobbler.ngx.map;

public final class SKAnimationSettings
{
	public static final int ANIMATION_NONE = 0;

	private SKAnimationSettings()
	{
	}
}
