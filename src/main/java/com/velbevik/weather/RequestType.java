/*
 * Integer codes for the request kinds, in a class with a private constructor so it cannot be
 * instantiated.
 */
package com.velbevik.weather;

/**
 * Kinds of weather request; each selects an endpoint and the layout of the forecast entries.
 */
public final class RequestType
{
	public static final int CURRENT = 0;
	
	public static final int HOURLY = 1;
	
	public static final int DAILY = 2;
	
	private RequestType()
	{
	}
}
