/*
 * Integer codes for the ways a request can give its location; the private constructor stops the
 * class from being instantiated.
 */
package com.velbevik.weather;

/**
 * How the place of a weather request is given; see LocationInfo.code.
 */
public final class LocationType
{
	public static final int COORDINATES = 0;
	
	public static final int NAME_AND_REGION = 1;
	
	/** A name, with the country when it is known. */
	public static final int NAME_AND_COUNTRY = 2;
	
	private LocationType()
	{
	}
}
