// Stand-in for the geo point of the mapsforge map library under its obfuscated name
// (org.mapsforge.a.a.a), which no registry serves in this form (the served versions have another
// API). A latitude/longitude pair built on the Skobbler coordinate: the app hands one where an
// SKCoordinate is taken, and calls getLatitude()/setLatitude() on it by their plain names. Its text
// form, i(), is "lat;lon", the form in which the app stores points.
package org.mapsforge.a.a;

import android.location.Location;
import android.support.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.skobbler.ngx.SKCoordinate;

public class a extends SKCoordinate
{
	public a()
	{
	}

	public a(double latitude, double longitude)
	{
		super(longitude, latitude);
	}

	public a(a point)
	{
		this(point.getLatitude(), point.getLongitude());
	}

	public a(Location location)
	{
		this(location.getLatitude(), location.getLongitude());
	}

	public a(LatLng latLng)
	{
		this(latLng.latitude, latLng.longitude);
	}

	/**
	 * The position stored in a picture; without one the point stays at 0/0, which h() rejects.
	 */
	public a(ExifInterface exif)
	{
		double[] latLong = exif.getLatLong();
		if (latLong != null)
		{
			setLatitude(latLong[0]);
			setLongitude(latLong[1]);
		}
	}

	/**
	 * Parses the "lat;lon" form of i(); a missing or malformed text leaves the point at 0/0, which
	 * h() rejects.
	 */
	public a(String text)
	{
		if (text == null)
		{
			return;
		}
		String[] parts = text.split(";");
		if (parts.length != 2)
		{
			return;
		}
		try
		{
			double latitude = Double.parseDouble(parts[0]);
			double longitude = Double.parseDouble(parts[1]);
			setLatitude(latitude);
			setLongitude(longitude);
		}
		catch (NumberFormatException e)
		{
			// left at 0/0
		}
	}

	public static a a(double latitude, double longitude)
	{
		return new a(latitude, longitude);
	}

	/**
	 * Distance in meters to the given position.
	 */
	public final double b(double latitude, double longitude)
	{
		float[] results = new float[1];
		Location.distanceBetween(getLatitude(), getLongitude(), latitude, longitude, results);
		return results[0];
	}

	public final Location f()
	{
		Location location = new Location("");
		location.setLatitude(getLatitude());
		location.setLongitude(getLongitude());
		return location;
	}

	public final LatLng g()
	{
		return new LatLng(getLatitude(), getLongitude());
	}

	/**
	 * True for a usable position: a number inside the latitude and longitude ranges, and not 0/0,
	 * the point of an unset position.
	 */
	public final boolean h()
	{
		double latitude = getLatitude();
		double longitude = getLongitude();
		return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
				&& (latitude != 0.0 || longitude != 0.0);
	}

	/**
	 * The "lat;lon" text that a(String) reads back.
	 */
	public final String i()
	{
		return getLatitude() + ";" + getLongitude();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof a))
		{
			return false;
		}
		a other = (a) o;
		return Double.compare(getLatitude(), other.getLatitude()) == 0
				&& Double.compare(getLongitude(), other.getLongitude()) == 0;
	}

	@Override
	public int hashCode()
	{
		long bits = Double.doubleToLongBits(getLatitude()) * 31 + Double.doubleToLongBits(getLongitude());
		return (int) (bits ^ (bits >>> 32));
	}
}
