/*
 * Builds a directions address from the destination and opens it in any app that views it; failures
 * are logged, never thrown.
 */
package com.velbevik.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velbevik.tools.AppUtils;

import org.mapsforge.a.a.a;

import java.util.Locale;

/**
 * Hands a destination to the device's maps application for directions.
 */
public final class MapNavigator
{
  private MapNavigator()
  {
  }

  /**
   * Asks for directions from where the user is to the point; a missing or unusable point opens
   * nothing.
   */
  public static void showDirections(final Activity activity, final a destination)
  {
    // h() returning false stops it here, just as a null argument does.
    if (activity == null || destination == null || !destination.h())
    {
      return;
    }
    try
    {
      // Locale.US keeps a decimal point whatever the device locale; %f writes six decimals, so
      // 59.9 becomes 59.900000.
      final Uri uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f",
          destination.getLatitude(), destination.getLongitude()));
      activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
    }
  }
}
