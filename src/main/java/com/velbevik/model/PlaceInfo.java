/*
 * Plain holder for a place's id, name, location, contact details and notes. Its display flags
 * default to visible and enabled.
 */
package com.velbevik.model;

import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.mapsforge.a.a.a;

public final class PlaceInfo {

	public String placeId;
	public String name;
	public a location;
	public String address;
	public String website;
	public String phone;
	public String notes;
	public boolean visible = true;
	public boolean enabled = true;
	public String subtitle;

	public PlaceInfo() {
	}

	/**
	 * Copies from a Place. location and website are set only when the place supplies them, while
	 * name, address and phone are converted with toString.
	 */
	public PlaceInfo(Place place) {
		placeId = place.getId();
		LatLng latLng = place.getLatLng();
		if (latLng != null) {
			location = new a(latLng.latitude, latLng.longitude);
		}
		name = place.getName().toString();
		address = place.getAddress().toString();
		Uri uri = place.getWebsiteUri();
		if (uri != null) {
			website = uri.toString();
		}
		phone = place.getPhoneNumber().toString();
	}
}
