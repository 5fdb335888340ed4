/*
 * Shows one image from the graphics directory, named by the file_name_key extra, in a pinch-zoom
 * view fitted to the screen. The image is decoded in two passes: first its bounds, then a
 * power-of-two downsampled bitmap sized from the stored screen width. A missing file or an
 * OutOfMemoryError closes the screen.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class TransportMapActivity extends BaseMtripActivity {
	
	/**
	 * Minimum screen size
	 */
	private final int minimumSize = 80;
	
	private ImageViewTouch mapImageView;

	@Override
	public void onBackRequested() {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapImageView = null;
	}
	
	@Override
	protected final void startBackgroundServices(final Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		setContentView(R.layout.guide_more_subway_activity);
		AnalyticsEvents.logActivityView("Subway map");
		final TextView title = (TextView) findViewById(R.id.titleDescription);
		// The title reads Bus_Map when the app name equals one specific value, ignoring case, and
		// Metro_Map otherwise.
		if (getString(R.string.app_name).equalsIgnoreCase("Trondheim")) {
			title.setText(R.string.Bus_Map);
		} else {
			title.setText(R.string.Metro_Map);
		}
		try {
			final Context context = getApplicationContext();
			final String fileName = getIntent().getStringExtra("file_name_key");
			final String fileToOpen = AppPaths.getInstance(context).getGraphicsDir() + "/" + fileName;
			final File file = new File(fileToOpen);
			if (!file.exists()) {
				finish();
				return;
			}
			final BitmapFactory.Options test = new BitmapFactory.Options();
			// This bounds-only decode fills outWidth and outHeight without allocating pixels.
			test.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileToOpen, test);
	
			AppPreferences prefs = AppPreferences.getInstance(context);
			// The target is half the stored screen width, never below 3 x minimumSize = 240. For
			// example, width 1080 gives 540, and a 2000 px side gives log2(2000 / 540) ≈ 1.89,
			// ceil 2, scale 4, so about 500 px is decoded. An image within 540 keeps scale 1.
			final int screenSize = Math.max(minimumSize * 3, prefs.screenWidth / 2);
			int scale = 1;
			if ((test.outHeight > screenSize) || (test.outWidth > screenSize)) {
				final double log_ratio = Math.log((double) screenSize
						/ Math.max(test.outHeight, test.outWidth));
				final double large_log_ratio = log_ratio / Math.log(0.5);
				final int log_int = (int) Math.ceil(large_log_ratio);
				scale = (int) Math.pow(2, log_int);
			}
	
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Limit the sample size on API level 19
			options.inSampleSize = Build.VERSION.SDK_INT == 19 ? Math.min(scale, 2) : scale;
	
			options.inTempStorage = new byte[16 * 1024];
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inDither = true;
			// RGB_565 uses two bytes per pixel instead of four and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
	
			final Bitmap imageBitmap = BitmapFactory.decodeFile(fileToOpen, options);
	
			// If decoding returns null, the screen stays open without an image.
			if (imageBitmap == null) {
				return;
			}
	
			mapImageView = (ImageViewTouch) findViewById(R.id.image);
			mapImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
	
			mapImageView.setImageBitmap(imageBitmap);
		} catch (OutOfMemoryError e) {
			finish();
		}
	}

	@Override
	public boolean shouldRegisterLocationReceiver() {
		return false;
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
	}
}
