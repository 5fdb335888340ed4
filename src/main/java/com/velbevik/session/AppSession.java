package com.velbevik.session;

import android.location.Location;

import com.velbevik.types.AddMode;
import com.velbevik.types.PictureSource;

/**
 * State of the running app that is not kept across launches: how the guide browser was opened,
 * where postcard pictures come from and the last location the nearby list was built for.
 */
public final class AppSession {
	private static AppSession instance;

	public AddMode mode;
	public PictureSource pictureSource = PictureSource.GUIDE_BROWSER;
	public Location location;

	private AppSession() {
	}

	public static synchronized AppSession getInstance() {
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}
}
