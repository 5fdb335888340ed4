/*
 * Passes the ride category into the sessionConfig chain, and passes the location's latitude and
 * longitude, with the title and address run through StringUtils.normalize, into the RideParameters
 * chain. Both results go with the context into rideRequestButton, whose a() is then called. A null
 * location throws before any of this is used.
 */
package com.velbevik.ride;

import android.content.Context;
import android.location.Location;

import com.velbevik.tools.StringUtils;
import com.uber.sdk.android.rides.RideParameters;
import com.uber.sdk.android.rides.b;
import com.uber.sdk.core.a.c;

public final class RideLauncher
{

	// Uber
	public static void requestRide(final Location pLocation,
			final String pAddress, final String pRideCategory,
			final String pRideTitle, final Context pContext)
	{
		final c sessionConfig = new c.a()
								.a(pRideCategory)
								.a();

		final RideParameters rideParams = new RideParameters.a()
				.a()
				.a(
						pLocation.getLatitude(), 
						pLocation.getLongitude(),
						StringUtils.normalize(pRideTitle),
						StringUtils.normalize(pAddress)
				).b();
				
		final b rideRequestButton
			= new b.a(pContext)
					.a(sessionConfig)
					.a(rideParams)
					.a();
		
		rideRequestButton.a();
	}
}
